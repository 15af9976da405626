/*
 * Holds only string constants: configuration file names, XML element and attribute names,
 * dot-separated property keys, scope and claim values, and a few plain identifiers that other code
 * looks up by name. Every member is a public static final String with a constant initializer, so
 * each is a compile-time constant that the compiler inlines into the classes using it. A changed
 * value therefore takes effect only in classes compiled again against this one. Keys are grouped
 * by their first segment, such as ConsentMgt, TRA, Berlin, UK, STET, Analytics,
 * OBIdentityRetriever, BIServer and CertificateManagement, and there is no state or behaviour
 * beyond the values themselves.
 */
package com.miverex.finance.open.banking.common.util;

/**
 * Common Constants used for Common purposes
 */
public class CommonConstants {

    // Namespace of the open banking
    public static final String OPEN_BANKING_DEFAULT_NAMESPACE = "http://wso2.org/projects/carbon/open-banking.xml";
    /**
     * The XML and properties file names differ only by extension, so each must match the file
     * actually present under exactly this name.
     */
    public static final String OPEN_BANKING_CONFIG = "open-banking.xml";
    public static final String OPEN_BANKING_PROPERTIES = "open-banking.properties";

    // Open Banking Scope Families
    public static final String TRANSACTIONS = "Transactions";
    /**
     * These scope family labels are capitalised, unlike the lower-case scope names further down
     * such as VIEW_TRANSACTIONS, and Java string equality is case-sensitive, so the two sets
     * cannot stand in for each other.
     */
    public static final String ACCOUNTS = "Accounts";
    // access token property for finance API's
    public static final String FINANCE = "finance";

    // open banking.xml Configuration Elements
    public static final String EVENT_LISTENER_TYPE = "type";
    /**
     * The event listener names are bare element and attribute names rather than dotted paths;
     * EVENT_LISTENER_NAME and EVENT_LISTENER_PROPERTY_NAME both hold "name", so either constant
     * reads the same attribute.
     */
    public static final String EVENT_LISTENER_NAME = "name";
    public static final String EVENT_LISTENER_ORDER = "orderId";
    public static final String EVENT_LISTENER_ENABLE = "enable";
    /**
     * The container and the repeated child element differ only by the trailing "s", so a swap
     * between them still looks plausible in code while naming the other element.
     */
    public static final String EVENT_LISTENERS = "EventListeners";
    public static final String EVENT_LISTENER = "EventListener";
    public static final String EVENT_LISTENER_PROPERTY = "Property";
    public static final String EVENT_LISTENER_PROPERTY_NAME = "name";

    public static final String CONSENT_MGT = "ConsentMgt";
    /**
     * The flag key is the section name plus ".IsEnabled", so IS_ENABLED equals CONSENT_MGT +
     * ".IsEnabled"; nothing derives one from the other, so renaming the section means editing both
     * strings.
     */
    public static final String IS_ENABLED = "ConsentMgt.IsEnabled";
    public static final String DEPLOYED_SPECIFICATION = "DeployedSpecification";

    public static final String HOST = "Host";
    public static final String PORT = "Port";

    public static final String ACCOUNTS_API_PATH = "AccountConsentsApiPath";
    public static final String PAYMENTD_API_PATH = "PaymentConsentsApiPath";

    public static final String OB_SCOPE_PREFIX = "OB_";
    public static final String TIMESTAMP_SCOPE_PREFIX = "TIME_";

    public static final String TRA = "TRA";
    /**
     * Same pattern as the consent flag: TRA + ".IsEnabled" gives "TRA.IsEnabled", while the ACR
     * flag below carries no section prefix at all.
     */
    public static final String IS_TRA_ENABLED = "TRA.IsEnabled";
    public static final String IS_ACR_ENABLED = "ACREnabled";

    public static final String FraudDetection = "FraudDetection";
    /**
     * Again the section name plus ".IsEnabled"; the field on the line above holds the bare section
     * name "FraudDetection".
     */
    public static final String IS_FRAUD_DETECTION_ENABLED = "FraudDetection.IsEnabled";

    public static final String BERLIN_SPEC_NAME = "Berlin";
    /**
     * Every Berlin key starts with "Berlin.", the value of BERLIN_SPEC_NAME, so a change to the
     * spec name needs every key here updated by hand to keep them consistent.
     */
    public static final String PARAMETER = "Berlin.ConditionalParameters.Parameter";
    public static final String WITH_BALANCE_SUPPORT = "Berlin.withBalanceSupport";
    public static final String IS_IBAN_BASED_ACCOUNT_RETRIEVAL_ENABLED = "Berlin.EnableIBANBasedAccountRetrievalValidation";
    public static final String PRIORITIZE_TPP_PREFERENCE = "Berlin.SCA.PrioritizeTPPPreference";
    public static final String SELECTED_SCA_APPROACH = "Berlin.SCA.SelectedSCAApproach";

    /**
     * These four step keys and the metadata endpoint share the "Berlin.SCA." prefix with the
     * approach settings above, so they sit in the same configuration subsection.
     */
    public static final String UPDATE_PSU_IDENTIFICATION = "Berlin.SCA.UpdatePSUIdentification";
    public static final String UPDATE_PSU_AUTHENTICATION = "Berlin.SCA.UpdatePSUAuthentication";
    public static final String SELECT_AUTHENTICATION_METHOD = "Berlin.SCA.SelectAuthenticationMethod";
    public static final String AUTHORIZE_TRANSACTION = "Berlin.SCA.AuthorizeTransaction";
    public static final String OAUTH_METADATA_ENDPOINT = "Berlin.SCA.OAuthMetadataEndpoint";
    /**
     * Berlin and STET each define their own duplicate-check interval under their own prefix, and
     * the key text itself names minutes as the unit.
     */
    public static final String TIME_INTERVAL_FOR_DUPLICATE_CHECK = "Berlin.DuplicateCheck.TimeIntervalInMinutes";

    public static final String UK_SPEC_NAME = "UK";
    /**
     * UK keys start with "UK.", the value of UK_SPEC_NAME; version fragments such as UK110, UK200
     * and UK300 are literal parts of the key and must match the configuration text exactly.
     */
    public static final String X_FAPI_FINANCIAL_ID = "UK.XFAPIFinancialId";
    public static final String CUSTOMER_CARE_OFFICER_ROLE = "UK.CustomerCareOfficerRole";
    public static final String UK300_FUNDS_CONFIRMATION_API_URL = "UK.UK300FundsConfirmationAPIURL";
    public static final String UK300_ACCOUNT_API_URL = "UK.UK300AccountAPIURL";
    public static final String UK200_ACCOUNT_API_URL = "UK.UK200AccountAPIURL";
    public static final String UK110_PAYMENT_API_URL = "UK.UK110PaymentAPIURL";
    public static final String UK_USE_CONSENT_ID_IN_PATH = "UK.UseConsentIdInPath";
    public static final String UK300_PAYMENT_API_URL = "UK.UK300PaymentAPIURL";
    /**
     * The three cache keys share "UK.Cache."; the expiry and timeout values are stored in
     * configuration, not here, so these strings fix only where they are looked up.
     */
    public static final String UK_CACHE_ENABLE_CONSENT_VALIDATION_CACHE = "UK.Cache.EnableConsentValidationCache";
    public static final String UK_CACHE_CONSENT_VALIDATION_CACHE_EXPIRY = "UK.Cache.ConsentValidationCacheExpiry";
    public static final String UK_CACHE_DEFAULT_CACHE_TIMEOUT = "UK.Cache.DefaultCacheTimeout";


    /**
     * Payment restriction keys share "UK.PaymentRestrictions."; the future-date key names days as
     * its unit.
     */
    public static final String UK_MAX_INSTRUCTED_AMOUNT = "UK.PaymentRestrictions.MaximumInstructedAmount";
    public static final String UK_PERMITTED_FREQUENCY_PATTERN = "UK.PaymentRestrictions.PermittedFrequencyPattern";
    public static final String UK_MAX_FUTURE_DATE = "UK.PaymentRestrictions.MaximumFuturePaymentDays";

    /**
     * Dynamic client registration keys share "UK.DCR."; the endpoint URLs are grouped one level
     * deeper under "UK.DCR.EndPointURL.".
     */
    public static final String UK_DCR_AUTHMETHODS = "UK.DCR.TokenAuthentication.Method";
    public static final String UK_CONNECTION_TIMEOUT = "UK.DCR.ConnectionTimeout";
    public static final String UK_READ_TIMEOUT = "UK.DCR.ReadTimeout";
    public static final String UK_DCR_SP_URL = "UK.DCR.EndPointURL.ServiceProviderCreation";
    public static final String UK_DCR_TOKEN_URL = "UK.DCR.EndPointURL.Token";
    public static final String UK_DCR_APPLICATION_URL = "UK.DCR.EndPointURL.Application";
    public static final String UK_DCR_KEYGEN_URL = "UK.DCR.EndPointURL.KeyGeneration";
    public static final String UK_DCR_API_SEARCH_URL = "UK.DCR.EndPointURL.ApiSearch";
    public static final String UK_DCR_API_SUBSCRIBE_URL = "UK.DCR.EndPointURL.ApiSubscribe";
    public static final String UK_DCR_VALIDATE_REDIRECT_URI = "UK.DCR.EnableURIValidation";
    public static final String UK_DCR_VALIDATE_URI_HOSTNAME = "UK.DCR.EnableHostNameValidation";
    /**
     * The two subscription keys differ only in the PISP or AISP segment before ".APIContext".
     */
    public static final String UK_DCR_PISP_API_SUBSCRIBE = "UK.DCR.APISubscriptions.PISP.APIContext";
    public static final String UK_DCR_AISP_API_SUBSCRIBE = "UK.DCR.APISubscriptions.AISP.APIContext";
    public static final String UK_DCR_USE_SOFTWARE_ID_AS_NAME = "UK.DCR.UseSoftwareIdAsApplicationName";
    public static final String UK_CERTIFICATE_CACHE_EXPIRY = "UK.CertificateValidationCacheExpiry";
    public static final String UK110_SUPPORTED_SPECS_TO_REQUEST = "UK.UK110SupportedSpecsToRequest";
    public static final String UK200_SUPPORTED_SPECS_TO_REQUEST = "UK.UK200SupportedSpecsToRequest";
    public static final String UK300_SUPPORTED_SPECS_TO_REQUEST = "UK.UK300SupportedSpecsToRequest";

    public static final String UK_RESTRICTED_PERMISSIONS = "UK.RestrictedPermissions";
    public static final String UK_DATA_PERMISSION = "UK.DataPermission";
    public static final String UK_CUT_OFF_DATE_TIME_IS_ENABLED = "UK.PaymentRestrictions.CutOffDateTime.Enabled";
    /**
     * Although split with + over two lines, this is still a compile-time constant whose value is
     * "UK.PaymentRestrictions.CutOffDateTime.CutOffDateTimePolicy"; the split only shortens the
     * source line.
     */
    public static final String UK_CUT_OFF_DATE_TIME_POLICY = "UK.PaymentRestrictions.CutOffDateTime" +
            ".CutOffDateTimePolicy";
    public static final String UK_DAILY_CUT_OFF_TIME = "UK.PaymentRestrictions.CutOffDateTime.DailyCutOffTime";
    /**
     * The concatenation resolves to "UK.PaymentRestrictions.CutOffDateTime.ExpectedExecutionTime",
     * so it still sits under the same cut-off section as the enable flag above.
     */
    public static final String UK_EXPECTED_EXECUTION_TIME_IF_TIME_ELAPSED = "UK.PaymentRestrictions" +
            ".CutOffDateTime.ExpectedExecutionTime";
    /**
     * This resolves to "UK.PaymentRestrictions.CutOffDateTime.ExpectedSettlementTime", alongside
     * the execution time key.
     */
    public static final String UK_EXPECTED_SETTLEMENT_TIME_IF_TIME_ELAPSED = "UK.PaymentRestrictions" +
            ".CutOffDateTime.ExpectedSettlementTime";

    public static final String UK_REAUTH_ENABLE_ACCOUNT_UPDATE = "UK.ConsentReAuthentication.EnableAccountUpdateByPSU";
    public static final String UK_DOMESTIC_STANDING_ORDER_AMOUNT_ = "UK.PaymentRestrictions.AllowedAmountPattern";
    public static final String UK_DOMESTIC_STANDING_ORDER_CURRENCY = "UK.PaymentRestriction.AllowedCurrencyPattern";

    public static final String UK_VALIDATE_DEBTOR_ACCOUNT = "UK.ValidateDebtorAccount";
    public static final String ALLOWED_INBOUND_SIGNATURE_ALGORITHMS = "UK.AllowedInboundSignatureAlgorithms.Algorithm";
    /**
     * A lower-case hyphenated value rather than a dotted key, unlike the configuration paths
     * around it.
     */
    public static final String FILE_PAYMENT_CONSENTS = "file-payment-consents";
    //Stream Processor Analytics configurations
    public static final String SP_PUBLISHER_ACCOUNTS_URL = "Analytics.StreamProcessor.Publisher.AccountsURL";
    /**
     * The four publisher URL keys share "Analytics.StreamProcessor.Publisher." and differ only in
     * the last segment.
     */
    public static final String SP_PUBLISHER_TRANSACTIONS_URL = "Analytics.StreamProcessor.Publisher.TransactionsURL";
    public static final String SP_PUBLISHER_INITIATIONS_URL = "Analytics.StreamProcessor.Publisher.InitiationsURL";
    public static final String SP_PUBLISHER_SUBMISSIONS_URL = "Analytics.StreamProcessor.Publisher.SubmissionsURL";
    /**
     * These constants hold only key names; any credential values come from configuration, not from
     * this class.
     */
    public static final String SP_USERNAME = "Analytics.StreamProcessor.Username";
    public static final String SP_PASSWORD = "Analytics.StreamProcessor.Password";


    /**
     * These two keys have no section prefix, so they are looked up at the top level of the
     * configuration.
     */
    public static final String PAYABLE_ACCOUNTS_RETRIVED_ENDPOINT = "PayableAccountsRetriveEndpoint";
    public static final String SHARABLE_ACCOUNTS_RETRIVED_ENDPOINT = "SharableAccountsRetriveEndpoint";


    /**
     * "SCA.IdpName" is a top-level SCA section, separate from the "Berlin.SCA." and "STET.SCA."
     * groups.
     */
    public static final String IDP_NAME = "SCA.IdpName";

    //Scope Names
    public static final String VIEW_ACCOUNTS = "accounts";
    /**
     * Lower-case scope names, distinct from the capitalised scope family labels near the top.
     */
    public static final String VIEW_BALANCES = "balances";
    public static final String VIEW_TRANSACTIONS = "transactions";
    public static final String TRUSTED_BENEFICIARIES = "trusted-beneficiaries";

    public static final String AVAILABLE_ACCOUNTS = "AvailableAccounts";
    public static final String AVAILABLE_ACCOUNTS_WITH_BALANCES = "AvailableAccountsWithBalances";
    public static final String ALL_PSD2 = "AllPsd2";

    public static final String IBAN = "iban";
    /**
     * STET keys start with "STET.", the value of STET_SPEC_NAME, and mirror the Berlin layout for
     * the duplicate check and the SCA approach.
     */
    public static final String STET_SPEC_NAME = "STET";
    public static final String MAX_NUMBER_OF_TRANSACTIONS = "MaxNumberOfTransactions";
    public static final String TIME_INTERVAL_FOR_DUPLICATE_CHECK_STET = "STET.DuplicateCheck.TimeIntervalInMinutes";
    public static final String ACCOUNT_REFERENCE_TYPE = "STET.AccountReferenceType";
    public static final String SELECTED_SCA_APPROACH_STET = "STET.SCA.SelectedSCAApproach";
    public static final String AUTHORIZATION_URL = "STET.SCA.AuthorizationEndpoint";
    /**
     * The key text names days as the unit, and it has its own top-level "MultiAuthorization."
     * section.
     */
    public static final String MULTIPLE_AUTHORIZATION_EXPIRY = "MultiAuthorization.DaysToExpireRequest";

    /**
     * Plain camel-case identifiers with no section prefix, so none of them is a path into any
     * configuration section named here.
     */
    public static final String IS_VALID_PAYLOAD = "isValidPayload";
    public static final String ERROR_CODE = "errorCode";
    public static final String ERROR_MSG = "errorMsg";
    public static final String ERROR_PATH = "errorPath";

    // Open Banking Identity Retriever properties
    public static final String OB_IDN_RETRIEVER_SIG_ALIAS="OBIdentityRetriever.Server.SigningCertificateAlias";
    /**
     * Production and sandbox variants are separate keys for both the certificate alias and the
     * kid, so each environment is configured on its own.
     */
    public static final String OB_IDN_RETRIEVER_SANDBOX_SIG_ALIAS="OBIdentityRetriever.Server.SandboxSigningCertificateAlias";
    public static final String OB_IDN_RETRIEVER_SIG_KID="OBIdentityRetriever.Server.SigningCertificateKid";
    public static final String OB_IDN_RETRIEVER_SANDBOX_KID="OBIdentityRetriever.Server.SandboxCertificateKid";
    /**
     * The "JWKS-Retriever" segment contains a hyphen that must appear exactly in the configuration
     * for the size and timeout keys to match.
     */
    public static final String OB_IDN_RETRIEVER_JWKS_SIZE="OBIdentityRetriever.JWKS-Retriever.SizeLimit";
    public static final String OB_IDN_RETRIEVER_JWKS_CONNECTION_TIMEOUT="OBIdentityRetriever.JWKS-Retriever.ConnectionTimeout";
    public static final String OB_IDN_RETRIEVER_JWKS_READ_TIMEOUT="OBIdentityRetriever.JWKS-Retriever.ReadTimeout";
    /**
     * By their names both cache expiries are in minutes, one counted from modification and one
     * from access.
     */
    public static final String OB_IDN_RETRIEVER_CACHED_MODIFIED_EXPIRY = "OBIdentityRetriever.Cache.ModifiedExpiryMinutes";
    public static final String OB_IDN_RETRIEVER_CACHED_ACCESSED_EXPIRY = "OBIdentityRetriever.Cache.AccessedExpiryMinutes";

    //Open Banking message signing properties
    public static final String OB_IDN_MS_ENABLED="UK.SigningConfiguration.Enable";
    /**
     * Despite the OB_IDN_MS field names, these values all sit under "UK.SigningConfiguration.", so
     * the Java name does not show the UK prefix of the key.
     */
    public static final String OB_IDN_MS_SELECTED_TAN="UK.SigningConfiguration.OBIE.TrustedAnchors.Signing";
    public static final String OB_IDN_MS_VALID_TAN_LIST="UK.SigningConfiguration.OBIE.TrustedAnchors.Validation";
    public static final String OB_IDN_MS_ORG_ID="UK.SigningConfiguration.OBIE.OrganizationId";
    public static final String OB_IDN_MS_ALG="UK.SigningConfiguration.Algorithm";
    public static final String OB_IDN_MS_APIS="UK.SigningConfiguration.MandatedAPIs.APIContext";
    /**
     * The mandated and response-signature API lists each end in ".APIContext", the same last
     * segment as the DCR subscription keys.
     */
    public static final String OB_IDN_MS_RESP_SIG_REQ_APIS="UK.SigningConfiguration.ResponseSignatureRequiredAPIs.APIContext";

    /**
     * A top-level "MTLS." key, separate from the certificate management group below.
     */
    public static final String MTLS_AUTH_HEADER = "MTLS.ClientAuthenticationHeader";

    //Profiling Configs
    public static final String IS_MI_ENABLED = "BIServer.MIReporting.Enabled";
    /**
     * The reporting keys share "BIServer.MIReporting."; this enable flag ends in ".Enabled", not
     * the ".IsEnabled" used by the ConsentMgt, TRA and FraudDetection flags.
     */
    public static final String MIREPORT_STREAM_PROCESSOR_SERVER_URL = "BIServer.MIReporting.ServerURL";
    public static final String MIREPORT_STREAM_PROCESSOR_USERNAME = "BIServer.MIReporting.Username";
    public static final String MIREPORT_STREAM_PROCESSOR_PASSWORD = "BIServer.MIReporting.Password";

    //Certificate Management
    public static final String CLIENT_CERTIFICATE_AS_HEADER_ENABLED = "CertificateManagement.ClientTransportCertAsHeaderEnabled";
    /**
     * Every certificate management key starts with "CertificateManagement."; the proxy settings go
     * one level deeper under "CertificateRevocationProxy.".
     */
    public static final String TRANSPORT_CERT_ISSUER_VALIDATION_ENABLED = "CertificateManagement.TransportCertIssuerValidationEnabled";
    public static final String TRANSPORT_CERTIFICATE_HEADER = "CertificateManagement.TransportCertificateHeader";
    public static final String CLIENT_CERTIFICATE_CACHE_EXPIRY = "CertificateManagement.ClientCertificateCacheExpiry";
    public static final String CERTIFICATE_REVOCATION_VALIDATION_ENABLED = "CertificateManagement.CertificateRevocationValidationEnabled";
    public static final String CERTIFICATE_REVOCATION_PROXY_ENABLED = "CertificateManagement.CertificateRevocationProxy.Enabled";
    public static final String CERTIFICATE_REVOCATION_PROXY_HOST = "CertificateManagement.CertificateRevocationProxy.ProxyHost";
    public static final String CERTIFICATE_REVOCATION_PROXY_PORT = "CertificateManagement.CertificateRevocationProxy.ProxyPort";
    public static final String CERTIFICATE_REVOCATION_VALIDATION_RETRY_COUNT = "CertificateManagement.CertificateRevocationValidationRetryCount";
    /**
     * The excluded issuers key ends in ".IssuerDN" under "RevocationValidationExcludedIssuers.".
     */
    public static final String CERTIFICATE_REVOCATION_VALIDATION_EXCLUDED_ISSUERS = "CertificateManagement.RevocationValidationExcludedIssuers.IssuerDN";
    /**
     * Like the client transport cert parser key below, this key ends in "ImplClass".
     */
    public static final String REVOCATION_VALIDATION_MANAGER_IMPL_CLASS = "CertificateManagement.RevocationValidationManagerImplClass";
    public static final String TRUSTSTORE_DYNAMIC_LOADING_INTERVAL = "CertificateManagement.TrustStoreDynamicLoadingInterval";
    public static final String CLIENT_TRANSPORT_CERT_PARSER_IMPL_CLASS = "CertificateManagement.ClientTransportCertParserImplClass";



    // Constants for the organization_id claim
    public static final String ORGANIZATION_ID = "organization_id";
    /**
     * The claim name uses snake case, while the display name is a phrase with a space in it.
     */
    public static final String ORGANIZATION_ID_DISPLAY_NAME = "Organizational ID";

    /**
     * The leading and trailing underscores are part of the value, so any code building on this
     * name gets them too.
     */
    public final static String ERROR_DATA_PUBLISHING_SEQUENCE = "_api_invocation_fail_data_publisher_";


}
