/*
 * Adds the pending authorisation of a "Berlin" region consent to the consent-info JSON during
 * consent retrieval. execute first skips other regions and the default and consent-management
 * types, then asks the AuthorisationService for the unauthorised authorisation bound to the
 * consent id and user. If the service reports a constraint violation, its message goes under
 * isError. If an authorisation is found, the user is bound to it with USER_IDENTIFIED status and a
 * small sub-resource object is added. The service is fetched from the thread-local Carbon context
 * on every use, so both service calls depend on that context being set on the calling thread.
 */
package com.miverex.finance.open.banking.consent.authorize.steps.impl.steps.retrieval.berlin;

import com.miverex.finance.open.banking.common.exception.ConsentMgtException;
import com.miverex.finance.open.banking.consent.authorize.steps.model.ConsentData;
import com.miverex.finance.open.banking.consent.authorize.steps.model.ConsentRetrievalStep;
import com.miverex.finance.open.banking.consent.mgt.berlin.v100.mgt.model.Authorisation;
import com.miverex.finance.open.banking.consent.mgt.berlin.v100.mgt.model.AuthorisationResponse;
import com.miverex.finance.open.banking.consent.mgt.berlin.v100.mgt.service.AuthorisationService;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.json.simple.JSONObject;
import org.wso2.carbon.context.PrivilegedCarbonContext;

import static com.miverex.finance.open.banking.consent.authorize.steps.impl.util.ConsentConstants.CONSENT_MGT;
import static com.miverex.finance.open.banking.consent.authorize.steps.impl.util.ConsentConstants.DEFAULT_CONSENT;
import static com.miverex.finance.open.banking.consent.authorize.steps.impl.util.ConsentConstants.PAYMENTS;

/**
 * Generate consent info with authorisation information.
 */
public class AuthorisationInfoRetrievalStep implements ConsentRetrievalStep {

    private static final Log log = LogFactory.getLog(AuthorisationInfoRetrievalStep.class);
    /**
     * Key in the consent-info JSON under which the object built by fromAuthorisation is stored.
     */
    public static final String AUTH_OBJECT_KEY = "authorisationSubResource";
    /**
     * Key for the constraint-violation message; it has the same value as
     * ConsentConstants.IS_ERROR.
     */
    public static final String AUTH_ERROR_KEY = "isError";

    @Override
    public boolean execute(ConsentData consentData, JSONObject jsonObject) {
        // The region match ignores case, so "berlin" and "BERLIN" both continue; any other region
        // returns true and leaves the JSON untouched.
        if (!"Berlin".equalsIgnoreCase(consentData.getRegion())) {
            return true;
        }
        // Default and consent-management consents carry no Berlin authorisation, so they pass
        // through unchanged.
        if (DEFAULT_CONSENT.equals(consentData.getType()) || CONSENT_MGT.equals(consentData.getType())) {
            return true;
        }
        String userId = consentData.getUserId();
        String consentId = consentData.getConsentId();
        // Every type other than "payments" falls into ACCOUNTS; for example "fundsconfirmations"
        // is looked up as an accounts authorisation.
        Authorisation.ConsentType consentType = PAYMENTS.equals(consentData.getType()) ? Authorisation.ConsentType
                .PAYMENTS : Authorisation.ConsentType.ACCOUNTS;

        AuthorisationResponse authorisationResponse = null;
        try {
            //retrieve information of unauthorised authorisation bound to current {consent id}/user
            authorisationResponse = getAuthorisationServiceImpl().getUnauthorisedAuthorisation
                    (consentType, consentId, userId);
        } catch (ConsentMgtException e) {
            log.error(String.format("Unable to get Authorisation for %s bearing consent id %s", consentType.name(),
                    consentId), e);
            // A failed lookup is the only path that returns false after logging, so the caller
            // sees it the same way as finding nothing.
            return false;
        }

        // The violation is checked before the authorisation, so a response carrying both yields
        // only the error entry; this path still returns true.
        if (authorisationResponse.getConstraintViolation().isPresent()) {
            jsonObject.put(AUTH_ERROR_KEY, authorisationResponse.getConstraintViolation().get().getMessage());
            return true;
        }
        if (authorisationResponse.getAuthorisation().isPresent()) {
            String psuId = consentData.getUserId();
            Authorisation authorisation = authorisationResponse.getAuthorisation().get();
            String authorisationId = authorisation.getAuthorisationId();
            // Binding runs before the sub-resource is attached, but a binding failure is only
            // logged, so the JSON is filled in either way.
            updatePSUIdentifierStatus(authorisationId, psuId);

            jsonObject.put(AUTH_OBJECT_KEY, fromAuthorisation(authorisation));
            return true;
        }
        // Reached when the response has neither a violation nor an authorisation.
        return false;
    }

    /**
     * Get authorisation service implementation from component.
     *
     * @return AuthorisationService
     */
    private AuthorisationService getAuthorisationServiceImpl() {
        // The null filter asks the Carbon context for whichever AuthorisationService is registered
        // under the class.
        return (AuthorisationService) PrivilegedCarbonContext.getThreadLocalCarbonContext()
                .getOSGiService(AuthorisationService.class, null);
    }

    /**
     * Create an Authorisation Json object to be attached with consent info.
     *
     * @param authorisation The authorisation information
     * @return json object to attach to consent info as authorisationSubResource
     */
    private JSONObject fromAuthorisation(Authorisation authorisation) {
        JSONObject jsonObject = new JSONObject();
        jsonObject.put("authorisationId", authorisation.getAuthorisationId());
        // The enum name is stored as a string, so the JSON holds plain text rather than the enum
        // object.
        jsonObject.put("authorisationType", authorisation.getAuthorisationType().name());
        jsonObject.put("apiVersion", authorisation.getApiVersion());
        return jsonObject;
    }

    /**
     * Update the PSU Identification status.
     *
     * @param authorisationId The authorisation id
     * @param psuId The psu username
     */
    private void updatePSUIdentifierStatus(String authorisationId, String psuId) {
        try {
            // Moves the authorisation to USER_IDENTIFIED with the consent's user id as the PSU
            // identifier.
            getAuthorisationServiceImpl().bindUserToAuthorisation(authorisationId, psuId,
                    Authorisation.AuthorisationStatus.USER_IDENTIFIED);
        } catch (ConsentMgtException e) {
            log.warn(String.format("unable to bind user identification status for authorisation id %s", authorisationId), e);
        }
    }
}
