/*
 * Records, for Berlin-region consents only, which user approved or denied an authorisation. It
 * reads the authorisation id from the persist metadata and maps the approval string to an
 * authorisation status. It then hands both to the authorisation service, which it looks up from
 * the Carbon context. The boolean result tells whether the binding was stored, and requests for
 * other regions succeed without any work.
 */
package com.miverex.finance.open.banking.consent.authorize.steps.impl.steps.persist.berlin;

import com.miverex.finance.open.banking.common.exception.ConsentMgtException;
import com.miverex.finance.open.banking.consent.authorize.steps.model.ConsentPersistData;
import com.miverex.finance.open.banking.consent.authorize.steps.model.ConsentPersistStep;
import com.miverex.finance.open.banking.consent.mgt.berlin.v100.mgt.model.Authorisation;
import com.miverex.finance.open.banking.consent.mgt.berlin.v100.mgt.service.AuthorisationService;

import java.util.Map;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.wso2.carbon.context.PrivilegedCarbonContext;

/**
 * This class is used to persist user authorisation binding information in Berlin.
 */
public class AuthorisationInfoPersistenceStep implements ConsentPersistStep {

    private static final String AUTHORISATION_ID_KEY = "authorisationId";
    /**
     * Compared case-sensitively with the request's approval value, so any other value, including
     * null or "Approve", counts as a denial.
     */
    private static final String APPROVAL_STRING = "approve";
    private static final Log log = LogFactory.getLog(AuthorisationInfoPersistenceStep.class);

    @Override
    public boolean execute(ConsentPersistData consentPersistData, Map<String, Object> map) {

        // Other regions return true without touching anything, so the step only acts on Berlin
        // requests; the region match ignores case.
        if (!"Berlin".equalsIgnoreCase(consentPersistData.getRegion())) {
            return true;
        }

        // A Berlin request without an authorisation id returns false, since there is no record to
        // bind the user to; the stored value must be a String or the cast below throws.
        if (consentPersistData.getMetadata().containsKey(AUTHORISATION_ID_KEY)) {
            String authorisationId = (String) consentPersistData.getMetadata().get(AUTHORISATION_ID_KEY);
            if (log.isDebugEnabled()) {
                log.debug(String.format("Authorisation Id %s found in consent persist request", authorisationId));
            }
            String approval = consentPersistData.getApproval();
            String psuId = consentPersistData.getUserId();
            return persistAuthorisationBinding(authorisationId, psuId, approval);
        } else {
            log.error(String.format("Authorisation Id not found in consent %s persist metadata",
                    consentPersistData.getConsentId()));
            return false;
        }
    }

    /**
     * Persist psuId for authorisation record.
     * @param authorisationId Authorisation ID
     * @param psuID  PSU ID
     * @param status Approval/Denial of the authorisation
     * @return True for successful persist
     */
    private boolean persistAuthorisationBinding(String authorisationId, String psuID, String status) {

        // The service is fetched from the current thread's Carbon context on each call rather than
        // held in a field.
        final AuthorisationService authorisationService = (AuthorisationService) PrivilegedCarbonContext
                .getThreadLocalCarbonContext().getOSGiService(AuthorisationService.class, null);

        Authorisation.AuthorisationStatus authorisationStatus;
        if (APPROVAL_STRING.equals(status)) {
            authorisationStatus = Authorisation.AuthorisationStatus.USER_AUTHENTICATED;
        } else {
            authorisationStatus = Authorisation.AuthorisationStatus.FAILED;
        }

        try {
            // Binds the user id and the derived status to the authorisation; a ConsentMgtException
            // is logged with the id and turned into false instead of being thrown on.
            authorisationService.bindUserToAuthorisation(authorisationId, psuID, authorisationStatus);
            return true;
        } catch (ConsentMgtException e) {
            log.error(String.format("Unable to persist authorisation binding for authorisation id %s",
                    authorisationId), e);
            return false;
        }
    }
}
