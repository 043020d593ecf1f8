/*
 * Abstract base that gives each subclass its own mutable HTTPS-verifier skip flag, which starts
 * false and is changed only through the setter.
 */
package com.zaldetra.rsso.sdk.service;

public abstract class BaseService {
	private boolean skipHttpsVerifier = false; // Opt-in only: skipping disables certificate checks

	public boolean isSkipHttpsVerifier() {
		return skipHttpsVerifier;
	}

	public void setSkipHttpsVerifier(boolean skipHttpsVerifier) {
		this.skipHttpsVerifier = skipHttpsVerifier;
	}
}
