package com.zaldetra.rsso.client.impl;

import com.zaldetra.atrium.sso.common.AtriumSSOException;
import com.zaldetra.atrium.sso.sdk.SSOPrincipal;
import com.zaldetra.atrium.sso.sdk.SSOToken;

/**
 * Implementation of {@link SSOToken}. This class is responsible to return the
 * token id and the principal object.
 * 
 * 
 */
public class SSOTokenImpl implements SSOToken {

	private com.zaldetra.rsso.sdk.SSOToken rtoken;

	public SSOTokenImpl(com.zaldetra.rsso.sdk.SSOToken rtoken) {
		this.rtoken = rtoken;
	}

	@Override
	public SSOPrincipal getPrincipal() throws AtriumSSOException {
		// A new wrapper is built on every call, and the SSOPrincipalImpl constructor validates
		// that the principal is not null.
		return new SSOPrincipalImpl(rtoken.getPrincipal());
	}

	@Override
	public String getTokenID() {
		return rtoken.getTokenID();
	}
}
