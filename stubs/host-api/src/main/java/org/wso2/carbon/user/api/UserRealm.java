package org.wso2.carbon.user.api;

/**
 * Stand-in for the host's user realm.
 */
public interface UserRealm {

    /**
     * @return the realm's user store
     * @throws UserStoreException when the store can't be had
     */
    UserStoreManager getUserStoreManager() throws UserStoreException;
}
