// Stand-in for the plug-in host's login answer; the getters let the host stand-in print it.
package com.zaldetra.arsys.pluginsvr.plugins;

public class AREAResponse {

    private int loginStatus;
    private String groups;
    private int licenseMask;

    public void setLoginStatus(int loginStatus) {
        this.loginStatus = loginStatus;
    }

    public void setGroups(String groups) {
        this.groups = groups;
    }

    public void setLicenseMask(int licenseMask) {
        this.licenseMask = licenseMask;
    }

    public int getLoginStatus() {
        return loginStatus;
    }

    public String getGroups() {
        return groups;
    }
}
