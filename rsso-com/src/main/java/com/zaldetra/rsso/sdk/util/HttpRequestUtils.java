/*
 * Works out the scheme and host a client used to reach the server. Non-empty X-Forwarded-Proto and
 * X-Forwarded-Host headers win over the servlet's own values. When there is no forwarded host,
 * getHost falls back to the server name and port, with the port dropped for 80 or 443.
 */
package com.zaldetra.rsso.sdk.util;

import com.zaldetra.rsso.commons.CommonsUtil;
import com.zaldetra.rsso.commons.RSSOLoggerFacade;
import com.zaldetra.rsso.commons.Str;

import javax.servlet.http.HttpServletRequest;

import org.slf4j.Logger;

public class HttpRequestUtils {
    private static final Logger log= RSSOLoggerFacade.getLogger(HttpRequestUtils.class);
    private static final int DEFAULT_HTTP_PORT =80,DEFAULT_HTTPS_PORT=443;;
    private HttpRequestUtils(){};

    /**
     * Ports 80 and 443 are dropped whatever the scheme, so an https request on port 80 also yields
     * just the name; other ports are joined to the name after a colon.
     */
    private static String getHostAndPortIfNotDefault(HttpServletRequest request){
        int port=request.getServerPort();
        if(port==DEFAULT_HTTP_PORT ||port==DEFAULT_HTTPS_PORT){
            return request.getServerName();
        }
        return Str.concat("{}:{}",request.getServerName(),port);
    }

    public static String getProtocol(HttpServletRequest request){

        String protoHeader=request.getHeader("X-Forwarded-Proto");
        log.debug("X-Forwarded-Proto header's value: '{}'", protoHeader);
        // A null or empty header falls back to getScheme(); a non-empty one is returned as sent,
        // untrimmed and with its case unchanged.
        return CommonsUtil.isNullOrEmpty(protoHeader)?request.getScheme():protoHeader;
    }

    public static String getHost(HttpServletRequest request){
        return getHost(request,true);
    }

    public static String getHost(HttpServletRequest request, boolean includePort){
        String host=request.getHeader("X-Forwarded-Host");
        log.debug("X-Forwarded-Host header's value: '{}'", host);
        // A non-empty X-Forwarded-Host is used as sent, so any port in it is kept unless
        // includePort is false.
        host=CommonsUtil.isNullOrEmpty(host) ?getHostAndPortIfNotDefault(request):host;
        // Cuts at the first colon, so "host:8443" becomes "host".
        if(!includePort && host.contains(":")){
            host=host.substring(0,host.indexOf(':'));
        }
        return host;
    }
}
