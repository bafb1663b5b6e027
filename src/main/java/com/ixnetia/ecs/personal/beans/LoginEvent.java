package com.ixnetia.ecs.personal.beans;

/**
 * EventBus event: the session ended on the server (autoLogout) and/or the user's data changed
 * (refreshInfo).
 */
public class LoginEvent {

    private boolean autoLogout;
    private boolean refreshInfo;

    public boolean getAutoLogout() {
        return autoLogout;
    }

    public void setAutoLogout(boolean autoLogout) {
        this.autoLogout = autoLogout;
    }

    public boolean getRefreshInfo() {
        return refreshInfo;
    }

    public void setRefreshInfo(boolean refreshInfo) {
        this.refreshInfo = refreshInfo;
    }
}
