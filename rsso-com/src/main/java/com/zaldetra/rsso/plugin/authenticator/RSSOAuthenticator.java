package com.zaldetra.rsso.plugin.authenticator;

import com.zaldetra.rsso.commons.CommonsUtil;
import com.zaldetra.rsso.commons.Str;
import com.zaldetra.rsso.sdk.SSOPrincipal;
import com.zaldetra.rsso.sdk.SSOService;
import com.zaldetra.rsso.sdk.SSOServiceLib;
import com.zaldetra.rsso.sdk.SSOToken;
import com.zaldetra.rsso.sdk.exception.TokenProcessingException;
import com.zaldetra.rsso.sdk.impl.SSOTokenImplV2;
import com.zaldetra.rsso.sdk.token.V2TokenManager;
import com.zaldetra.rsso.sdk.util.SSOUtility;
import com.remedy.arsys.log.Log;
import com.remedy.arsys.session.Authenticator;
import com.remedy.arsys.session.Params;
import com.remedy.arsys.session.UserCredentials;

import java.io.IOException;
import java.util.Arrays;
import java.util.Map;
import java.util.logging.Level;

import javax.servlet.RequestDispatcher;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * Builds user credentials from the SSO token kept in the HTTP session.
 */
public class RSSOAuthenticator implements Authenticator {

    private static final Log LOG = Log.get(2);
    private static final String VERSION = "1.1";
    private static final String KEY_IGNORE_TENANT = "ignore-tenant";
    /**
     * Set only in init; stays false unless the configuration says so.
     */
    private boolean ignorePrincipalTenant = false;

    /**
     * Initializes the authenticator if any parameters are needed. The authenticator may not require configuration and so this
     * method may be a no-op. Initialization must either be guaranteed to occur before the authenticator is used or the method
     * must be thread safe.
     *
     * @param configuration A map of configuration parameters.
     */
    @Override
    public void init(Map configuration) {
        LOG.fine("RSSO: Initialization: Version " + VERSION);
        if (configuration != null) {
            // String compare: only the exact lowercase string "true" matches, not a Boolean value.
            if ("true".equals(configuration.get(KEY_IGNORE_TENANT))) {
                ignorePrincipalTenant = true;
            }
        }
    }

    /**
     * Custom authentication is done on a per request basis using the data gathered in the HTTP request. The method can either
     * return credentials if they are available, redirect back to the client to gather some credentials, or specify an error
     * page.
     *
     * @param request  The HTTP request from the client for an ARSystem page (servlet or JSP).
     * @param response The HTTP response to the client to be used for returning information in the event that authentication
     *                 can not be accomplished and the request needs to be redirected or an error page served.
     * @return The credentials of the authenticated user or null if credentials are not yet available. If null is returned then
     * it is assumed that appropriate error information or redirection has been specified in the HttpServletResponse.
     * @throws java.io.IOException Generic stream exception thrown by the Servlet API.
     */
    @Override
    public UserCredentials getAuthenticatedCredentials(HttpServletRequest request, HttpServletResponse response) throws IOException {

        Params params = new Params(request);
        String timeZone = params.get("timezone");

        // Without a timezone parameter the request is forwarded to customTimezone.jsp first. If
        // there is no dispatcher or the forward fails, processing goes on with a null timezone.
        if (timeZone == null) {
            boolean forward = true;
            // Set before forwarding so the page can read target_url.
            setTargetUrlInto(request);

            RequestDispatcher reqDisp = request.getRequestDispatcher("/shared/customTimezone.jsp");
            if (reqDisp != null) {
                try {
                    reqDisp.forward(request, response);
                } catch (ServletException e) {
                    LOG.log(Level.FINE, "RSSO: customTimezone.jsp forward error: ", e);
                    forward = false;
                }
            }

            if (forward) {
                // Null tells the caller the response has already been handled.
                return null;
            }
        }

        LOG.fine("RSSO: Checking token");
        // Null when there is no session or no service attribute on it.
        SSOService ssoService = SSOServiceLib.getService(request);

        if (ssoService == null) {
            throw new IOException("RSSO: No SSO service instance found");
        }

        SSOToken ssoToken = ssoService.getToken(request);

        if (ssoToken != null) {

            LOG.info("RSSO: Token found");
            SSOPrincipal ssoPrinc = ssoToken.getPrincipal();

            if (ssoPrinc != null) {
                String username;
                UserCredentials userCredential;

                LOG.info(Str.concat("RSSO: Token checked, user: {}, tenant: {}, timezone: {}",
                        ssoPrinc.getName(), ssoPrinc.getTenant(), timeZone));

                // With ignore-tenant only the bare name is used; otherwise SSOUtility builds the
                // unique name.
                if (ignorePrincipalTenant) {
                    username = ssoPrinc.getName();
                } else {
                    username = SSOUtility.getPrincipalUniqueName(ssoPrinc);
                }

                // V2 tokens pass their encoded form as the third credential value; other tokens
                // pass the token ID.
                if (ssoToken instanceof SSOTokenImplV2) {
                    try {
                        userCredential = new UserCredentials(
                                username,
                                null,
                                V2TokenManager.encode((SSOTokenImplV2) ssoToken)
                        );
                    } catch (TokenProcessingException ex) {
                        LOG.log(Level.FINE, "RSSO: Error encoding token: ", ex);
                        // The exception is logged at FINE; the IOException carries only its stack
                        // trace text, not the cause.
                        throw new IOException("RSSO: Error encoding token: "
                                + Arrays.toString(ex.getStackTrace()));
                    }
                } else {
                    userCredential = new UserCredentials(username, null, ssoToken.getTokenID());
                }

                // The timezone is null here if the timezone page could not be forwarded to.
                userCredential.setTimezone(timeZone);
                return userCredential;
            } else {
                LOG.info("RSSO: There is no user found for token");
                throw new IOException("RSSO: Couldnt get user principal. Please check your configuration");
            }
        } else {
            throw new IOException("RSSO: Null token received from SSO service. Please check your configuration.");
        }
    }

    /**
     * Request URI plus query string, e.g. /x?a=1. It is HTML-escaped because it is stored for a
     * JSP page.
     */
    private static void setTargetUrlInto(HttpServletRequest request) {
        // 'The' URL that the user wanted to go.
        String uri = request.getRequestURI();
        String qs = request.getQueryString();
        String formurl = uri + (qs != null ? "?" + qs : "");
        request.setAttribute("target_url", CommonsUtil.escapeHTML(formurl));
    }

    @Override
    public void destroy() {
        // nothing to release
    }
}
