package com.miverex.finance.open.banking.uk.consent.mgt.data;

import com.miverex.finance.open.banking.common.exception.ConsentMgtException;
import com.miverex.finance.open.banking.uk.consent.mgt.model.ComprehensiveConsentDetails;

import java.sql.Timestamp;
import java.util.List;

/**
 * Search methods common to every consent type. offset is the count of rows to skip and limit the
 * page size, matching the OFFSET ? ROWS FETCH NEXT ? ROWS clauses in the account SQL statements.
 * There, a null user, client, status or time bound turns that filter off.
 */
public interface ConsentDAO {
    /**
     * Get all the unique user IDs.
     *
     * @return user IDs
     * @throws ConsentMgtException
     */
    List<String> getUniqueUserIds() throws ConsentMgtException;

    /**
     * Get all the unique client IDs.
     *
     * @return client IDs
     * @throws ConsentMgtException
     */
    List<String> getUniqueClientIds() throws ConsentMgtException;

    /**
     * Search consents by client ID, status, user ID and time range
     *
     * @return Consents List
     * @throws ConsentMgtException
     * @params offset  Offset
     * @params limit   Limit
     * @params userId  User ID
     */
    List<ComprehensiveConsentDetails> searchConsents(Integer offset, Integer limit, String clientId, String status,
                                                     String userId, Timestamp fromTime, Timestamp toTime,
                                                     Boolean isExcludeExpiredConsents) throws ConsentMgtException;

    /**
     * Search consents by clientId
     *
     * @params offset  Offset
     * @params limit   Limit
     * @params clientId Client ID
     *
     * @return Consents List
     * @throws ConsentMgtException
     */
    List<ComprehensiveConsentDetails> searchConsentByClientId(Integer offset, Integer limit, String clientId) throws ConsentMgtException;

    /**
     * Search consents by userId
     *
     * @return Consents List
     * @throws ConsentMgtException
     * @params offset  Offset
     * @params limit   Limit
     * @params userId  User ID
     */
    List<ComprehensiveConsentDetails> searchConsentByUserId(Integer offset, Integer limit, String userId) throws ConsentMgtException;
}
