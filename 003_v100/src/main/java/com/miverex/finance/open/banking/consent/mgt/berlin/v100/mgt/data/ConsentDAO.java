package com.miverex.finance.open.banking.consent.mgt.berlin.v100.mgt.data;

import com.miverex.finance.open.banking.common.exception.ConsentMgtException;

import java.util.List;

/**
 * Interface for the common DAO operations.
 */
public interface ConsentDAO {

    /**
     * Returns a list of all unique userID's associated with consents.
     * @return List of all PSU's.
     * @throws ConsentMgtException Exceptions.
     */
    List<String> getUniqueUserIds() throws ConsentMgtException;

    /**
     * Returns a list of all unique TPP Id's associated with consents.
     * @return List of all TPP's.
     * @throws ConsentMgtException Exceptions.
     */
    List<String> getUniqueClientIds() throws ConsentMgtException;

}
