/*
 * Holds the shared string keys, display labels and values used by the consent steps. It also
 * builds a read-only table that maps Australian data scopes to headings and item lists. Several
 * constants repeat the same value: AUTHORIZED, APPROVAL_STATE_AUTHORIZED and AUTHORISED are all
 * "Authorised", and EXPIRATION_DATE_TIME matches FUNDS_CONF_EXPIRATION_DATE_TIME. AU_DATA_CLUSTER
 * is filled once, in the static initialiser, when the class loads.
 */
package com.miverex.finance.open.banking.consent.authorize.steps.impl.util;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Consent constants are defined here.
 */
public class ConsentConstants {
    /**
     * Consent type values; the retrieval step compares the consent type with PAYMENTS, CONSENT_MGT
     * and DEFAULT_CONSENT using equals, so case matters.
     */
    public static final String ACCOUNTS = "accounts";
    public static final String PAYMENTS = "payments";
    public static final String APPLICATION = "application";
    public static final String APPLICATION_BEHALF_OF = "applicatioOnBehalfOf";
    public static final String FUNDS_CONFIRMATIONS = "fundsconfirmations";
    public static final String CONSENT_MGT = "consentmgt";
    public static final String DEFAULT_CONSENT = "default";

    /**
     * Keys for reading consent data; IS_ERROR has the same value as the retrieval step's
     * AUTH_ERROR_KEY.
     */
    public static final String USER_ID = "user_id";
    public static final String REGION = "region";
    public static final String TYPE = "type";
    public static final String CLIENT_ID = "client_id";
    public static final String CONSENT_ID = "consent_id";
    public static final String IS_ERROR = "isError";

    /**
     * Human-readable labels for payment data; the spaces and capitals are part of the value.
     */
    public static final String INSTRUCTED_AMOUNT = "Instructed Amount";
    public static final String INSTRUCTED_CURRENCY = "Instructed Currency";
    public static final String PAYMENT_INITIATION_DATA = "paymentInitiationData";
    public static final String FREQUENCY = "Frequency";
    public static final String OPENID_SCOPES = "openid_scopes";
    public static final String RECEIVED = "Received";
    public static final String DEBTOR_ACCOUNT_IBAN = "Debtor iban";
    public static final String CREDITOR_NAME = "Creditor Name";
    public static final String CREDITOR_ACCOUNT_IBAN = "Creditor iban";
    public static final String REMITTANCE_INFORMATION_UNSTRUCTURED = "Remittance Information Unstructured";
    public static final String START_DATE = "Start Date";
    public static final String EXECUTION_RULE = "Execution Rule";
    public static final String DAY_OF_EXECUTION = "Day of Execution";
    public static final String CLAIMS = "claims";
    public static final String OPENBANKING_INTENT_ID = "openbanking_intent_id";
    public static final String VALUE = "value";
    /**
     * Status strings compared against consent status; AWAITING_AUTHORISATION and
     * ACCEPTED_TECHNICAL_VALIDATION are written without spaces, unlike the labels above.
     */
    public static final String ACCEPTED_TECHNICAL_VALIDATION = "AcceptedTechnicalValidation";
    public static final String PERMISSIONS = "Permissions";
    public static final String AWAITING_AUTHORISATION = "AwaitingAuthorisation";

    public static final String AUTHORIZED = "Authorised";
    public static final String EXPIRATION_DATE_TIME = "Expiration Date Time";
    public static final String TRANSACTION_FROM_DATE_TIME = "Transaction From Date Time";
    public static final String TRANSACTION_TO_DATE_TIME = "Transaction To Date Time";
    public static final String DATES = "dates";
    /**
     * Matches the three dot-separated parts (header, payload, signature) of a compact-serialised
     * JWS.
     */
    public static final int NUMBER_OF_PARTS_IN_JWS = 3;

    public static final String INSTRUCTION_IDENTIFICATION = "Instruction Identification";
    public static final String END_TO_END_IDENTIFICATION = "End to End Identification";
    public static final String REQUESTED_EXECUTION_DATE_TIME = "Requested Execution Date Time";
    public static final String FIRST_PAYMENT_DATE_TIME = "First Payment Date Time";
    public static final String CURRENCY_OF_TRANSFER = "Currency of Transfer";
    public static final String FILE_TYPE = "File Type";
    public static final String FILE_HASH = "File Hash";
    public static final String PAYMENT_TYPE = "Payment Type";

    public static final String MULTI_AUTH_TYPE = "MultiAuthType";
    public static final String MULTI_AUTH_EXPIRY = "MultiAuthExpiry";
    /**
     * "Any" is the multi-authorisation type value defined here for when none is set.
     */
    public static final String DEFAULT_MULTIPLE_AUTHORIZATION_TYPE = "Any";

    public static final String EXPOSED_DATA = "exposedData";
    public static final String IDENTIFICATION = "Identification";
    /**
     * Same text as EXPIRATION_DATE_TIME, so both put the same label on a map and cannot be told
     * apart by key.
     */
    public static final String FUNDS_CONF_EXPIRATION_DATE_TIME = "Expiration Date Time";
    public static final String SCHEME_NAME = "Scheme Name";
    public static final String ACCOUNT_NAME = "Account Name";

    public static final String OPEN_ENDED_AUTHORIZATION = "Open Ended Authorization Requested";
    public static final String SPEC_VERSION = "spec_version";

    /**
     * Flag keys for a reauthorisation flow, including whether the selected account may be updated.
     */
    public static final String IS_REAUTHORIZATION = "isReauthorization";
    public static final String IS_REAUTH_ACCOUNT_UPDATE_ENABLED = "isReauthAccountUpdateEnabled";
    public static final String REAUTH_SELECTED_ACCOUNT = "reauthSelectedAccount";

    /**
     * Labels for domestic and bulk payment details; DEBTOR_ACCOUNT is a snake_case key rather than
     * a display label.
     */
    public static final String DEBTOR_ACCOUNT = "debtor_account";
    public static final String CREDITOR_ACCOUNT_ID = "Creditor Account ID";
    public static final String CREDITOR_ACCOUNT_NAME = "Creditor Account Name";
    public static final String CREDITOR_ACCOUNT_SCHEME_NAME = "Creditor Account Scheme Name";
    public static final String REFERENCE = "Reference";
    public static final String NO_OF_PAYEES = "No. Of Payees";
    public static final String AMOUNT = "Amount";
    public static final String PAYMENT_METHOD = "Payment Method";
    public static final String IDENTITY_APPLICATION_MANAGEMENT_SERVICE = "IdentityApplicationManagementService";

    public static final String ACCOUNT_ID = "account_id";
    public static final String PENDING = "Pending";
    public static final String REQUESTED_EXECUTION_DATE = "Requested day of Execution";

    public static final String SHARING_DURATION = "sharing_duration";

    /**
     * Approval states; the authorised state has the same text as AUTHORIZED and AUTHORISED.
     */
    public static final String APPROVAL_STATE_REJECTED = "Rejected";
    public static final String APPROVAL_STATE_AUTHORIZED = "Authorised";

    public static final String APPROVE = "approve";
    public static final String ADD_USER_CONSENT = "shouldAddUserConsent";

    /**
     * Keys for account lists and related fields.
     */
    public static final String ACCOUNT_SET = "accountSet";
    public static final String VERSION = "version";
    public static final String TPP_ID = "tppId";
    public static final String TRANSACTIONS_LIST = "transactionsList";

    public static final String BALANCES_LIST = "balancesList";
    public static final String PERMISSION = "permission";
    public static final String ALL_ACCOUNTS_LIST = "allAccountsList";
    public static final String ACCOUNTS_LIST = "accountsList";

    /**
     * Short service identifiers; PERIODIC_PAYMENTS and BULK_PAYMENTS contain spaces, so they must
     * be matched exactly.
     */
    public static final String AIS = "ais";
    public static final String PIS = "pis";
    public static final String PERIODIC_PAYMENTS = "periodic payment";
    public static final String BULK_PAYMENTS = "bulk payments";
    public static final String PAYMENT = "payment";


    /**
     * Prefixes that ApplicationDataUtil looks for in service-provider property names; a property
     * matches when its name starts with the prefix.
     */
    public static final String APP_NAME_PREFIX = "software_client_name";
    public static final String APP_ORG_NAME_PREFIX = "org_name";
    public static final String APP_ON_BEHALF_OF_PREFIX = "software_on_behalf_of_org";
    /**
     * Output keys for ApplicationDataUtil; only APP_NAME differs from its prefix, while org name
     * and on-behalf-of reuse the prefix text as the key.
     */
    public static final String APP_NAME = "app_name";
    public static final String APP_ORG_NAME = "org_name";
    public static final String APP_ON_BEHALF_OF = "software_on_behalf_of_org";


    /**
     * Keys for each entry in the data-requested list; each entry has a title and its data.
     */
    public static final String DATA_REQUESTED = "data_requested";
    public static final String DATA_REQUESTED_TITLE = "title";
    public static final String DATA_REQUESTED_DATA = "data";
    public static final String AU_SPEC_VERSION = "AUV100";
    public static final String AU_CONSENT_TYPE = "CDR_ACCOUNTS";
    /**
     * Metadata key name for the common auth id.
     */
    public static final String METADATA_KEY = "commonAuthId";
    public static final String SCOPES = "scopes";
    public static final String AUTHORISED = "Authorised";
    /**
     * Maps each scope string to an ordered map from heading to the items shown under it.
     */
    public static final Map<String, Map<String, List<String>>> AU_DATA_CLUSTER;

    static {
        // The outer map is a HashMap, so the order in which scopes are iterated is not defined,
        // while each scope's headings keep insertion order through LinkedHashMap.
        Map<String, Map<String, List<String>>> dataCluster = new HashMap<>();
        Map<String, List<String>> permissionLanguage = new LinkedHashMap<>();
        permissionLanguage.put("Name and occupation", Arrays.asList("Name", "Occupation"));
        permissionLanguage.put("Organisation profile", Arrays.asList("Agent name and role",
                "Organisation name", "Organisation numbers (ABN or ACN)", "Charity status",
                "Establishment date", "Industry", "Organisation type", "Country of registration"));
        // For example, "common:customer.basic:read" gives two headings, "Name and occupation" with
        // 2 items and "Organisation profile" with 8.
        dataCluster.put("common:customer.basic:read", permissionLanguage);

        // A new LinkedHashMap is made for each scope; reusing the old one would merge headings
        // across scopes, because each scope stores a reference to its map.
        permissionLanguage = new LinkedHashMap<>();
        permissionLanguage.put("Contact details", Arrays.asList("Phone", "Email address",
                "Mail address", "Residential address"));
        permissionLanguage.put("Organisation contact details", Arrays.asList("Organisation address",
                "Mail address", "Phone number"));
        dataCluster.put("common:customer.detail:read", permissionLanguage);

        permissionLanguage = new LinkedHashMap<>();
        permissionLanguage.put("Account name and type", Arrays.asList("Name of account", "Type of account"));
        dataCluster.put("bank:accounts.basic:read", permissionLanguage);

        permissionLanguage = new LinkedHashMap<>();
        permissionLanguage.put("Account numbers, balances and features", Arrays.asList("Account number",
                "Account balance", "Interest rates", "Fees", "Discounts", "Account terms"));
        dataCluster.put("bank:accounts.detail:read", permissionLanguage);

        permissionLanguage = new LinkedHashMap<>();
        // The item text is kept verbatim, including the trailing asterisks and the curly
        // apostrophe.
        permissionLanguage.put("Transaction details", Arrays.asList("Incoming and outgoing transactions",
                "Amounts", "Dates", "Description of transactions",
                "Who you’ve sent money to and received money from (e.g. names, BSB’s, and account numbers)**"));
        dataCluster.put("bank:transactions:read", permissionLanguage);

        permissionLanguage = new LinkedHashMap<>();
        permissionLanguage.put("Direct debits and scheduled payments", Arrays.asList("Direct debits",
                "Scheduled payments"));
        dataCluster.put("bank:regular_payments:read", permissionLanguage);

        permissionLanguage = new LinkedHashMap<>();
        permissionLanguage.put("Saved payees", Arrays.asList("Names and account details of people and " +
                "organisations whose details you’ve saved (e.g. BSB and Account Number, BPay CRN and " +
                "Biller code or NPP PayID)**"));
        dataCluster.put("bank:payees:read", permissionLanguage);

        // Only an unmodifiable view of the outer map is published; the local dataCluster goes out
        // of scope, so no other reference can add or remove scopes.
        AU_DATA_CLUSTER = Collections.unmodifiableMap(dataCluster);
    }
}
