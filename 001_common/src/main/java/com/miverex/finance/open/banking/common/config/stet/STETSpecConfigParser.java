/*
 * Loads and checks STET settings from open-banking.xml and serves them through one lazily created,
 * shared parser. The first getInstance() call runs the constructor, which fails with
 * OpenBankingRuntimeException unless a STET section exists, the selected SCA approach is one of
 * the STET SCAApproachEnum names and an account reference type is set. The getters then read
 * dotted keys such as "STET.Host" through the inherited lookup. Once an instance exists,
 * getInstance() keeps returning it, so a file path passed later does not rebuild this parser.
 */
package com.miverex.finance.open.banking.common.config.stet;

import com.miverex.finance.open.banking.common.config.CommonConfigParser;
import com.miverex.finance.open.banking.common.config.stet.util.SCAApproachEnum;
import com.miverex.finance.open.banking.common.exception.OpenBankingRuntimeException;

import java.nio.file.Paths;
import java.util.Arrays;
import java.util.stream.Collectors;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * STET specific config parser class to read the configuration values from the open-banking.xml file.
 */
public class STETSpecConfigParser extends CommonConfigParser {

    private static Log log = LogFactory.getLog(STETSpecConfigParser.class);
    /**
     * Volatile together with the locked second check in getInstance() lets other threads see a
     * fully built parser as soon as the reference is published.
     */
    private static volatile STETSpecConfigParser parser = null;
    private static final Object lock = new Object();

    /**
     * Initiate STETSpecConfigParser instance.
     * validate mandatory parameters
     */

    STETSpecConfigParser() {
        // If any check here throws, no instance is assigned, so the next getInstance() call tries
        // the build again.
        buildSTETConfigurations();
    }

    private void buildSTETConfigurations() {
        Object stetConfig = getConfigElement("STET");
        if (stetConfig == null) {
            log.error("STET specific configurations are not found in open-banking.xml");
            throw new OpenBankingRuntimeException("STET specific configurations are not found in open-banking" +
                    ".xml");
        }

        doMandatoryValidations();
    }

    /**
     * Returns the singleton STETSpecConfigParser instance.
     *
     * @return STETSpecConfigParser object
     */
    public static STETSpecConfigParser getInstance() {

        if (parser == null) {
            synchronized (lock) {
                // The second null check stops two threads that both passed the outer check from
                // each building a parser.
                if (parser == null) {
                    parser = new STETSpecConfigParser();

                }
            }
        }

        return parser;
    }

    /**
     * Returns the singleton Open Banking ConfigParser for a custom xmlPath.
     *
     * @param filePath custom file path
     * @return STETSpecConfigParser
     */
    public static STETSpecConfigParser getInstance(String filePath) {

        // The path must end with finance followed by open-banking.xml, joined with the platform
        // separator. On Unix "/opt/conf/finance/open-banking.xml" passes, while
        // "/opt/conf/open-banking.xml" throws before any path is set.
        if (!filePath.endsWith(String.valueOf(Paths.get("finance", "open-banking.xml")))) {
            log.warn(String.format("Path %s is not a valid path to read configuration.", filePath));
            throw OpenBankingRuntimeException.error(String.format("" +
                    "Path %s is not valid to read configuration.of open-banking.xml", filePath));
        }

        setConfigFilePath(filePath);
        return getInstance();
    }

    private void doMandatoryValidations() {
        // isEmpty treats both a missing key (null) and an empty value as not configured.
        if (StringUtils.isEmpty((String) getConfigElementFromKey("STET.SCA.SelectedSCAApproach"))) {
            log.warn("STET.SCA.SelectedSCAApproach is not configured in open-banking.xml.");
            throw OpenBankingRuntimeException.error(
                    "Mandatory parameter STET.SCA.SelectedSCAApproach is not defined in open-banking.xml");
        } else {
            // The value is not trimmed before it is matched against the constant names, so
            // surrounding spaces make it fail the check.
            String scaApproach = (String) getConfigElementFromKey("STET.SCA.SelectedSCAApproach");
            if (!Arrays.stream(SCAApproachEnum.values()).map(Enum::name).collect(Collectors.toSet())
                    .contains(scaApproach)) {
                log.warn(scaApproach + " is not an allowed value for" + "STET.SCA.SelectedSCAApproach");
                throw OpenBankingRuntimeException.error(
                        "Invalid value " + scaApproach + " configured for " + "STET.SCA.SelectedSCAApproach");
            }
        }

        // Checking this key at construction means getAccountReferenceType only hits its own null
        // check if the configuration changes after the parser is built.
        if (StringUtils.isEmpty((String) getConfigElementFromKey("STET.AccountReferenceType"))) {
            log.warn("STET.AccountReferenceType is not defined in open-banking.xml");
            throw OpenBankingRuntimeException.error(
                    "Mandatory parameter STET.AccountReferenceType is not defined in open-banking.xml");
        }
    }

    /**
     * Retrieves duplicate check period to validate identical requests.
     *
     * @return duplicate check period in minutes
     */
    public String getTimeIntervalForDuplicateCheck() {
        // Returns null when the key is absent. No empty-string default is applied.
        return (String) getConfigElementFromKey("STET.DuplicateCheck.TimeIntervalInMinutes");
    }

    /**
     * Retrieves selected sca approach
     *
     * @return selected sca approach
     */
    public String getSelectedSCAApproach() {
        return (String) getConfigElementFromKey("STET.SCA.SelectedSCAApproach");
    }

    /**
     * Retrieves host name of the gateway.
     *
     * @return Host name
     */
    public String getHost() {
        return (String) getConfigElementFromKey("STET.Host");
    }

    /**
     * Retrieves port of gateway.
     *
     * @return Port
     */
    public String getPort() {
        return (String) getConfigElementFromKey("STET.Port");
    }

    /**
     * Retrieves maximum number of transactions from the account.
     *
     * @return maximum number of transactions
     */
    public int getMaxNumberOfTransactions() {
        // parseInt throws NumberFormatException when the key is missing (null) or the value is not
        // a plain integer. For example "50" gives 50, but " 50" throws.
        String noOfTransactions = (String) getConfigElementFromKey("STET.MaxNumberOfTransactions");
        return Integer.parseInt(noOfTransactions);
    }

    /**
     * Retrieves authorization endpoint.
     *
     * @return AuthorizationEndpoint URI
     */
    public String getAuthorizationEndpoint() {
        // A missing endpoint throws instead of returning null, so callers always get a value or an
        // exception.
        if (getConfigElementFromKey("STET.SCA.AuthorizationEndpoint") == null) {
            String errorMessage = "STET.SCA.AuthorizationEndpoint is not configured in open-banking.xml";
            throw OpenBankingRuntimeException.error(errorMessage);
        }
        return (String) getConfigElementFromKey("STET.SCA.AuthorizationEndpoint");

    }

    /**
     * Retrieves account reference type.
     *
     * @return Account reference type
     */
    public String getAccountReferenceType() {
        if (getConfigElementFromKey("STET.AccountReferenceType") == null) {
            String errorMessage = "STET.AccountReferenceType is not configured in open-banking.xml";
            throw OpenBankingRuntimeException.error(errorMessage);
        }
        return (String) getConfigElementFromKey("STET.AccountReferenceType");
    }
}
