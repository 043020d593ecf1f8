/*
 * Agent-side exception that hands a message format and its parameters unchanged to the
 * RssoException constructor.
 */
package com.zaldetra.rsso.agent.exception;

import com.zaldetra.rsso.commons.exception.RssoException;

public class RssoAgentException extends RssoException {
	
	
	private static final long serialVersionUID = 8285969647227035686L;

	public RssoAgentException(String messageFormat, Object... params) {
		super(messageFormat, params);
	}
	
}
