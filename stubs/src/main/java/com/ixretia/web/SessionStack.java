// Stand-in for the web-bean UI framework's (server core) stack of local sessions: one level per task the user
// went into; depth 0 is the main task.
package com.ixretia.web;

import java.util.ArrayList;
import java.util.List;

public class SessionStack implements java.io.Serializable {
    private final List<LocalSession> sessions = new ArrayList<>();
    /** The task id of each level. */
    private final List<String> tasks = new ArrayList<>();

    public int getCurrentDepth() { return sessions.size() - 1; }

    /** The local session of that level (0: the main task's). */
    public LocalSession getSessionAtDepth(int depth) { return sessions.get(depth); }

    public LocalSession getCurrent() { return sessions.isEmpty() ? null : sessions.get(sessions.size() - 1); }

    /** The task of the level removed last: a session put in its place (addSession) keeps that level's task. */
    private String removedTask;

    public void removeSesion() {
        if (!sessions.isEmpty()) {
            sessions.remove(sessions.size() - 1);
            removedTask = tasks.remove(tasks.size() - 1);
        }
    }

    public void addSession(LocalSession session) {
        sessions.add(session);
        tasks.add(removedTask != null ? removedTask : tasks.isEmpty() ? null : tasks.get(tasks.size() - 1));
        removedTask = null;
    }

    List<String> getTasks() { return new ArrayList<>(tasks); }

    String getTask() { return tasks.isEmpty() ? null : tasks.get(tasks.size() - 1); }

    void setTask(String id) { tasks.set(tasks.size() - 1, id); }

    /** Leaves the levels up to depth (the main level at least). */
    void cut(int depth) {
        while (sessions.size() > Math.max(depth, 0) + 1) removeSesion();
        removedTask = null;
    }
}
