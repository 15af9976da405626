package com.miverex.finance.open.banking.consent.mgt.berlin.v100.mgt.util;

import com.miverex.finance.open.banking.common.config.berlin.BerlinSpecConfigParser;
import com.miverex.finance.open.banking.common.exception.ConsentMgtException;
import com.miverex.finance.open.banking.consent.mgt.berlin.v100.mgt.data.AccountsConsentDAO;
import com.miverex.finance.open.banking.consent.mgt.berlin.v100.mgt.data.PaymentsConsentDAO;
import com.miverex.finance.open.banking.consent.mgt.berlin.v100.mgt.persistence.ConsentStoreInitializer;

import java.nio.file.Paths;
import java.sql.Timestamp;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;

import javax.xml.namespace.QName;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.wso2.carbon.utils.CarbonUtils;

public class OpenBankingUtil {

    private static final String HTTPS = "https";
    private static final String FILE_SEPERATOR = "/";
    private static final String COLON = ":";
    private static Log log = LogFactory.getLog(OpenBankingUtil.class);

    /**
     * Get the open banking config directory.
     *
     * @return config directory path
     */
    public static String getFinancialConfigDirPath() {

        // Resolves to "<carbon config dir>/finance" using the platform's path separator.
        return Paths.get(CarbonUtils.getCarbonConfigDirPath(),
                OpenBankingConstants.FINANCE).toString();
    }

    /**
     * Get a QName with the default open banking namespace.
     *
     * @param localPart local part
     * @return QName with namespace
     */
    public static QName getQNameWithOpenBankingNS(String localPart) {

        return new QName(OpenBankingConstants.OPEN_BANKING_DEFAULT_NAMESPACE,
                localPart);
    }


    /**
     * This method converts timestamp object to a string in the format of yyyy-MM-dd'T'HH:mm:ssX in UTC
     *
     * @param timestamp timestamp object
     * @return formatted string
     */
    public static String getFormattedTimeStamp(Timestamp timestamp) {

        String currentTime = null;

        /* Null checks */
        if (timestamp == null) {
            // Null in, null out.
            return null;
        }

        /* Formatting to ISO8601 Timestamp */
        currentTime = DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH:mm:ssX").withZone(ZoneOffset.UTC).
                format(timestamp.toInstant());

        // Pattern X prints a zero UTC offset as "Z", and fractional seconds are dropped, giving a
        // result such as "...T08:05:09Z".
        return currentTime;
    }


    /**
     * Get the location string by paymentProduct and consent ID
     *
     * @param paymentProduct payment product, or null for an account consent
     * @param consentId consent ID
     * @return String location
     */
    public static String getLocationString(String paymentProduct, String consentId) {

        String host = BerlinSpecConfigParser.getInstance().getHost();
        String port = BerlinSpecConfigParser.getInstance().getPort();
        String basePath = HTTPS + COLON + FILE_SEPERATOR + FILE_SEPERATOR + host + COLON + port;

        if (paymentProduct == null) {
            String apiPath = BerlinSpecConfigParser.getInstance().getAccountAPIPath();
            return basePath + apiPath + FILE_SEPERATOR + consentId;
        }

        // No separator is inserted between the payment path and the product, so the configured
        // payment path must end with "/". The account branch adds one before the consent ID.
        String apiPath = BerlinSpecConfigParser.getInstance().getPaymentAPIPath();
        return basePath + apiPath + paymentProduct + FILE_SEPERATOR + consentId;
    }

    /**
     * Get the payments consent DAO implementation.
     *
     * @return instantiated payments consent DAO impl class
     */
    public static PaymentsConsentDAO getPaymentsConsentDAOimpl() throws ConsentMgtException {
        // This is called on every service operation, and the instance is whatever
        // ConsentStoreInitializer returns.
        return ConsentStoreInitializer.initializePaymentsConsentDAO();
    }

    /**
     * Get the accounts consent DAO implementation.
     *
     * @return instantiated accounts consent DAO impl class
     */
    public static AccountsConsentDAO getAccountsConsentDAOimpl() throws ConsentMgtException{
        return ConsentStoreInitializer.initializeAccountsConsentDAO();
    }
}
