/*
 * Servlet filter that puts the RSSO agent in front of each request the web application receives.
 * init first sets the log configuration directory and log file name format from the servlet
 * context, then takes the shared RSSOAgent instance. doFilter hands each request to that agent and
 * passes it down the chain only when the agent does not forbid access. Any failure while
 * processing is logged and answered with a localized HTML error page with status 500 instead of
 * reaching the application, and destroy stops all file change watchers.
 */
package com.zaldetra.rsso.agent;

import com.zaldetra.rsso.commons.FileChangeWatcher;
import com.zaldetra.rsso.commons.Internationalization;
import com.zaldetra.rsso.sdk.exception.SSOUnavailableException;

import java.io.File;
import java.io.IOException;
import java.io.PrintWriter;
import java.nio.charset.StandardCharsets;
import java.util.Locale;

import javax.servlet.Filter;
import javax.servlet.FilterChain;
import javax.servlet.FilterConfig;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServletResponse;

import sun.util.logging.rsso.Log;

public class RSSOFilter implements Filter {

    private RSSOAgent agent;


    @Override
    public void init(FilterConfig config) {
        // first of all we should configure logger
        if (config.getServletContext().getInitParameter("BMC_CONFIG_PATH") != null) {
            // Copies the context init parameter into a JVM-wide system property of the same name.
            System.setProperty("BMC_CONFIG_PATH", config.getServletContext().getInitParameter("BMC_CONFIG_PATH"));
            // Custom log settings are used only when rsso/agent/rsso-log.cfg under the configured
            // path is a readable regular file; otherwise an error is logged and no log config
            // directory is set here.
            File configFile = new File(config.getServletContext().getInitParameter("BMC_CONFIG_PATH")
                    + File.separator + "rsso" + File.separator + "agent" + File.separator + "rsso-log.cfg");
            if (configFile.isFile() && configFile.canRead()) {
                Log.setLogCfgDir(new File(config.getServletContext().getInitParameter("BMC_CONFIG_PATH")
                        + File.separator + "rsso" + File.separator + "agent"));
            }
            else {
                Log.error("Cannot load custom properties file: {}, configure default properties.", configFile.getAbsolutePath());
            }
        }
        else {
            // Without the init parameter, log settings are looked up in WEB-INF/classes under the
            // deployed application's real path.
            Log.setLogCfgDir(new File(config.getServletContext().getRealPath("/"), "WEB-INF/classes"));
        }
        String nameFormat = Log.getNameFormatSpecified();

        // the Launchpad application ('/rsso') uses its own log file name format
        if (!config.getServletContext().getContextPath().toLowerCase().trim().equals("/rsso")) {
            Log.setNameFormat(nameFormat == null ? "rsso-agent.%g.log" : nameFormat);
        }
        else {
            Log.setNameFormat("rsso-launchpad.%g.log");
        }

        // The agent is taken only after the log settings above are in place.
        agent = RSSOAgent.getInstance();
    }

    @Override
    public void doFilter(ServletRequest servletRequest, ServletResponse servletResponse, FilterChain chain) throws IOException, ServletException {
        boolean forbidAccess;
        try {
            // process returns true when the request must not reach the application, and then the
            // chain is skipped.
            forbidAccess = agent.process(servletRequest, servletResponse);
        } catch (SSOUnavailableException e) {
            // SSOUnavailableException is caught before the generic Exception so an unreachable
            // RSSO server gets its own message key; in both cases the chain is never called.
            Log.error(e, "RSSO server is not responding or is not available. Error: '{}'", e.getMessage());
            showError(servletRequest, servletResponse, "rsso.agent.error.server.unavailable");
            return;
        } catch (Exception e) {
            Log.error(e, "Error occurred during processing of HTTP request/response. Error: '{}'", e.getMessage());
            showError(servletRequest, servletResponse, "rsso.agent.error.occurred");
            return;
        }

        if (!forbidAccess) {
            chain.doFilter(servletRequest, servletResponse);
        }
    }


    @Override
    public void destroy() {
        Log.info("Stopping file change watchers...");
        FileChangeWatcher.stopAllWatchers();
    }

    /**
     * Package-private hook that replaces the agent used by doFilter with another instance.
     */
    void setAgent(RSSOAgent agent) {
        this.agent = agent;
    }

    /**
     * Writes a minimal localized error page with status 500; resp must be an HttpServletResponse
     * or the cast throws ClassCastException. The charset is set before getWriter because the
     * writer's encoding is fixed once obtained, and setting UTF-8 after setLocale keeps it over
     * any charset the locale would imply.
     */
    static void showError(ServletRequest request, ServletResponse resp, String key) throws IOException {
        Locale locale = request.getLocale();
        resp.setLocale(locale);
        resp.setCharacterEncoding(StandardCharsets.UTF_8.name());
        resp.setContentType("text/html");
        ((HttpServletResponse) resp).setStatus(HttpServletResponse.SC_INTERNAL_SERVER_ERROR);
        PrintWriter writer = resp.getWriter();
        // For a right-to-left locale the html element gets dir='rtl'; the message text comes from
        // Internationalization for the request locale and key.
        String errorPage = "<html" + (Internationalization.isRightToLeft(locale) ? " dir='rtl'" : "") + ">" +
                "<body>" +
                Internationalization.getValue(locale, key) +
                "</body></html>";
        writer.println(errorPage);
    }
}
