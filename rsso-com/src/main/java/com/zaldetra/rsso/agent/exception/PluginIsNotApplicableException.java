package com.zaldetra.rsso.agent.exception;

/**
 * Custom exception class for checks whether a plugin implementation can provide domain realm.
 */
public class PluginIsNotApplicableException extends RssoAgentException {

	private static final long serialVersionUID = -25876465282134209L;

	/**
	 * Thrown by UrlParamPlugin.getDomainRealmWithCheck when the request has no usable domain
	 * parameter.
	 */
	public PluginIsNotApplicableException(String string) {
		super(string);
	}

}
