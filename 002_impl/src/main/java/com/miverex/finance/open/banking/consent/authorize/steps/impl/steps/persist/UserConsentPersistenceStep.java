package com.miverex.finance.open.banking.consent.authorize.steps.impl.steps.persist;

import com.miverex.finance.open.banking.consent.authorize.steps.impl.handler.persistance.ConsentPersistHandler;
import com.miverex.finance.open.banking.consent.authorize.steps.model.ConsentPersistData;
import com.miverex.finance.open.banking.consent.authorize.steps.model.ConsentPersistStep;

import java.util.Map;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Persistence step to store the consent for a specific user
 */
public class UserConsentPersistenceStep implements ConsentPersistStep {

    private static final Log log = LogFactory.getLog(UserConsentPersistenceStep.class);

    @Override
    public boolean execute(ConsentPersistData consentPersistData, Map<String, Object> metadata) {

        // Only an explicit Boolean false skips this step; a missing flag means the consent is
        // persisted.
        Object addUserConsent = metadata.get("shouldAddUserConsent");
        //If the value for shouldAddUserConsent is set to false, do not perform persistence
        if (addUserConsent != null && !((Boolean) addUserConsent)) {
            return true;
        }
        // The handler's result decides whether this step succeeds.
        return ConsentPersistHandler.persistConsent(consentPersistData, metadata);
    }
}
