/*
 * Fixed choice between sending a UsernameToken password as plain text or as a digest; the private
 * constructor limits instances to the TEXT and DIGEST constants.
 */
package org.ixretia.wasp.security.ws;

/**
 * UsernameToken password vs digest option
 */
public class PasswordOption {

    private static final int DISC_TEXT = 0;
    private static final int DISC_DIGEST = 1;

    private int disc;

    private PasswordOption(int disc) {
        this.disc = disc;
    }

    public final static PasswordOption TEXT = new PasswordOption(DISC_TEXT);
    public final static PasswordOption DIGEST = new PasswordOption(DISC_DIGEST);
}
