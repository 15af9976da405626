package com.miverex.finance.open.banking.consent.mgt.berlin.v100.mgt.data;

import com.miverex.finance.open.banking.common.exception.ConsentMgtException;
import com.miverex.finance.open.banking.consent.mgt.berlin.v100.mgt.model.AccountConsentIdentifier;
import com.miverex.finance.open.banking.consent.mgt.berlin.v100.mgt.model.AccountConsentRequest;
import com.miverex.finance.open.banking.consent.mgt.berlin.v100.mgt.model.AccountConsentResponse;
import com.miverex.finance.open.banking.consent.mgt.berlin.v100.mgt.model.AccountResource;
import com.miverex.finance.open.banking.consent.mgt.berlin.v100.mgt.model.UserAccountConsent;
import com.miverex.finance.open.banking.consent.mgt.berlin.v100.mgt.util.ConsentStatusEnum;

import java.sql.Timestamp;
import java.util.List;

/**
 * Interface for DAO operations related to AccountsConsent Service.
 */
public interface AccountsConsentDAO extends ConsentDAO {

    /**
     * Creates the account consent resource (and the account resource)
     * @param accountsConsentRequest - the request payload
     * @return - AccountConsentResponse
     * @throws ConsentMgtException Exceptions
     */
    AccountConsentResponse storeConsentRequest(AccountConsentRequest accountsConsentRequest) throws
            ConsentMgtException;


    /**
     * Retrieve the AccountResource for a given consent Id
     * @param consentIdentifier - AccountConsent Id
     * @return - AccountResource
     * @throws ConsentMgtException Exceptions
     */
    AccountResource getAccountConsentById(AccountConsentIdentifier consentIdentifier) throws ConsentMgtException;

    /**
     * Retrieve the current consent status of the account resource.
     * @param consentIdentifier - AccountConsent Id
     * @return - AccountResource
     * @throws ConsentMgtException Exceptions
     */
    AccountResource getAccountConsentStatusById(AccountConsentIdentifier consentIdentifier) throws ConsentMgtException;


    /**
     * Update the status of the given account consent object
     * @param consentId - consentId of the account resource
     * @param userId - psu account number
     * @param clientId - unique id of the TPP
     * @param newStatus - new status of the consent
     * @param isDelete - delete the resource after updating the status
     * @throws ConsentMgtException Exceptions
     */
    void updateConsentStatusById(String consentId, String userId, String clientId, ConsentStatusEnum newStatus,
                                 boolean isDelete) throws ConsentMgtException;

    /**
     * Add user consent object
     * @param userAccountConsent - address the user and the account resources created under single transaction
     * @throws ConsentMgtException Exception
     */
    void addUserConsent(UserAccountConsent userAccountConsent) throws ConsentMgtException;

    /**
     * Returns the list of accessible account of a given user based on the consent ID
     * @param consentId - consent Id of the account creation consent
     * @param clientId - unique id of the TPP
     * @return - Account accesses of the given user
     * @throws ConsentMgtException Exception
     */
    UserAccountConsent getListOfAccessAccounts(String consentId, String clientId) throws ConsentMgtException;

    /**
     * Get the accounts resource helps to filter the results based on the given query parameters
     * @param limit - Max number of search rows to be returned
     * @param offset - No. of rows to skip before returning results
     * @param psuId - psu account number
     * @param clientId - unique id of the TPP
     * @param consentStatus - consent status.
     * @param fromTimestamp - upper bound For updated timestamp
     * @param toTimestamp - lower bound For updated timestamp
     * @return List<AccountResource> - set of search results
     * @throws ConsentMgtException Exception
     */
    List<AccountResource> searchConsents(Integer limit, Integer offset, String psuId,
                                         String clientId, String consentStatus, Timestamp fromTimestamp,
                                         Timestamp toTimestamp) throws ConsentMgtException;

    /**
     * Helper method to expire old recurring consents of the given PSU and client.
     * @param psuId - psu Account Id
     * @param clientId - unique id of the TPP
     * @throws ConsentMgtException Exception
     */
    void expireOldRecurringConsents(String psuId, String clientId) throws ConsentMgtException;

    /**
     * Method to retrieve Account Resources in AWAITING_AUTHORISATION state for given Account Resource in VALID state
     * @param consentId - Account Resource consent id already in VALID state
     * @return AccountResource in VALID state
     * @throws ConsentMgtException Exception
     */
    AccountResource getAccountResourcesForConsentRevocation(String consentId)
            throws ConsentMgtException;

}
