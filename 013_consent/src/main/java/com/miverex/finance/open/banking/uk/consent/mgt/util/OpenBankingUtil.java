/*
 * Static helpers for consent management: they resolve the finance configuration directory, build
 * namespaced XML names, format timestamps as UTC strings, and obtain the accounts, payments and
 * funds confirmation DAOs. The DAO getters do not build anything themselves. Each one delegates to
 * ConsentStoreInitializer, so how a DAO is created, and any ConsentMgtException it raises, comes
 * from there.
 */
package com.miverex.finance.open.banking.uk.consent.mgt.util;

import com.miverex.finance.open.banking.common.exception.ConsentMgtException;
import com.miverex.finance.open.banking.uk.consent.mgt.data.AccountsConsentDAO;
import com.miverex.finance.open.banking.uk.consent.mgt.data.FundsConfirmationConsentDAO;
import com.miverex.finance.open.banking.uk.consent.mgt.data.PaymentsConsentDAO;
import com.miverex.finance.open.banking.uk.consent.mgt.persistence.ConsentStoreInitializer;

import java.nio.file.Paths;
import java.sql.Timestamp;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;

import javax.xml.namespace.QName;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.wso2.carbon.utils.CarbonUtils;

/**
 * Util methods for Consent Mgt.
 */
public class OpenBankingUtil {
    private static Log log = LogFactory.getLog(OpenBankingUtil.class);

    /**
     * Appends the "finance" folder to the Carbon configuration directory path, using the
     * platform's path separator.
     */
    public static String getFinancialConfigDirPath() {
        return Paths.get(CarbonUtils.getCarbonConfigDirPath(), OpenBankingConstants.FINANCE).toString();
    }

    /**
     * Every QName built here shares the open banking namespace, so only the local part varies
     * between callers.
     */
    public static QName getQNameWithOpenBankingNS(String localPart) {
        return new QName(OpenBankingConstants.OPEN_BANKING_DEFAULT_NAMESPACE, localPart);
    }

    /**
     * Return the formatted time stamp from the given Timestamp object.
     *
     * @param timeStamp Timestamp
     * @return String
     */
    public static String getFormattedTimeStamp(Timestamp timeStamp) {

        // A null Timestamp yields null rather than an exception, so callers must handle a null
        // string.
        String currentTime = null;
        if (timeStamp == null) {
            return null;
        }
        // The instant is rendered in UTC to whole seconds, and any fractional seconds are dropped.
        // Because the offset is zero, the X pattern writes it as "Z" rather than "+00:00".
        currentTime = DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH:mm:ssX").withZone(ZoneOffset.UTC)
                .format(timeStamp.toInstant());

        return currentTime;
    }

    /**
     * Return a AccountsConsentDAO impl instance.
     * @return AccountsConsentDAO
     * @throws ConsentMgtException
     */
    public static AccountsConsentDAO getAccountsConsentDAOimpl() throws ConsentMgtException {
        // Throws ConsentMgtException if the store initializer cannot supply the DAO. The payments
        // and funds confirmation getters below follow the same pattern.
        return ConsentStoreInitializer.initializeAccountsConsentDAO();
    }

    /**
     * Return a PaymentsConsentDAO impl instance.
     * @return PaymentsConsentDAO
     * @throws ConsentMgtException
     */
    public static PaymentsConsentDAO getPaymentsConsentDAOimpl() throws ConsentMgtException {
        return ConsentStoreInitializer.initializePaymentsConsentDAO();
    }

    /**
     * Return a FundsConfirmationConsentDAO impl instance.
     *
     * @return FundsConfirmationConsentDAO
     * @throws ConsentMgtException
     */
    public static FundsConfirmationConsentDAO getFundsConfirmationConsentDAOimpl() throws ConsentMgtException {
        return ConsentStoreInitializer.initializeFundsConfirmationConsentDAO();
    }

}
