/*
 * Holds the string constants shared across the SSO code: request parameter names, header names for
 * token checks and configuration, session status values, endpoint paths, token id prefixes, SAML
 * 2.0 protocol identifiers and marker strings. Nothing here has behaviour; callers read the values
 * directly.
 */
package com.zaldetra.rsso.commons;

/**
 * Interface fields are implicitly public static final, so every value is a compile-time constant
 * that can be used in switch labels.
 */
public interface SamlConstants {
	
    String SAML_TOKEN_PARAM_NAME = "token";
    String GOTO_PARM_NAME = "goto";
	
	
    String CHECK_TOKEN_USER_HEADER = "user-id"; 
    String CHECK_TOKEN_REALM_HEADER = "realm"; 
    String CHECK_TOKEN_TENANT_HEADER = "tenant-id";
    String CHECK_TOKEN_STATUS_HEADER = "response-sessionStatus";
    String CTS_OK = "sessionStatus-OK";
    String CTS_SESSION_TIMEOUT = "sessionStatus-timeoutOccured";
    String CTS_SESSION_NOT_FOUND = "sessionStatus-notFound"; 


	String IDP_MESSAGE_RECEIVER_URI = "/receiver"; 
	String AGENT_SERVICE_URI = "/agent"; 

	String PARAM_AGENT_ID = "agent-id";
	String PARAM_CLIENT_ID = "client-id";
	String PARAM_CALLBACK_URL = "callback-url"; 
	String PARAM_REAUTH = "reauth"; 
	String PARAM_REAUTH_TOKEN = "reauth-token"; 

    
    String CONFIG_COOKIE_NAME_HEADER = "conf-cookie-name";
    String CONFIG_COOKIE_DOMAIN_HEADER = "conf-cookie-domain";
    String CONFIG_REALM_DOMAIN_HEADER_PREFIX = "conf-realm-domain-";
    String CONFIG_REALM_TENANT_HEADER_PREFIX = "conf-realm-tenant-";


	/**
	 * The two prefixes differ in their first character, so "r_abc" does not start with "_" and a
	 * prefix check tells reauth ids from session ids.
	 */
	String SSO_SESSION_TOKEN_ID_PREFIX = "_";
	String SSO_REAUTH_TOKEN_ID_PREFIX = "r_"; 
	/**
	 * Namespace URI and local name together select the SAML 2.0 protocol StatusCode element, whose
	 * Success value is matched below.
	 */
	String SAML_STATUS_CODE_NS = "urn:oasis:names:tc:SAML:2.0:protocol";
	String SAML_STATUS_CODE_NAME = "StatusCode";
	String SAML_STATUS_CODE_SUCCESS_VALUE = "urn:oasis:names:tc:SAML:2.0:status:Success";

    String PARAM_SAML_RESPONSE = "SAMLResponse";
    String PARAM_SAML_REQUEST = "SAMLRequest";
    String PARAM_RELAY_STATE = "RelayState";

    String SAML_XML_TYPE_AUTHN_RESPONSE = "Response";
    String SAML_XML_TYPE_LOGOUT_RESPONSE = "LogoutResponse";
    String SAML_XML_TYPE_LOGOUT_REQUEST = "LogoutRequest";



	/**
	 * Marker strings wrapped in double percent signs.
	 */
	String IDP_LOGOUT_REQUEST_URL = "%%IDP_LOGOUT_URL%%";
    String RELAY_STATE_DATA = "%%RELAY_STATE%%";
	String SAML_REQUEST_DATA= "%%SAML_REQ%%";

}
