/*
 * Serializable principal holding a user id, a domain-realm string, a tenant id and an optional
 * cross-realm check result. The realm is derived from the domain-realm string once, at
 * construction. No method changes a field afterwards, and it reports no groups.
 */
package com.zaldetra.rsso.sdk.impl;

import com.zaldetra.rsso.commons.Str;
import com.zaldetra.rsso.sdk.SSOPrincipal;

import java.io.Serializable;
import java.util.Collections;
import java.util.List;

/**
 * The default SSOPrincipal implementation.
 */
public class SSOPrincipalImpl implements SSOPrincipal, Serializable {

    private static final long serialVersionUID = -2805484301934361796L;

    private static final String REALM_ID_DELIMITER = "@";

    private String name;

    private String realm;

    private Boolean crossRealmCheckSucceed;

    @Deprecated
    private String domainTenant;

    private String tenant;

    public SSOPrincipalImpl(SSOPrincipal principal) {
        // The copy passes the source's domain tenant as the domain-realm, so the realm is derived
        // again, while the cross-realm result is not copied and stays null.
        this(principal.getName(), principal.getDomainTenant(), principal.getTenant());
    }

    public SSOPrincipalImpl(String userId, String domainRealm) {
        this(userId, domainRealm, null);
    }

    public SSOPrincipalImpl(String userId, String domainRealm, String tenantId) {
        this(userId, domainRealm, tenantId, null);
    }

    public SSOPrincipalImpl(String userId, String domainRealm, String tenantId, Boolean crossRealmCheckSucceed) {
        this.name = userId;
        this.domainTenant = domainRealm;
        // A null domain-realm leaves the realm null as well.
        if (this.domainTenant != null) {
            // The realm is the text after the last "@". For example, "acme@corp@emea" gives
            // "emea". With no "@", lastIndexOf returns -1, which plus 1 is 0, so the whole string
            // becomes the realm.
            this.realm = domainRealm.substring(domainRealm.lastIndexOf(REALM_ID_DELIMITER) + REALM_ID_DELIMITER.length());
        }
        this.tenant = tenantId;
        this.crossRealmCheckSucceed = crossRealmCheckSucceed;
    }

    public String getName() {
        return name;
    }

    /**
     *
     * @return always an empty list; this implementation carries no groups
     */
    public List<String> getGroups() {
        return Collections.emptyList();
    }

    @Override
    public String toString() {
        return Str.concat("SSOPrincipalImpl{name='{}', realm='{}', tenant='{}', cross-realm-check='{}'}",
                this.name, this.realm, this.tenant, this.crossRealmCheckSucceed);
    }

    @Override
    @Deprecated
    public String getDomainTenant() {
        return domainTenant;
    }

    @Override
    public String getRealm() {
        return realm;
    }

    @Override
    public String getTenant() {
        return tenant;
    }

    @Override
    public Boolean isCrossRealmCheckSucceed() {
        return crossRealmCheckSucceed;
    }
}
