package com.zaldetra.rsso.agent.exception;

/**
 * Thrown when no domain realm can be found for a request.
 */
public class RealmNotFoundException extends RssoAgentException {

	private static final long serialVersionUID = 4581296032747164351L;

	public RealmNotFoundException(String string) {
		super(string);
	}

}
