// Stand-in for the kd.bos platform class, which can't be had here: the online sessions, kept in memory.
package kd.bos.session.service;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import kd.bos.session.SessionInfo;

/**
 * The sessions of this process, as registered by the host.
 */
public class SessionDBService {
    private static final List<SessionInfo> SESSIONS = new CopyOnWriteArrayList<>();

    /** A copy of the sessions, in the order they were added. */
    public static List<SessionInfo> getAllSessions() {
        return new ArrayList<>(SESSIONS);
    }

    public static void addSession(SessionInfo session) {
        SESSIONS.add(session);
    }

    public static void clearSessions() {
        SESSIONS.clear();
    }
}
