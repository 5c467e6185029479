// Stand-in for the ad library's usage session tracking: nothing is tracked here.
package com.dallavan.core;

/**
 * Tracks the user's session. Nothing is tracked here, so ending it does nothing.
 */
public final class SessionManager {
    private static final SessionManager INSTANCE = new SessionManager();

    private SessionManager() {
    }

    public static SessionManager getInstance() {
        return INSTANCE;
    }

    public void end() {
    }
}
