package com.zaldetra.rsso.sdk;

import java.security.Principal;
import java.util.List;

/**
 * SSO Server Principal.
 */
public interface SSOPrincipal extends Principal
{
    /**
     * @return the principal's list of groups
     */
    List<String> getGroups();

    /**
     * Get the domain tenant associated with this principal.
     */
    @Deprecated
    String getDomainTenant();

    /**
     * In SSOPrincipalImpl this is the text after the last '@' of the domain tenant.
     */
    String getRealm();

    String getTenant();

    /**
     * Cross-Realm Check result
     */
    Boolean isCrossRealmCheckSucceed();

}
