package org.ixretia.getopt.manager;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Command line parser in the getopt style. Options are registered with the name of a public
 * method of the target object: <code>void handler(String optarg)</code>, called with the argument
 * of the option or null for an option without one. Short options are "-x", may be grouped
 * ("-xy") and take their argument attached ("-fFILE") or as the next word; long options are
 * "--name", with the argument as "--name=value" or the next word. "--" ends the options.
 * An unknown option, or a missing argument, calls the default handler
 * <code>void handler(int getopt, int optopt)</code> with getopt '?' (unknown) or ':' (missing
 * argument) and optopt the option letter (0 for a long option). The words that are not options
 * are returned by {@link #process()} in their order.
 */
public class GetoptManager {

    /** Mode of an option without an argument; any other mode takes one. */
    private static final int NO_ARGUMENT = 0;

    private String progName;
    private String[] args;
    private Object target;
    private String defaultHandler;
    private Map shortOptions = new HashMap();
    private Map longOptions = new HashMap();

    public GetoptManager(String progName, String[] args, Object target, String defaultHandler) {
        this.progName = progName;
        this.args = args == null ? new String[0] : args;
        this.target = target;
        this.defaultHandler = defaultHandler;
    }

    public void addOption(char option, int mode, String method) {
        shortOptions.put(Character.valueOf(option), new Object[] {Integer.valueOf(mode), method});
    }

    public void addOption(String option, int mode, String method) {
        longOptions.put(option, new Object[] {Integer.valueOf(mode), method});
    }

    /**
     * Calls the handlers of the options in the order given and returns the other words.
     *
     * @throws IllegalArgumentException when a handler method is missing or cannot be called
     */
    public String[] process() {
        List rest = new ArrayList();
        for (int i = 0; i < args.length; i++) {
            String a = args[i];
            if (a.equals("--")) {
                for (i++; i < args.length; i++) rest.add(args[i]);
            } else if (a.startsWith("--")) {
                String name = a.substring(2);
                String value = null;
                int eq = name.indexOf('=');
                if (eq != -1) {
                    value = name.substring(eq + 1);
                    name = name.substring(0, eq);
                }
                Object[] opt = (Object[]) longOptions.get(name);
                if (opt == null) {
                    callDefault('?', 0);
                } else if (takesArgument(opt)) {
                    if (value == null && i + 1 < args.length) value = args[++i];
                    if (value == null) callDefault(':', 0);
                    else call((String) opt[1], value);
                } else if (value != null) {
                    callDefault('?', 0);
                } else {
                    call((String) opt[1], null);
                }
            } else if (a.startsWith("-") && a.length() > 1) {
                for (int j = 1; j < a.length(); j++) {
                    char c = a.charAt(j);
                    Object[] opt = (Object[]) shortOptions.get(Character.valueOf(c));
                    if (opt == null) {
                        callDefault('?', c);
                    } else if (takesArgument(opt)) {
                        String value = null;
                        if (j + 1 < a.length()) value = a.substring(j + 1);
                        else if (i + 1 < args.length) value = args[++i];
                        if (value == null) callDefault(':', c);
                        else call((String) opt[1], value);
                        break;
                    } else {
                        call((String) opt[1], null);
                    }
                }
            } else {
                rest.add(a);
            }
        }
        return (String[]) rest.toArray(new String[rest.size()]);
    }

    private boolean takesArgument(Object[] opt) {
        return ((Integer) opt[0]).intValue() != NO_ARGUMENT;
    }

    private void call(String method, String optarg) {
        invoke(method, new Class[] {String.class}, new Object[] {optarg});
    }

    private void callDefault(int getopt, int optopt) {
        invoke(defaultHandler, new Class[] {int.class, int.class},
               new Object[] {Integer.valueOf(getopt), Integer.valueOf(optopt)});
    }

    /** A RuntimeException or Error thrown by the handler reaches the caller of process() as is. */
    private void invoke(String method, Class[] types, Object[] values) {
        Method m;
        try {
            m = target.getClass().getMethod(method, types);
        } catch (NoSuchMethodException e) {
            throw new IllegalArgumentException(progName + ": no handler " + method);
        }
        try {
            m.invoke(target, values);
        } catch (InvocationTargetException e) {
            Throwable t = e.getCause();
            if (t instanceof RuntimeException) throw (RuntimeException) t;
            if (t instanceof Error) throw (Error) t;
            throw new IllegalArgumentException(progName + ": " + t);
        } catch (IllegalAccessException e) {
            throw new IllegalArgumentException(progName + ": cannot call " + method);
        }
    }
}
