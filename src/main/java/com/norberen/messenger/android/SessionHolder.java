/*
 * Holds one process-wide MdmConfig in a singleton created on the first getInstance call; the
 * config stays null until setSession is called.
 */
package com.norberen.messenger.android;

public class SessionHolder {
    private static SessionHolder instance;
    /**
     * setSession(null) clears it again.
     */
    private MdmConfig session = null;

    private SessionHolder() {}

    public static SessionHolder getInstance() {
        if(instance == null) {
            instance = new SessionHolder();
        }
        return instance;
    }

    public void setSession(MdmConfig session) {
        this.session = session;
    }

    public MdmConfig getSession() {
        return session;
    }
}
