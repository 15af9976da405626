/*
 * Builds the account data set for the AU authorisation step by parsing the request object JWT,
 * turning its sharing_duration claim into an expiry time and storing a new account consent through
 * the OSGi AccountsConsentMgtService. getAccountDataSet drives the flow:
 * validateRequestObjectAndExtractDataRequired fills a shared map, getAccountConsent and
 * getPermissionList build the request from the map and the scope string, and createConsent stores
 * it. Every outcome is reported through the map's "isError" entry, which holds "false" on success
 * or an error message. Payment and funds-confirmation data sets are empty maps.
 */
package com.miverex.finance.open.banking.consent.authorize.steps.impl.handler.retreival;

import com.nimbusds.jwt.JWTClaimsSet;
import com.nimbusds.jwt.SignedJWT;
import com.miverex.finance.open.banking.common.exception.ConsentMgtException;
import com.miverex.finance.open.banking.consent.authorize.steps.model.ConsentData;
import com.miverex.finance.open.banking.uk.consent.mgt.model.AccountConsentRequest;
import com.miverex.finance.open.banking.uk.consent.mgt.model.AccountData;
import com.miverex.finance.open.banking.uk.consent.mgt.model.AccountRisk;
import com.miverex.finance.open.banking.uk.consent.mgt.model.AccountSetupResponse;
import com.miverex.finance.open.banking.uk.consent.mgt.service.AccountsConsentMgtService;
import com.miverex.finance.open.banking.uk.consent.mgt.util.PermissionsEnum;

import java.text.ParseException;
import java.time.OffsetDateTime;
import java.time.ZoneOffset;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import net.minidev.json.JSONObject;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.wso2.carbon.context.PrivilegedCarbonContext;

/**
 * Handles consent retrieval step for AU specific data.
 */
public class AUConsentRetrieveHandler extends ConsentRetrieveHandler {

    private static final Log logger = LogFactory.getLog(AUConsentRetrieveHandler.class);
    /**
     * One year in seconds, 365 × 86,400 = 31,536,000, used as the cap on sharing_duration.
     */
    private static final int SECONDS_IN_YEAR = (int) TimeUnit.SECONDS.convert(365, TimeUnit.DAYS);

    @Override
    public Map<String, Object> getAccountDataSet(ConsentData consentData) {

        //getting OSGi service for AccountsConsentMgtService
        AccountsConsentMgtService accountsConsentMgtService = (AccountsConsentMgtService) PrivilegedCarbonContext
                .getThreadLocalCarbonContext().getOSGiService(AccountsConsentMgtService.class, null);

        String requestObject = consentData.getRequestObject();

        Map<String, Object> accountDataSet = new HashMap<>();
        // Callers and later steps read "isError" as "false" unless a message replaces it, so it is
        // set before any early return.
        accountDataSet.put("isError", "false");
        if (requestObject == null) {
            logger.error("Request object missing");
            accountDataSet.put("isError", "Request object missing");
            return accountDataSet;
        }

        // The helper writes "client_id", "sharing_duration" or an "isError" message into
        // accountDataSet directly; its return value is the same map and is ignored here.
        validateRequestObjectAndExtractDataRequired(requestObject, accountDataSet);
        // "isError" holds "false" or an error message
        if (!"false".equals(accountDataSet.get("isError").toString())) {
            return accountDataSet;
        }

        // On success "sharing_duration" is always present, holding either an ISO-8601 UTC expiry
        // time or "0".
        AccountConsentRequest accountConsentRequest = getAccountConsent(consentData,
                accountDataSet.get("sharing_duration").toString());

        try {
            // The consent is stored under the client id taken from consentData, not the client_id
            // claim copied into the map.
            AccountSetupResponse accountSetupResponse = createConsent(accountConsentRequest,
                    consentData.getClientId(), accountsConsentMgtService);

            //Set the REQUESTID which returned from accountResponseData to Map
            accountDataSet.put("consent_id", accountSetupResponse.getAccountResponseData().getAccountRequestId());
        } catch (ConsentMgtException e) {
            logger.error("Exception occurred while storing the consent", e);
            accountDataSet.put("isError", "Error occurred while creating consent");
            return accountDataSet;
        }

        return accountDataSet;
    }

    @Override
    public Map<String, Object> getPaymentDataSet(ConsentData consentData) {
        return new HashMap<>();
    }

    @Override
    public Map<String, Object> getFundsConfirmationDataSet(ConsentData consentData) {
        return new HashMap<>();
    }

    private Map<String, Object> validateRequestObjectAndExtractDataRequired(String requestObject,
                                                                            Map<String, Object> dataSet) {

        try {
            //parse the request object and get the jwt claim set
            SignedJWT signedJWT = SignedJWT.parse(requestObject);
            JWTClaimsSet claimsSet = signedJWT.getJWTClaimsSet();

            //get the client id
            String clientID = claimsSet.getStringClaim("client_id");

            if (clientID == null) {
                logger.error("client_id not found in request object");
                dataSet.put("isError", "client_id not found in request object");
                return dataSet;
            } else {
                dataSet.put("client_id", clientID);
            }

            long sharingDuration = 0L;

            // The duration is read from inside the "claims" JSON object, not from a top-level
            // claim.
            JSONObject claims = claimsSet.getJSONObjectClaim("claims");
            if (claims != null && claims.containsKey("sharing_duration")) {
                // A non-numeric value throws NumberFormatException, which is caught below and
                // reported as an error.
                sharingDuration = Long.parseLong(claims.get("sharing_duration").toString());
                dataSet.put("sharing_duration", getConsentExpiryDateTime(sharingDuration, clientID));
            }

            // Covers both a missing claim and an explicit 0; in the second case the expiry time
            // written just above is replaced by "0".
            if (sharingDuration == 0L) {
                if (logger.isDebugEnabled()) {
                    logger.debug("sharing_duration not found in the request object of client: " + clientID);
                }
                dataSet.put("sharing_duration", "0");
            }

        } catch (ParseException | NumberFormatException e) {
            logger.error("Error while validating and extracting data from the request object : ", e);
            dataSet.put("isError", "Error while validating and extracting data from the request object ");
        }
        return dataSet;
    }

    private AccountConsentRequest getAccountConsent(ConsentData consentData, String sharingDuration) {
        AccountConsentRequest accountConsentRequest = new AccountConsentRequest();
        AccountData accountData = new AccountData();
        // Permissions come from the scope string, not from the request object.
        accountData.setPermissions(getPermissionList(consentData.getScopeString()));
        accountData.setExpirationDateTime(sharingDuration);
        AccountRisk risk = new AccountRisk();
        // The consent id already held in consentData becomes the request id of the new consent.
        accountConsentRequest.setRequestId(consentData.getConsentId());
        accountConsentRequest.setAccountData(accountData);
        accountConsentRequest.setRisk(risk);

        return accountConsentRequest;
    }

    private List<PermissionsEnum> getPermissionList(String scopeString) {
        ArrayList<PermissionsEnum> permissionList = new ArrayList<>();

        if (StringUtils.isNotBlank(scopeString)) {
            // Splitting on a single space means consecutive spaces yield empty tokens, which are
            // still passed to fromValue.
            List<String> openIdScopes = Stream.of(scopeString.split(" ")).filter(x -> !StringUtils
                    .equalsIgnoreCase(x, "openid")).collect(Collectors.toList());

            for (String scope : openIdScopes) {
                // Each remaining scope, for example "ReadAccountsBasic" from "openid
                // ReadAccountsBasic", maps one-to-one to a permission in scope order.
                PermissionsEnum permissionsEnum = PermissionsEnum.fromValue(scope);
                permissionList.add(permissionsEnum);
            }
        }

        return permissionList;
    }

    private String getConsentExpiryDateTime(long sharingDuration, String clientId) {
        // Only durations above a year are capped; for example 40,000,000 becomes 31,536,000, while
        // 86,400 is kept and yields now plus one day.
        if (sharingDuration > SECONDS_IN_YEAR) {
            sharingDuration = SECONDS_IN_YEAR;
            if (logger.isDebugEnabled()) {
                logger.debug("Requested sharing_duration is greater than a year, therefore " +
                        "one year duration is set as consent expiration for request object of client: " + clientId);
            }
        }

        OffsetDateTime currentTime = OffsetDateTime.now(ZoneOffset.UTC);
        // The result is an ISO-8601 string with a "Z" offset, stored as the consent's expiration
        // date-time.
        return currentTime.plusSeconds(sharingDuration).toString();
    }

    private AccountSetupResponse createConsent(AccountConsentRequest accountConsentRequest, String clientId,
                                               AccountsConsentMgtService accountsConsentMgtService)
            throws ConsentMgtException {
        // "AUV100" is passed as the fixed specification label for every consent this handler
        // creates.
        return accountsConsentMgtService.initiateConsentRequest(accountConsentRequest,
                clientId, "AUV100");
    }
}
