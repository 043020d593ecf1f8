// Stand-in for the web-tier host's user credentials; the getters let the host stand-in show them.
package com.remedy.arsys.session;

public class UserCredentials {

    private final String user;
    private final String authString;
    private String timezone;

    public UserCredentials(String user, String password, String authString) {
        this.user = user;
        this.authString = authString;
    }

    public void setTimezone(String timezone) {
        this.timezone = timezone;
    }

    public String getUser() {
        return user;
    }

    public String getAuthString() {
        return authString;
    }

    public String getTimezone() {
        return timezone;
    }
}
