package org.wso2.carbon.user.core.service;

import org.wso2.carbon.user.api.UserRealm;
import org.wso2.carbon.user.api.UserStoreException;

/**
 * Stand-in for the host's user-realm service.
 */
public interface RealmService {

    /**
     * @param tenantId tenant
     * @return the tenant's user realm
     * @throws UserStoreException when the realm can't be had
     */
    UserRealm getTenantUserRealm(int tenantId) throws UserStoreException;
}
