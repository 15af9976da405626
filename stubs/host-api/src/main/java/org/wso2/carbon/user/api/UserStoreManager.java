package org.wso2.carbon.user.api;

/**
 * Stand-in for the host's user store.
 */
public interface UserStoreManager {

    /**
     * @param userName user
     * @return the user's roles
     * @throws UserStoreException when the user is unknown
     */
    String[] getRoleListOfUser(String userName) throws UserStoreException;
}
