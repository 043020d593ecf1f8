package com.zaldetra.rsso.client.impl;

import com.zaldetra.atrium.sso.sdk.SSOPrincipal;
import com.zaldetra.rsso.commons.CommonsUtil;
import com.zaldetra.rsso.sdk.util.SSOUtility;
import com.zaldetra.sso.SSOConfiguration;

/**
 * Implementation of {@link SSOPrincipal}. This class is responsible to return
 * the principal name.
 * 
 * 
 */
public class SSOPrincipalImpl implements SSOPrincipal {

	private com.zaldetra.rsso.sdk.SSOPrincipal rprincipal;

	public SSOPrincipalImpl(com.zaldetra.rsso.sdk.SSOPrincipal rprincipal) {

		CommonsUtil.validateNotNull(rprincipal, "rprincipal");
		this.rprincipal = rprincipal;

	}

	@Override
	public String getName() {
		// The setting is read on every call, not cached here. Only the exact, case-sensitive value
		// "true" drops the tenant; a missing setting keeps it.
		String principalName;
		// When "ignore-tenant" is set, the plain name is returned without tenant.
		boolean ignorePrincipalTenant = "true"
				.equals(SSOConfiguration.getConfiguration("ignore-tenant"));
		if (ignorePrincipalTenant) {
			principalName = rprincipal.getName();
		} else {
			principalName = SSOUtility.getPrincipalUniqueName(rprincipal);
		}		
		return principalName;
	}
}
