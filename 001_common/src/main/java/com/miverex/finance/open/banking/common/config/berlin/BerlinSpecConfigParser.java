package com.miverex.finance.open.banking.common.config.berlin;

import com.miverex.finance.open.banking.common.config.CommonConfigParser;
import com.miverex.finance.open.banking.common.config.berlin.util.SCAApproachEnum;
import com.miverex.finance.open.banking.common.exception.OpenBankingRuntimeException;

import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * to parser and cache Berlin specific configurations that are added in open-banking.xml.
 */
public class BerlinSpecConfigParser extends CommonConfigParser {

    private static Log log = LogFactory.getLog(BerlinSpecConfigParser.class);
    private static volatile BerlinSpecConfigParser parser = null;
    private static final Object lock = new Object();

    /**
     * Initiate BerlinSpecConfigParser instance.
     * validate mandatory parameters
     */

    BerlinSpecConfigParser() {
        buildBerlinConfigurations();
    }

    private void buildBerlinConfigurations() {
        Object berlinConfig = getConfigElement("Berlin");
        if (berlinConfig == null) {
            log.error("Berlin specific configurations are not found in open-banking.xml");
            throw new OpenBankingRuntimeException("Berlin specific configurations are not found in open-banking" +
                    ".xml");
        }

        doMandatoryValidations();
    }

    /**
     * Returns the singleton BerlinSpecConfigParser instance.
     *
     * @return BerlinSpecConfigParser object
     */
    public static BerlinSpecConfigParser getInstance() {

        if (parser == null) {
            synchronized (lock) {
                if (parser == null) {
                    parser = new BerlinSpecConfigParser();

                }
            }
        }

        return parser;
    }

    /**
     * Returns the singleton Open Banking ConfigParser for a custom xmlPath.
     *
     * @param filePath custom file path
     * @return BerlinSpecConfigParser
     */
    public static BerlinSpecConfigParser getInstance(String filePath) {

        if (!filePath.endsWith(String.valueOf(Paths.get("finance", "open-banking.xml")))) {
            log.warn(String.format("Path %s is not a valid path to read configuration.", filePath));
            throw OpenBankingRuntimeException.error(String.format("" +
                    "Path %s is not valid to read configuration.of open-banking.xml", filePath));
        }

        setConfigFilePath(filePath);
        return getInstance();
    }

    private void doMandatoryValidations() {
        if (StringUtils.isEmpty((String) getConfigElementFromKey("Berlin.SCA.SelectedSCAApproach"))) {
            log.warn("Berlin.SCA.SelectedSCAApproach is not configured in open-banking.xml.");
            throw OpenBankingRuntimeException.error(
                    "Mandatory parameter Berlin.SCA.SelectedSCAApproach is not defined in open-banking.xml");
        } else {
            String scaApproach = ((String) getConfigElementFromKey("Berlin.SCA.SelectedSCAApproach")).trim();
            if (!Arrays.stream(SCAApproachEnum.values()).map(Enum::name).collect(Collectors.toSet())
                    .contains(scaApproach)) {
                log.warn(scaApproach + " is not an allowed value for" + "Berlin.SCA.SelectedSCAApproach");
                throw OpenBankingRuntimeException.error(
                        "Invalid value " + scaApproach + " configured for " + "Berlin.SCA.SelectedSCAApproach");
            }
        }

    }

    /**
     * Retrieves berlin conditional params which are in XML configuration
     *
     * @return List of conditional params
     */
    public List<String> getConditionalParams() {
        Object conditionalParamsObj = getConfigElementFromKey("Berlin.ConditionalParameters.Parameter");
        List<String> conditionalParams = new ArrayList<>();
        if (conditionalParamsObj instanceof ArrayList) {
            conditionalParams.addAll((ArrayList<String>) conditionalParamsObj);
        }
        return conditionalParams;
    }

    /**
     * Retrieves berlin SCA approach which are in XML configuration
     *
     * @return Selected SCA Approach
     */
    public String getSelectedSCAApproach() {
        return getConfigElementFromKey("Berlin.SCA.SelectedSCAApproach") == null ? "" :
                ((String) getConfigElementFromKey("Berlin.SCA.SelectedSCAApproach")).trim();
    }
    /**
     * Retrieves time interval for duplicate check which are in XML configuration.
     *
     * @return time interval in minutes
     */
    public String getTimeIntervalForDuplicateCheck() {
        return getConfigElementFromKey("Berlin.DuplicateCheck.TimeIntervalInMinutes") == null ? "" :
                ((String) getConfigElementFromKey("Berlin.DuplicateCheck.TimeIntervalInMinutes")).trim();
    }

    /**
     * Check the balance is supported with retrieving transactions.
     *
     * @return configuration value
     */
    public boolean isWithBalanceSupported() {
        if (getConfiguration().get("Berlin.withBalanceSupport") == null) {
            String errorMessage = "Berlin.withBalanceSupport is not configured in open-banking.xml";
            throw OpenBankingRuntimeException.error(errorMessage);
        }
        return Boolean.valueOf(getConfiguration().get("Berlin.withBalanceSupport").toString());

    }

    /**
     * Check the auth flow should proceed the tpp redirect or not
     *
     * @return configuration value
     */
    public boolean isPrioritizeTPPRedirectPreferred() {

        if (getConfigElementFromKey("Berlin.SCA.PrioritizeTPPPreference") == null) {
            return false;
        }
        return Boolean.valueOf(getConfigElementFromKey("Berlin.SCA.PrioritizeTPPPreference").toString());

    }


    /**
     * Retrieves berlin update psu identification endpoint name which are in XML configuration
     *
     * @return UpdatePSUIdentification API name
     */
    public String getUpdatePSUIdentification() {

        if (getConfigElementFromKey("Berlin.SCA.UpdatePSUIdentification") == null) {
            String errorMessage = "Berlin.SCA.UpdatePSUIdentification is not configured in open-banking.xml";
            throw OpenBankingRuntimeException.error(errorMessage);
        }
        return (String) getConfigElementFromKey("Berlin.SCA.UpdatePSUIdentification");

    }

    /**
     * Retrieves berlin update psu authentication endpoint name which are in XML configuration
     *
     * @return UpdatePSUAuthentication API name
     */
    public String getUpdatePSUAuthentication() {
        if (getConfigElementFromKey("Berlin.SCA.UpdatePSUAuthentication") == null) {
            String errorMessage = "Berlin.SCA.UpdatePSUAuthentication is not configured in open-banking.xml";
            throw OpenBankingRuntimeException.error(errorMessage);
        }
        return (String) getConfigElementFromKey("Berlin.SCA.UpdatePSUAuthentication");

    }


    /**
     * Retrieves berlin select authentication method endpoint name which are in XML configuration
     *
     * @return SelectAuthenticationMethod API name
     */
    public String getSelectAuthenticationMethod() {
        if (getConfigElementFromKey("Berlin.SCA.SelectAuthenticationMethod") == null) {
            String errorMessage = "Berlin.SCA.SelectAuthenticationMethod is not configured in open-banking.xml";
            throw OpenBankingRuntimeException.error(errorMessage);

        }
        return (String) getConfigElementFromKey("Berlin.SCA.SelectAuthenticationMethod");
    }

    /**
     * Retrieves berlin authorize transaction endpoint name which are in XML configuration
     *
     * @return AuthorizeTransaction API name
     */
    public String getAuthorizeTransaction() {
        if (getConfigElementFromKey("Berlin.SCA.AuthorizeTransaction") == null) {
            String errorMessage = "Berlin.SCA.AuthorizeTransaction is not configured in open-banking.xml";
            throw OpenBankingRuntimeException.error(errorMessage);
        }
        return (String) getConfigElementFromKey("Berlin.SCA.AuthorizeTransaction");

    }


    /**
     * Retrieves oauth metadata endpoint.
     *
     * @return OAuthMetadataEndpoint URI
     */
    public String getOAuthMetadataEndpoint() {
        if (getConfigElementFromKey("Berlin.SCA.OAuthMetadataEndpoint") == null) {
            String errorMessage = "Berlin.SCA.OAuthMetadataEndpoint is not configured in open-banking.xml";
            throw OpenBankingRuntimeException.error(errorMessage);
        }
        return (String) getConfigElementFromKey("Berlin.SCA.OAuthMetadataEndpoint");

    }


    /**
     * Check if IBAN based account retrieval during get account request validation is enabled
     *
     * @return Enable IBAN based account retrieval validation for get account
     */
    public boolean isIBANBasedAccountRetrievalValidationEnabled() {
        if (getConfigElementFromKey("Berlin.EnableIBANBasedAccountRetrievalValidation") == null) {
            return false;
        }
        return Boolean.valueOf(getConfigElementFromKey("Berlin.EnableIBANBasedAccountRetrievalValidation")
                .toString());
    }
    /**
     * Retrieves customercare officer role.
     *
     * @return Customer care officer role
     */
    public String getCustomerCareOfficerRole() {
        return getConfigElementFromKey("UK.CustomerCareOfficerRole") == null ? "" :
                ((String) getConfigElementFromKey("UK.CustomerCareOfficerRole")).trim();
    }
    /**
     * Retrieves host name of the gateway.
     *
     * @return Host name
     */
    public String getHost() {
        return getConfigElementFromKey("Host") == null ? "" :
                ((String) getConfigElementFromKey("Host")).trim();
    }

    /**
     * Retrieves port of gateway
     *
     * @return Port
     */
    public String getPort() {
        return getConfigElementFromKey("Port") == null ? "" :
                ((String) getConfigElementFromKey("Port")).trim();
    }
    /**
     * Retrieves Account API Path.
     *
     * @return AccountAPIPath
     */
    public String getAccountAPIPath() {
        return getConfigElementFromKey("AccountConsentsApiPath") == null ? "" :
                ((String) getConfigElementFromKey("AccountConsentsApiPath")).trim();
    }
    /**
     * Retrieves Payment API Path.
     *
     * @return PaymentAPIPath
     */
    public String getPaymentAPIPath() {
        return getConfigElementFromKey("PaymentConsentsApiPath") == null ? "" :
                ((String) getConfigElementFromKey("PaymentConsentsApiPath")).trim();
    }

}
