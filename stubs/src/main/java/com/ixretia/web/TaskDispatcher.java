// Stand-in for the web-bean UI framework's (server core) task dispatcher: runs the task of the current level of the
// session stack (classes by task id from the configuration's <taskDispatcher>), goes into tasks, returns from them
// and hands errors to the error task.
package com.ixretia.web;

import com.ixretia.web.config.Configuration;
import com.ixretia.web.config.WebConfigurator;
import com.ixretia.web.webbean.Page;

import java.util.Map;

public class TaskDispatcher {
    private final WebConfigurator configurator;
    private int redirects;

    public TaskDispatcher(WebConfigurator configurator) { this.configurator = configurator; }

    public static String getCurrentTask(Context context) { return context.getCurrentTaskId(); }

    private Configuration.WebFramework.TaskDispatcher config() {
        return ((Configuration) configurator.getConfiguration()).getWebFramework().getTaskDispatcher();
    }

    /** Applies the request: a pressed control, or a link's task and depth; then runs the current task. */
    public void dispatch(Context context) {
        SessionStack stack = context.getSessionStack();
        if (stack.getTask() == null && stack.getCurrentDepth() == 0) stack.setTask(config().getMainTaskId());
        Context.Params params = context.getParams();
        Map<String, Context.ControlSpec> controls = context.controls();
        Context.ControlSpec control = params.getParameter("control") == null ? null : controls.get(params.getParameter("control"));
        context.previousControls = new java.util.LinkedHashMap<>(controls);
        controls.clear();
        if (control != null) {
            params.getParameterMap().remove("action");
            if (control.actionName != null) params.getParameterMap().put("action", control.actionName);
            params.putParameters(control.parameters);
            if (control.targetTaskId != null) {
                enter(stack, control.targetTaskId, control.targetDepth >= 0 ? control.targetDepth : stack.getCurrentDepth() + 1);
            } else if (control.targetDepth >= 0) {
                stack.cut(control.targetDepth);
            } else {
                context.setParseAllowed(Boolean.TRUE);
            }
        } else if (params.getParameter("task") != null || params.getParameter("targetTask") != null) {
            // a link to a task: "task" (or "targetTask") names it, "depth" its level (default: one deeper)
            String depth = params.getParameter("depth");
            String task = params.getParameter("task") != null ? params.getParameter("task") : params.getParameter("targetTask");
            enter(stack, task, depth != null ? Integer.parseInt(depth) : stack.getCurrentDepth() + 1);
        } else if (params.getParameter("depth") != null) {
            stack.cut(Integer.parseInt(params.getParameter("depth")));
        }
        run(context, context.getPage());
    }

    /** The task opens at the depth with a new local session (the main level keeps its session). */
    private static void enter(SessionStack stack, String taskId, int depth) {
        if (depth > 0) {
            stack.cut(depth - 1);
            stack.addSession(new LocalSessionImpl());
        } else {
            stack.cut(0);
        }
        stack.setTask(taskId);
    }

    private void run(Context context, Page page) {
        String taskId = context.getCurrentTaskId();
        try {
            if (++redirects > 20) throw new WebException("Too many redirects at task " + taskId);
            Task task = (Task) taskClass(taskId).getDeclaredConstructor().newInstance();
            task.process(context, page);
        } catch (Throwable th) {
            Page errorPage = context.newPage();
            try {
                ErrorTask errorTask = (ErrorTask) Class.forName(config().getErrorTaskClass()).getDeclaredConstructor().newInstance();
                errorTask.process(context, errorPage, th);
            } catch (Throwable e) {
                throw new RuntimeException("Error task failed on: " + th, e);
            }
        }
    }

    private Class taskClass(String taskId) throws WebException {
        Configuration.WebFramework.TaskDispatcher.Task[] tasks = config().getTask();
        for (int i = 0; i < tasks.length; i++) {
            if (tasks[i].getId().equals(taskId)) {
                try {
                    return Class.forName(tasks[i].getClassName());
                } catch (ClassNotFoundException e) {
                    throw new WebException("Task class not found: " + tasks[i].getClassName(), e);
                }
            }
        }
        throw new WebException("Unknown task: " + taskId);
    }

    /** Checks that every configured task class loads. */
    public void checkTasks() throws WebException {
        Configuration.WebFramework.TaskDispatcher.Task[] tasks = config().getTask();
        for (int i = 0; i < tasks.length; i++) taskClass(tasks[i].getId());
    }

    /** Runs another task in place of the current one, on a fresh page. */
    public void redirectToTask(String taskId, Context context, Page page) throws WebException {
        context.getSessionStack().setTask(taskId);
        run(context, context.newPage());
    }

    /** Opens the task one level deeper with the parameters (objects too; also values of its new local session)
     *  and runs it on a fresh page. */
    public void callNewTask(String taskId, Context context, Page page, Map parameters) throws WebException {
        SessionStack stack = context.getSessionStack();
        enter(stack, taskId, stack.getCurrentDepth() + 1);
        if (parameters != null)
            for (Object e : parameters.entrySet())
                stack.getCurrent().putValue((String) ((Map.Entry) e).getKey(), ((Map.Entry) e).getValue());
        context.getParams().getParameterMap().remove("action");
        context.getParams().putParameters(parameters);
        context.setParseAllowed(Boolean.FALSE);
        run(context, context.newPage());
    }

    /**
     * Goes back the number of levels (at most to the main task) and runs that level's task: without an action, or,
     * when the result is a map of output parameters, with them (also in that level's local session) and the request's
     * action and parameters.
     */
    public void returnFromTask(int levels, Context context, Page page, Object result) {
        SessionStack stack = context.getSessionStack();
        stack.cut(Math.max(0, stack.getCurrentDepth() - levels));
        if (stack.getTask() == null) stack.setTask(config().getMainTaskId());
        if (result instanceof Map) {
            // the output parameters are also values of the returned-to level's local session
            for (Object e : ((Map) result).entrySet())
                stack.getCurrent().putValue((String) ((Map.Entry) e).getKey(), ((Map.Entry) e).getValue());
            context.getParams().putParameters((Map) result);
        } else {
            context.getParams().getParameterMap().remove("action");
        }
        context.setParseAllowed(Boolean.FALSE);
        run(context, context.newPage());
    }
}
