package org.ixretia.wasp.sequence;

import java.util.Date;

/**
 * A sequence of messages, input or output, as the registry and the stores see it.
 */
public interface Sequence {

    /**
     * The state of a sequence; the registry tells listeners of DELIVERED (1), COMPLETE (2) and
     * BROKEN (3).
     */
    public static final class State {
        public static final State ACTIVE = new State(0, "active");
        public static final State DELIVERED = new State(1, "delivered");
        public static final State COMPLETE = new State(2, "complete");
        public static final State BROKEN = new State(3, "broken");

        private static final State[] ALL = {ACTIVE, DELIVERED, COMPLETE, BROKEN};

        private final int value;
        private final String name;

        private State(int value, String name) {
            this.value = value;
            this.name = name;
        }

        public int getValue() {
            return value;
        }

        /** The state stored as the value. */
        public static State fromValue(int value) {
            if (value < 0 || value >= ALL.length) {
                throw new IllegalArgumentException("No sequence state " + value);
            }
            return ALL[value];
        }

        public String toString() {
            return name;
        }
    }

    /**
     * What a provider knows of one message of a sequence.
     */
    public static final class MessageState {
        public static final MessageState NOT_PRESENT = new MessageState("not present");
        public static final MessageState PRESENT = new MessageState("present");

        private final String name;

        private MessageState(String name) {
            this.name = name;
        }

        public String toString() {
            return name;
        }
    }

    String getID();

    boolean isOutput();

    State getState();

    Date getExpires();

    boolean isExpired();

    boolean isExplicitConfirmation();

    long getLength();

    long getCurrentLength();
}
