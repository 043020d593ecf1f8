// Stand-in for the web-tier host's authenticator contract: the methods the host calls.
package com.remedy.arsys.session;

import java.io.IOException;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public interface Authenticator {

    void init(Map configuration);

    UserCredentials getAuthenticatedCredentials(HttpServletRequest request, HttpServletResponse response) throws IOException;

    void destroy();
}
