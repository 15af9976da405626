package org.wso2.carbon.identity.core.util;

/**
 * Stand-in for the identity server's tenant utility. The stand-in host has one tenant, the super
 * tenant, which holds every user.
 */
public class IdentityTenantUtil {

    /**
     * @param userName user, optionally with "@carbon.super"
     * @return the super tenant's id, -1234
     */
    public static int getTenantIdOfUser(String userName) {
        return -1234;
    }
}
