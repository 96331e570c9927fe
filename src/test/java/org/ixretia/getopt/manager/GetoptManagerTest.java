/*
 * These tests drive GetoptManager with a Target whose public methods are named as option handlers
 * and record each call in order. parse() registers the short and long options, then process()
 * calls the handlers and returns the arguments that are not options. From the tests, options given
 * 0 take no argument and options given 2 need one. Problems go to the handler named in the
 * constructor rather than being thrown.
 */
package org.ixretia.getopt.manager;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;

/** Parsing as the installer and MsgStoreTool register their options. */
class GetoptManagerTest {

    public static class Target {
        final List<String> calls = new ArrayList<>();

        public void flag(String arg) {
            calls.add("flag:" + arg);
        }

        public void value(String arg) {
            calls.add("value:" + arg);
        }

        public void fail(String arg) {
            // Lets a test check that a handler's exception reaches the caller.
            throw new IllegalStateException("bad " + arg);
        }

        public void error(int getopt, int optopt) {
            // The recorded form is the getopt char, then the optopt char when it is not zero.
            calls.add("error:" + (char) getopt + (optopt == 0 ? "" : String.valueOf((char) optopt)));
        }
    }

    static String[] parse(Target t, String... args) {
        // "error" names the Target method that gets unknown options and missing arguments.
        GetoptManager g = new GetoptManager("test", args, t, "error");
        g.addOption('f', 0, "flag");
        g.addOption("flag", 0, "flag");
        g.addOption('v', 2, "value");
        g.addOption("value", 2, "value");
        g.addOption('x', 2, "fail");
        return g.process();
    }

    @Test
    void optionsArgumentsAndRest() {
        Target t = new Target();
        // "-fvA" is f followed by v with the attached value A. "--" ends option parsing, so the
        // "-f" after it is kept. "show" and "x" are kept in their order.
        String[] rest = parse(t, "show", "-fvA", "--value", "B", "-v", "C", "--value=D", "--flag", "x", "--", "-f");
        assertEquals(List.of("flag:null", "value:A", "value:B", "value:C", "value:D", "flag:null"), t.calls);
        assertArrayEquals(new String[] {"show", "x", "-f"}, rest);
    }

    @Test
    void unknownOptionsAndMissingArgumentsGoToTheDefaultHandler() {
        Target t = new Target();
        parse(t, "-q", "--nope", "--flag=1", "-v");
        // "-q" reports '?' with q. "--nope" reports '?' with no optopt, and so does "--flag=1",
        // because flag takes no value. "-v" with nothing after it reports ':' with v.
        assertEquals(List.of("error:?q", "error:?", "error:?", "error::v"), t.calls);
    }

    @Test
    void handlerExceptionsReachTheCaller() {
        assertEquals("bad 1", assertThrows(IllegalStateException.class, () -> parse(new Target(), "-x1")).getMessage());
        GetoptManager g = new GetoptManager("test", new String[] {"-f"}, new Target(), "error");
        // A handler name missing from the target fails only when process() runs, not at addOption.
        g.addOption('f', 0, "missing");
        assertThrows(IllegalArgumentException.class, g::process);
    }
}
