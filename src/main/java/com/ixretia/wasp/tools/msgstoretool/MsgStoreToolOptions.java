/*
 * Parses the message store tool's command line into plain fields that the command classes read
 * directly. A GetoptManager is given this object and, for each short and long option, the name of
 * a handler method, and those handlers fill the fields. The arguments left after the options
 * select the command. Option combinations are then checked against that command, and finally the
 * message range is normalised, so parseAndCheckOptions must run before any field is read. Bad
 * input ends in BadCommandLineRuntimeException, while help and version print text and exit the
 * JVM.
 */
package com.ixretia.wasp.tools.msgstoretool;

import com.garnetor.debug.Category;

import java.text.MessageFormat;
import java.util.Arrays;
import java.util.ResourceBundle;

import org.ixretia.getopt.manager.GetoptManager;
import org.ixretia.wasp.Version;
import org.ixretia.wasp.wsrm.store.management.SequenceStoreManagement;

public class MsgStoreToolOptions {

    private static Category log = Category.getCategory("com.ixretia.wasp.tools.msgstoretool.MsgStoreToolOptions");

    /**
     * Available commands enumerated type.
     */
    static class Command {
        private final String name;

        /**
         * The private constructor limits the command to these three instances, so the code
         * compares commands by identity with ==.
         */
        static final Command SHOW = new Command("show");
        static final Command DELETE = new Command("delete");
        static final Command DROP = new Command("drop");

        private Command(String name) {
            this.name = name;
        }

        public String toString() {
            return "Command " + name;
        }

        /**
         * Exactly one leftover argument is expected, with none meaning SHOW; the match ignores
         * case and surrounding spaces, so " Delete " selects DELETE, and two or more leftovers or
         * an unknown word fail.
         */
        private static Command parseCommand(String[] args, ResourceBundle resources) {
            if (args.length == 0) {
                return SHOW;
            }
            if (args.length > 1) {
                throw new BadCommandLineRuntimeException(MessageFormat.format(resources.getString("msgstoretool.error_to_many_commands"), Arrays.asList(args)));
            }
            String cmdStr = args[0].trim().toLowerCase();
            if ("show".equals(cmdStr)) {
                return SHOW;
            } else if ("delete".equals(cmdStr)) {
                return DELETE;
            } else if ("drop".equals(cmdStr)) {
                return DROP;
            } else {
                throw new BadCommandLineRuntimeException(MessageFormat.format(resources.getString("msgstoretool.error_command_not_recognized"), args[0]));
            }
        }
    }

    /**
     * Filled by the option handlers and by parseAndCheckOptions. The three message numbers stay -1
     * until set, because parsePositiveLong accepts only values above zero, so "> 0" throughout
     * means "was given".
     */
    Command command = null;
    boolean force = false;
    String instanceName = null;
    String forEndpoint = null;
    String sequencePrefix = null;
    String sequenceId = null;
    boolean input = false;
    boolean output = false;
    boolean message = false;
    long messageNumber = -1;
    long messageFrom = -1;
    long messageTo = -1;

    /**
     * The order matters: the command must be known before checkOptionsCombinations, whose rules
     * differ for DROP and SHOW, and fixRange must run after the checks, because it fills in range
     * ends that the checks would otherwise treat as user-given.
     */
    void parseAndCheckOptions(String[] args) {
        // Help exits the JVM, so an empty command line prints usage and never reaches parsing.
        if (args == null || args.length == 0) {
            option__Help(null);
        }
        GetoptManager getoptManager = prepareGetoptManager(args);
        String[] restArgs = null;
        try {
            restArgs = getoptManager.process();
        } catch (IllegalArgumentException iae) {
            log.debug(iae);
            throw new BadCommandLineRuntimeException(iae.getMessage());
        }
        command = Command.parseCommand(restArgs, Main.RESOURCES);
        checkOptionsCombinations();
        fixRange();
    }

    /**
     * The checks forbid input together with output, so at most one flag is set; neither flag means
     * ANY.
     */
    SequenceStoreManagement.SequenceDirection extractDirection() {
        if (input) {
            return SequenceStoreManagement.SequenceDirection.INPUT;
        } else if (output) {
            return SequenceStoreManagement.SequenceDirection.OUTPUT;
        } else {
            return SequenceStoreManagement.SequenceDirection.ANY;
        }
    }

    /**
     * Called after fixRange, so any of --message-number, --message-from or --message-to is seen
     * here through a positive value.
     */
    boolean workWithMessages() {
        return message || messageNumber > 0 || messageFrom > 0 || messageTo > 0;
    }

    /**
     * GetoptManager is handed this name in prepareGetoptManager; any unknown option or bad
     * parameter ends parsing with the same generic message.
     */
    public void option__ErrorHandler(int getopt, int optopt) {
        throw new BadCommandLineRuntimeException("Unrecognized option or wrong parameter");
    }

    /**
     * Exits with -1 even when help is asked for explicitly.
     */
    public void option__Help(String optarg) {
        System.out.println(Main.RESOURCES.getString("msgstoretool.help"));
        System.exit(-1);
    }

    public void option__Version(String optarg) {
        System.out.println();
        System.out.println("MsgStoreTool is part of " + Version.getVersionDescription());
        System.out.println();
        System.out.println(Version.getCopyright());
        System.out.println();
        System.exit(-1);
    }

    public void option__Force(String optarg) {
        force = true;
    }

    public void option__InstanceName(String optarg) {
        instanceName = optarg;
    }

    public void option__ForEndpoint(String optarg) {
        forEndpoint = optarg;
    }

    public void option__SequencePrefix(String optarg) {
        sequencePrefix = optarg;
    }

    public void option__SequenceId(String optarg) {
        sequenceId = optarg;
    }

    public void option__Input(String optarg) {
        input = true;
    }

    public void option__Output(String optarg) {
        output = true;
    }

    public void option__Message(String optarg) {
        message = true;
    }

    public void option__MessageNumber(String optarg) {
        messageNumber = parsePositiveLong(optarg);
    }

    public void option__MessageFrom(String optarg) {
        messageFrom = parsePositiveLong(optarg);
    }

    public void option__MessageTo(String optarg) {
        messageTo = parsePositiveLong(optarg);
    }

    /**
     * Zero, negatives and non-numbers all fall through to the same error: "0" passes parsing but
     * fails the > 0 test, and "abc" is swallowed by the catch.
     */
    private long parsePositiveLong(String number) {
        try {
            long res = Long.parseLong(number);
            if (res > 0) {
                return res;
            }
        } catch (NumberFormatException e) {
        }
        throw new BadCommandLineRuntimeException(MessageFormat.format(Main.RESOURCES.getString("msgstoretool.error_number_expected"), new String[] {number}));
    }
    
    /**
     * The handlers are named by string, so renaming an option__ method silently breaks its option
     * here. Each short option and its long form share one handler.
     */
    private GetoptManager prepareGetoptManager(String[] args) {
        GetoptManager getoptManager = new GetoptManager("MsgStoreTool", args, this, "option__ErrorHandler");
        getoptManager.addOption('h', 0, "option__Help");
        getoptManager.addOption("help", 0, "option__Help");

        getoptManager.addOption("version", 0, "option__Version");
        getoptManager.addOption('f', 0, "option__Force");

        getoptManager.addOption("force", 0, "option__Force");
        getoptManager.addOption('w', 2, "option__InstanceName");
        getoptManager.addOption("instance-name", 2, "option__InstanceName");
        getoptManager.addOption('e', 2, "option__ForEndpoint");

        getoptManager.addOption("for-endpoint", 2, "option__ForEndpoint");
        getoptManager.addOption('p', 2, "option__SequencePrefix");
        getoptManager.addOption("sequence-prefix", 2, "option__SequencePrefix");
        getoptManager.addOption('s', 2, "option__SequenceId");
        getoptManager.addOption("sequence-id", 2, "option__SequenceId");
        getoptManager.addOption('i', 0, "option__Input");
        getoptManager.addOption("input", 0, "option__Input");

        getoptManager.addOption('o', 0, "option__Output");
        getoptManager.addOption("output", 0, "option__Output");
        getoptManager.addOption('m', 0, "option__Message");
        getoptManager.addOption("message", 0, "option__Message");
        getoptManager.addOption('n', 2, "option__MessageNumber");
        getoptManager.addOption("message-number", 2, "option__MessageNumber");
        getoptManager.addOption('b', 2, "option__MessageFrom");
        getoptManager.addOption("message-from", 2, "option__MessageFrom");
        getoptManager.addOption('t', 2, "option__MessageTo");
        getoptManager.addOption("message-to", 2, "option__MessageTo");
        return getoptManager;
    }

    private void checkOptionsCombinations() {
        ResourceBundle resources = Main.RESOURCES;

        // DROP accepts no filter at all, only --force, and returns before the instance-name
        // requirement that every other command has.
        if (command == Command.DROP) {
            if (instanceName != null || forEndpoint != null || sequencePrefix != null || sequenceId != null || input || output || message || messageNumber > 0 || messageFrom > 0 || messageTo > 0) {
                throw new BadCommandLineRuntimeException(resources.getString("msgstoretool.error_bad_drop_options"));
            } else {
                return;
            }
        }

        if (instanceName == null) {
            throw new BadCommandLineRuntimeException(resources.getString("msgstoretool.error_no_instance_name"));
        }
        // An endpoint query may be narrowed by a sequence prefix, but not by a direction or a
        // single sequence id.
        if ((forEndpoint != null) && (input || output || sequenceId != null)) {
            throw new BadCommandLineRuntimeException(resources.getString("msgstoretool.error_for_enpoint_usage"));
        }
        if (sequencePrefix != null && sequenceId != null) {
            throw new BadCommandLineRuntimeException(resources.getString("msgstoretool.error_prefix_usage"));
        }
        if (input && output) {
            throw new BadCommandLineRuntimeException(resources.getString("msgstoretool.error_input_and_output"));
        }
        // --message lists all messages, so it cannot be combined with a number or a range.
        if (message && (messageNumber > 0 || messageFrom > 0 || messageTo > 0)) {
            throw new BadCommandLineRuntimeException(resources.getString("msgstoretool.error_message_usage"));
        }
        if (messageNumber > 0 && (messageFrom > 0 || messageTo > 0)) {
            throw new BadCommandLineRuntimeException(resources.getString("msgstoretool.error_message_number_usage"));
        }

        // Only a warning: SHOW changes nothing, so --force is accepted but has no effect.
        if (force && command == Command.SHOW) {
            System.err.println(resources.getString("msgstoretool.warning_force_ignored"));
        }
    }

    /**
     * Turns a half-open range into a closed one: --message-from 5 alone becomes 5..Long.MAX_VALUE,
     * and --message-to 7 alone becomes 1..7. A single --message-number 3 becomes 3..3, which the
     * checks keep from clashing with from/to.
     */
    private void fixRange() {
        if (messageFrom > 0 && messageTo <= 0) {
            messageTo = Long.MAX_VALUE;
        }
        if (messageTo > 0 && messageFrom <= 0) {
            messageFrom = 1;
        }
        if (messageNumber > 0) {
            messageFrom = messageNumber;
            messageTo = messageNumber;
        }
    }
}
