package com.miverex.finance.open.banking.common.config.uk;

import com.miverex.finance.open.banking.common.config.CommonConfigParser;
import com.miverex.finance.open.banking.common.exception.OpenBankingRuntimeException;

import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Configuration parser class for common UK specifications.
 */
public class UKSpecConfigParser extends CommonConfigParser {

    private static Log log = LogFactory.getLog(UKSpecConfigParser.class);
    /**
     * Volatile is needed for the double-checked locking in getInstance, so other threads never see
     * a partly constructed parser.
     */
    private static volatile UKSpecConfigParser parser = null;
    private static final Object lock = new Object();

    /**
     * Config parser constructor.
     */
    UKSpecConfigParser() {

        // Construction fails fast: a missing UK section or UK.XFAPIFinancialId throws here. The
        // singleton field then stays null, and every later getInstance call tries again and throws
        // again until the config is corrected.
        buildUKConfigurations();
    }

    /**
     * Build configurations for UK.
     */
    private void buildUKConfigurations() {
        //--> Add validations for the mandatory configurations for UK if needed.

        Object ukConfig = getConfigElement("UK");

        if (ukConfig == null) {
            log.error("UK specific configurations are not found in open-banking.xml.");
            throw new OpenBankingRuntimeException("UK specific configurations are not found in open-banking.xml.");
        }

        // Runs only after the UK section is known to exist, so the key lookups below read inside
        // it.
        doMandatoryValidations();
    }

    /**
     * Singleton interface.
     *
     * @return ConfigParser instance
     */
    public static UKSpecConfigParser getInstance() {
        // The first check skips the lock once the instance exists. The second check, inside the
        // lock, stops two threads that both saw null from each building a parser.
        if (parser == null) {
            synchronized (lock) {
                if (parser == null) {
                    parser = new UKSpecConfigParser();
                }
            }
        }
        return parser;
    }

    /**
     * Overriding getter method with filePath.
     *
     * @return ConfigParser instance
     */
    public static UKSpecConfigParser getInstance(String filePath) {

        // The path must end with finance/open-banking.xml joined by the platform separator. For
        // example, "/opt/x/finance/open-banking.xml" passes on Unix, while a bare
        // "open-banking.xml" fails. A null path throws NullPointerException.
        if (!filePath.endsWith(String.valueOf(Paths.get("finance", "open-banking.xml")))) {
            log.warn(String.format("Path %s is not a valid path to read configuration.", filePath));
            throw OpenBankingRuntimeException.error(
                    String.format("Path %s is not valid to read configuration."
                            + "of open-banking.xml.", filePath));
        } else {
            // The path is set before getInstance so that a first construction reads it. If the
            // instance already exists, getInstance returns it without running the constructor
            // again.
            setConfigFilePath(filePath);
            return getInstance();
        }
    }

    /**
     * Do mandatory configuration validations for UK.
     */
    private void doMandatoryValidations() {

        //--> Add validations for the mandatory configurations for UK if needed.

        if (StringUtils.isEmpty((String) getConfigElementFromKey("UK.XFAPIFinancialId"))) {
            // StringUtils.isEmpty treats only null and "" as empty, so a whitespace-only value
            // passes this check, and getXFapiFinancialId then trims it to "". A non-string value
            // fails the cast with ClassCastException.
            log
                    .warn("UK.XFAPIFinancialId is not configured in open-banking.xml.");
            throw OpenBankingRuntimeException.error(
                    "Mandatory parameter UK.XFAPIFinancialId is not defined in open-banking.xml");
        }
    }

    /**
     * Get the value of XFAPIFinancialId configured for UK specification.
     *
     * @return returns XFAPIFinancialId string
     */
    public String getXFapiFinancialId() {
        // This is the pattern for most string getters: a missing key gives "", and a present value
        // is cast to String and trimmed.
        return getConfigElementFromKey("UK.XFAPIFinancialId") == null ? "" :
                ((String) getConfigElementFromKey("UK.XFAPIFinancialId")).trim();
    }

    /**
     * Get the value of CustomerCareOfficerRole configured for UK specification.
     *
     * @return returns CustomerCareOfficerRole string
     */
    public String getCustomerCareOfficerRole() {
        return getConfigElementFromKey("UK.CustomerCareOfficerRole") == null ? "" :
                ((String) getConfigElementFromKey("UK.CustomerCareOfficerRole")).trim();
    }

    /**
     * Get the value of IsCutOffDateTimeEnabled configured for UK specification.
     *
     * @return returns CutOffDateTime Enabled flag
     */
    public Boolean isCutOffDateTimeEnabled() {
        // Boolean.valueOf is true only for "true" in any case. A missing key or any other text
        // gives false.
        return Boolean.valueOf((String)getConfigElementFromKey("UK" +
                ".PaymentRestrictions.CutOffDateTime.Enabled"));
    }

    /**
     * Get the value of CutOffDateTimePolicy configured for UK specification.
     *
     * @return returns CutOffDateTimePolicy string
     */
    public String getCutOffDateTimePolicy() {
        return getConfigElementFromKey("UK.PaymentRestrictions"
                + ".CutOffDateTime.CutOffDateTimePolicy") == null ? "" :
                ((String) getConfigElementFromKey("UK.PaymentRestrictions."
                        + "CutOffDateTime.CutOffDateTimePolicy")).trim();
    }

    /**
     * Get the value of DailyCutOffTime configured for UK specification.
     *
     * @return returns DailyCutOffTime string
     */
    public String getDailyCutOffTime() {
        return getConfigElementFromKey("UK.PaymentRestrictions"
                + ".CutOffDateTime.DailyCutOffTime") == null ? "" :
                ((String) getConfigElementFromKey("UK.PaymentRestrictions."
                        + "CutOffDateTime.DailyCutOffTime")).trim();
    }

    /**
     * Get the value of ExpectedExecutionTime configured for UK specification.
     *
     * @return returns ExpectedExecutionTime string
     */
    public String getExpectedExecutionTime() {
        return getConfigElementFromKey("UK.PaymentRestrictions"
                + ".CutOffDateTime.ExpectedExecutionTime") == null ? "" :
                ((String) getConfigElementFromKey("UK.PaymentRestrictions."
                        + "CutOffDateTime.ExpectedExecutionTime")).trim();
    }

    /**
     * Get the value of ExpectedSettlementTime configured for UK specification.
     *
     * @return returns ExpectedSettlementTime string
     */
    public String getExpectedSettlementTime() {
        return getConfigElementFromKey("UK.PaymentRestrictions"
                + ".CutOffDateTime.ExpectedSettlementTime") == null ? "" :
                ((String) getConfigElementFromKey("UK.PaymentRestrictions."
                        + "CutOffDateTime.ExpectedSettlementTime")).trim();
    }

    /**
     * Get the value of UK300AccountAPIUrl configured for UK specification.
     *
     * @return returns UK300AccountAPIUrl string
     */
    public String getUK300AccountAPIUrl() {
        return getConfigElementFromKey("UK.UK300AccountAPIURL") == null ? "" :
                ((String) getConfigElementFromKey("UK.UK300AccountAPIURL")).trim();
    }

    /**
     * Get the value of UK300FundsConfirmationAPIUrl configured for UK specification.
     *
     * @return returns UK300FundsConfirmationAPIUrl string
     */
    public String getUK300FundsConfirmationAPIUrl() {
        return getConfigElementFromKey("UK.UK300FundsConfirmationAPIURL") == null ? "" :
                ((String) getConfigElementFromKey("UK.UK300FundsConfirmationAPIURL")).trim();
    }

    /**
     * Get the value of UK200AccountAPIUrl configured for UK specification.
     *
     * @return returns UK200AccountAPIUrl string
     */
    public String getUK200AccountAPIUrl() {
        return getConfigElementFromKey("UK.UK200AccountAPIURL") == null ? "" :
                ((String) getConfigElementFromKey("UK.UK200AccountAPIURL")).trim();
    }

    /**
     * Get the value of UK110PaymentAPIUrl configured for UK specification.
     *
     * @return returns UK110PaymentAPIUrl string
     */
    public String getUK110PaymentAPIUrl() {
        return getConfigElementFromKey("UK.UK110PaymentAPIURL") == null ? "" :
                ((String) getConfigElementFromKey("UK.UK110PaymentAPIURL")).trim();
    }

    /**
     * Get the value of UK300PaymentAPIUrl configured for UK specification.
     *
     * @return returns UK300PaymentAPIUrl string
     */
    public String getUK300PaymentAPIUrl() {
        return getConfigElementFromKey("UK.UK300PaymentAPIURL") == null ? "" :
                ((String) getConfigElementFromKey("UK.UK300PaymentAPIURL")).trim();
    }

    /**
     * Get the value of IsConsentValidationHandlerEnabled configured for UK specification.
     *
     * @return returns IsConsentValidationHandlerEnabled string
     */
    public String isConsentValidationHandlerEnabled() {
        // Returned as raw text rather than a boolean: "" when missing, otherwise the trimmed
        // value, which callers must interpret.
        return getConfigElementFromKey("UK.Cache.EnableConsentValidationCache") == null ? "" :
                ((String) getConfigElementFromKey("UK.Cache.EnableConsentValidationCache")).trim();
    }

    /**
     * Get the value of ConsentValidationCacheExpiry configured for UK specification.
     *
     * @return returns ConsentValidationCacheExpiry string
     */
    public String getConsentValidationCacheExpiry() {
        return getConfigElementFromKey("UK.Cache.ConsentValidationCacheExpiry") == null ? "" :
                ((String) getConfigElementFromKey("UK.Cache.ConsentValidationCacheExpiry")).trim();
    }

    /**
     * Get the value of DefaultCacheTimeout configured for UK specification.
     *
     * @return returns DefaultCacheTimeout string
     */
    public String getDefaultCacheTimeout() {
        return getConfigElementFromKey("UK.Cache.DefaultCacheTimeout") == null ? "" :
                ((String) getConfigElementFromKey("UK.Cache.DefaultCacheTimeout")).trim();
    }

    /**
     * Get the value of UseConsentIdInPath configured for UK specification.
     *
     * @return returns UseConsentIdInPath flag, true if not configured
     */
    public Boolean isConsentIdUsedInPath() {
        // Defaults to true when the key is absent. A present value other than "true", ignoring
        // case, gives false. Using toString accepts both Boolean and String values.
        if (getConfigElementFromKey("UK.UseConsentIdInPath") != null) {
            return Boolean.valueOf(getConfigElementFromKey("UK.UseConsentIdInPath").toString());
        }
        return true;
    }

    /**
     * Get the value of getMaxInstructedAmount configured for UK specification.
     *
     * @return returns getMaxInstructedAmount string
     */
    public String getMaxInstructedAmount() {
        return getConfigElementFromKey("UK.PaymentRestrictions.MaximumInstructedAmount") == null ? "" :
                ((String) getConfigElementFromKey("UK.PaymentRestrictions.MaximumInstructedAmount")).trim();
    }

    /**
     * Get the value of getPermittedFrequencyPattern configured for UK specification.
     *
     * @return returns getPermittedFrequencyPattern string
     */
    public String getPermittedFrequencyPattern() {
        return getConfigElementFromKey("UK.PaymentRestrictions.PermittedFrequencyPattern") == null ? "" :
                ((String) getConfigElementFromKey("UK.PaymentRestrictions.PermittedFrequencyPattern")).trim();
    }

    /**
     * Get the value of getPermittedAmountPattern configured for UK specification.
     *
     * @return returns getPermittedAmountPattern string
     */
    public String getPermittedAmountPattern() {
        return getConfigElementFromKey("UK.PaymentRestrictions.AllowedAmountPattern") == null ? "" :
                ((String) getConfigElementFromKey("UK.PaymentRestrictions.AllowedAmountPattern")).trim();
    }

    /**
     * Get the value of getPermittedCurrencyPattern configured for UK specification.
     *
     * @return returns getPermittedCurrencyPattern string
     */
    public String getPermittedCurrencyPattern() {
        // This key is spelled "PaymentRestriction", singular, unlike the other payment restriction
        // keys. The config file must use that exact spelling for the value to be found.
        return getConfigElementFromKey("UK.PaymentRestriction.AllowedCurrencyPattern")
                == null ? "" :
                ((String) getConfigElementFromKey("UK.PaymentRestriction."
                        + "AllowedCurrencyPattern")).trim();
    }

    /**
     * Get the value of getMaxFutureDate configured for UK specification.
     *
     * @return returns getMaxFutureDate string
     */
    public String getMaxFutureDate() {
        return getConfigElementFromKey("UK.PaymentRestrictions.MaximumFuturePaymentDays")
                == null ? "" :
                ((String) getConfigElementFromKey("UK.PaymentRestrictions"
                        + ".MaximumFuturePaymentDays")).trim();
    }

    /**
     * Retrieve authentication methods.
     *
     * @return list of authentication methods.
     */
    public List<String> getAuthenticationMethods() {

        Object conditionalParamsObj;
        conditionalParamsObj = getConfigElementFromKey("UK.DCR.TokenAuthentication.Method");

        List<String> conditionalParams = new ArrayList<String>();
        // The element may come back as a list or as a single string. Both are turned into a list,
        // and anything else, including an absent key, gives an empty list.
        if (conditionalParamsObj instanceof ArrayList) {
            conditionalParams.addAll((ArrayList<String>) conditionalParamsObj);
        } else if (conditionalParamsObj instanceof String) {
            conditionalParams.add((String) conditionalParamsObj);
        }
        return conditionalParams;
    }

    /**
     * To get the Connection timeout for the service call.
     *
     * @return String value of connection timeout.
     */
    public String getConnectionTimeout() {
        // No default and no trimming here: a missing key returns null.
        return (String) getConfigElementFromKey("UK.DCR.ConnectionTimeout");
    }

    /**
     * To get the read timeout for the service call.
     *
     * @return String value of read timeout.
     */
    public String getReadTimeout() {
        return (String) getConfigElementFromKey("UK.DCR.ReadTimeout");
    }

    /**
     * Get service provider registration resource.
     *
     * @return service provider registration resource.
     */
    public String getServiceProviderRegistrationResource() {
        return getConfigElementFromKey("UK.DCR.EndPointURL.ServiceProviderCreation") ==
                null ? "" : ((String) getConfigElementFromKey("UK." +
                "DCR.EndPointURL.ServiceProviderCreation")).trim();
    }

    /**
     * Get the JWKS URL of the directory that signs production software statements.
     *
     * @return production directory JWKS URL.
     */
    public String getDirectoryJWKSURL() {
        return ((String) getConfigElementFromKey("UK.DCR.DirectoryJWKS.Production",
                "https://keystore.openbanking.org.uk/keystore/openbanking.jwks")).trim();
    }

    /**
     * Get the JWKS URL of the directory that signs sandbox software statements.
     *
     * @return sandbox directory JWKS URL.
     */
    public String getSandboxDirectoryJWKSURL() {
        return ((String) getConfigElementFromKey("UK.DCR.DirectoryJWKS.Sandbox",
                "https://keystore.openbankingtest.org.uk/keystore/openbanking.jwks")).trim();
    }

    /**
     * Get token generation resource.
     *
     * @return token generation resource.
     */
    public String getTokenResource() {
        return getConfigElementFromKey("UK.DCR.EndPointURL.Token") ==
                null ? "" : ((String) getConfigElementFromKey("UK." +
                "DCR.EndPointURL.Token")).trim();
    }


    /**
     * Get application registration resource.
     *
     * @return application registration resource.
     */
    public String getAppRegisterResource() {
        return getConfigElementFromKey("UK.DCR.EndPointURL.Application") ==
                null ? "" : ((String) getConfigElementFromKey("UK." +
                "DCR.EndPointURL.Application")).trim();
    }

    /**
     * Get application key generation resource.
     *
     * @return application key generation resource.
     */
    public String getAppKeyGenerateResource() {
        return getConfigElementFromKey("UK.DCR.EndPointURL.KeyGeneration") ==
                null ? "" : ((String) getConfigElementFromKey("UK." +
                "DCR.EndPointURL.KeyGeneration")).trim();
    }


    /**
     * Get application search API resource.
     *
     * @return application search API resource.
     */
    public String getApiSearchResource() {
        return getConfigElementFromKey("UK.DCR.EndPointURL.ApiSearch") ==
                null ? "" : ((String) getConfigElementFromKey("UK." +
                "DCR.EndPointURL.ApiSearch")).trim();
    }

    /**
     * Get API subscription resource.
     *
     * @return API subscription resource.
     */
    public String getApiSubscribeResource() {
        return getConfigElementFromKey("UK.DCR.EndPointURL.ApiSubscribe") ==
                null ? "" : ((String) getConfigElementFromKey("UK." +
                "DCR.EndPointURL.ApiSubscribe")).trim();
    }

    /**
     * Get APIs to be subscribed.
     *
     * @return list of API contexts.
     */
    public List<String> getApiSubscribeDetails(String role) {

        Object conditionalParamsObj;
        // Any role other than exactly "PISP", including unknown roles, reads the AISP contexts. A
        // null role throws NullPointerException.
        if (role.equals("PISP")) {
            conditionalParamsObj =
                    getConfigElementFromKey("UK.DCR.APISubscriptions.PISP.APIContext");
        } else {
            conditionalParamsObj =
                    getConfigElementFromKey("UK.DCR.APISubscriptions.AISP.APIContext");
        }
        List<String> conditionalParams = new ArrayList<String>();
        // The element may come back as a list or as a single string. Both are turned into a list.
        if (conditionalParamsObj instanceof ArrayList) {
            conditionalParams.addAll((ArrayList<String>) conditionalParamsObj);
        } else if (conditionalParamsObj instanceof String) {
            conditionalParams.add((String) conditionalParamsObj);
        }
        return conditionalParams;
    }

    /**
     * Get URI validation required.
     *
     * @return requirement of URI validation.
     */
    public boolean validateURIRequired() {
        // False when the key is absent. toString lets both Boolean and String values through.
        return getConfigElementFromKey("UK.DCR.EnableURIValidation") != null
                && Boolean.valueOf(getConfigElementFromKey("UK" +
                ".DCR.EnableURIValidation").toString());
    }

    /**
     * Get URI and host name validation required.
     *
     * @return requirement of URI and host name validation.
     */
    public boolean validateURIHostNameRequired() {
        return getConfigElementFromKey("UK.DCR.EnableHostNameValidation") != null
                && Boolean.valueOf(getConfigElementFromKey("UK" +
                ".DCR.EnableHostNameValidation").toString());
    }

    /**
     * Get whether the software ID is used as application name.
     *
     * @return true if the software ID is used as application name
     */
    public boolean isSoftwareIdAsApplicationNameUseEnabled() {
        return getConfigElementFromKey("UK.DCR.UseSoftwareIdAsApplicationName") != null
                && Boolean.valueOf(getConfigElementFromKey("UK" +
                ".DCR.UseSoftwareIdAsApplicationName").toString());
    }

    /**
     * To get the certificate cache expiration time.
     *
     * @return String value of expiration time
     */
    public String getCertificateValidationCacheExpiry() {

        if (getConfigElementFromKey("UK.CertificateValidationCacheExpiry") != null) {
            return (String) getConfigElementFromKey("UK.CertificateValidationCacheExpiry");
        } else {
            // Unlike most getters, a configured value is returned untrimmed.
            return "3600"; //if nothing is configured value will be 1h
        }

    }

    /**
     * Get whether message signing is enabled.
     *
     * @return boolean
     */
    public boolean isMessegeSigningEnabled() {
        return getConfigElementFromKey("UK.SigningConfiguration.Enable") != null
                && Boolean.valueOf(getConfigElementFromKey("UK.SigningConfiguration.Enable").toString());
    }

    /**
     * Get messege singing signing trusted anchor.
     *
     * @return trusted anchor.
     */
    public String getMessegeSingingTrustedAnchor() {
        return getConfigElementFromKey("UK.SigningConfiguration.OBIE.TrustedAnchors.Signing") == null
                ? "" :
                ((String) getConfigElementFromKey("UK.SigningConfiguration.OBIE.TrustedAnchors.Signing"))
                        .trim();
    }

    /**
     * Get messege singing valid trusted anchor.
     *
     * @return trusted anchor list.
     */
    public String[] getMessegeSingingVaslidTrustedAnchors() {
        // Splits the trimmed value on a literal pipe: "a|b" gives ["a", "b"]. Parts are not
        // trimmed, so "a | b" gives "a " and " b". An empty configured value gives one empty
        // element, and a missing key gives an empty array.
        return getConfigElementFromKey("UK.SigningConfiguration.OBIE.TrustedAnchors.Validation") == null
                ? new String[0] :
                ((String) getConfigElementFromKey("UK.SigningConfiguration.OBIE.TrustedAnchors.Validation")).trim()
                        .split("\\|");
    }

    /**
     * Get messege singing organization id
     *
     * @return organization id
     */
    public String getMessegeSingingOrganizationId() {
        return getConfigElementFromKey("UK.SigningConfiguration.OBIE.OrganizationId") == null
                ? "" :
                ((String) getConfigElementFromKey("UK.SigningConfiguration.OBIE.OrganizationId"))
                        .trim();
    }

    /**
     * Get messege singing algorithm
     *
     * @return algorithm
     */
    public String getMessegeSingingAlgorithm() {
        // PS256 is used when no algorithm is configured.
        return getConfigElementFromKey("UK.SigningConfiguration.Algorithm") == null
                ? "PS256" :
                ((String) getConfigElementFromKey("UK.SigningConfiguration.Algorithm"))
                        .trim();
    }

    /**
     * Get messege singing mandetated APIs
     *
     * @return API context list
     */
    public List<String> getMessegeSingingMandatedAPIs() {

        Object mandatedAPISElement =
                getConfigElementFromKey("UK.SigningConfiguration.MandatedAPIs.APIContext");

        List<String> mandatedAPIList = new ArrayList<String>();
        // Same list-or-single-string handling as getAuthenticationMethods: an absent key gives an
        // empty list.
        if (mandatedAPISElement instanceof ArrayList) {
            mandatedAPIList.addAll((ArrayList<String>) mandatedAPISElement);
        } else if (mandatedAPISElement instanceof String) {
            mandatedAPIList.add((String) mandatedAPISElement);
        }
        return mandatedAPIList;
    }

    /**
     * Get response signing required APIs
     *
     * @return API context list
     */
    public List<String> getResponseSigningRequiredAPIs() {

        Object repSigReqAPISElement =
                getConfigElementFromKey("UK.SigningConfiguration.ResponseSignatureRequiredAPIs.APIContext");

        List<String> respSigReqAPIList = new ArrayList<>();
        if (repSigReqAPISElement instanceof ArrayList) {
            respSigReqAPIList.addAll((ArrayList<String>) repSigReqAPISElement);
        } else if (repSigReqAPISElement instanceof String) {
            respSigReqAPIList.add((String) repSigReqAPISElement);
        }

        return respSigReqAPIList;
    }

    /**
     * Get allowed signing algorithms.
     *
     * @return list of signing algorithms
     */
    public List<String> getAllowedInboundSignatureAlgorithms() {

        Object allowedAlgorithmsElement =
                getConfigElementFromKey("UK.AllowedInboundSignatureAlgorithms.Algorithm");

        List<String> allowedAlgorithmsList = new ArrayList<>();
        if (allowedAlgorithmsElement instanceof ArrayList) {
            allowedAlgorithmsList.addAll((ArrayList<String>) allowedAlgorithmsElement);
        } else if (allowedAlgorithmsElement instanceof String) {
            allowedAlgorithmsList.add((String) allowedAlgorithmsElement);
        }

        return allowedAlgorithmsList;
    }

    /**
     * Check whether debtor account validation required
     *
     * @return boolean value
     */
    public Boolean getDebtorAccountValidationRequired() {
        // Defaults to true when absent. Any present value other than "true", ignoring case, turns
        // validation off.
        if (getConfigElementFromKey("UK.ValidateDebtorAccount") != null) {
            return Boolean.valueOf(getConfigElementFromKey("UK.ValidateDebtorAccount").toString());
        }
        return true;
    }


}
