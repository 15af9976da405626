/*
 * Stand-in for the identity server's consent page (a web page of its authentication web app, not
 * in this project): the part that runs the project's consent-page steps.
 */
package standin.host;

import com.miverex.finance.open.banking.consent.authorize.steps.impl.steps.persist.MultipleAuthPersistenceStep;
import com.miverex.finance.open.banking.consent.authorize.steps.impl.steps.persist.OBReportingPersistenceStep;
import com.miverex.finance.open.banking.consent.authorize.steps.impl.steps.persist.UserConsentPersistenceStep;
import com.miverex.finance.open.banking.consent.authorize.steps.impl.steps.retrieval.AccountListRetrievalStep;
import com.miverex.finance.open.banking.consent.authorize.steps.impl.steps.retrieval.OBConsentRetrievalStep;
import com.miverex.finance.open.banking.consent.authorize.steps.impl.steps.retrieval.OBReportingRetrievalStep;
import com.miverex.finance.open.banking.consent.authorize.steps.model.ConsentData;
import com.miverex.finance.open.banking.consent.authorize.steps.model.ConsentPersistData;
import com.miverex.finance.open.banking.consent.authorize.steps.model.ConsentPersistStep;
import com.miverex.finance.open.banking.consent.authorize.steps.model.ConsentRetrievalStep;

import java.util.Arrays;
import java.util.List;
import java.util.Map;

import org.json.simple.JSONObject;

/**
 * Runs the retrieval steps when the page is shown and the persist steps on the user's decision,
 * each until one returns false, in the order their data requires: the consent's type and data
 * before the accounts, the reporting last; the multiple authorisation before the user's consent,
 * which it may replace, and the reporting after the consent, whose accounts it reads. (The Berlin
 * authorisation sub-resource steps, which would run first, are not in the build: see README.)
 */
public class ConsentPage {

    private final List<ConsentRetrievalStep> retrievalSteps = Arrays.asList(new OBConsentRetrievalStep(),
            new AccountListRetrievalStep(), new OBReportingRetrievalStep());
    private final List<ConsentPersistStep> persistSteps = Arrays.asList(new MultipleAuthPersistenceStep(),
            new UserConsentPersistenceStep(), new OBReportingPersistenceStep());

    /**
     * Shows the page after the user has logged in during /authorize.
     *
     * @param consentData the request: user, client, scopes, application, region, request object
     * @param page        filled with the data the page shows
     * @return whether every step succeeded, so that the page can be shown
     */
    public boolean show(ConsentData consentData, JSONObject page) {
        for (ConsentRetrievalStep step : retrievalSteps) {
            if (!step.execute(consentData, page)) {
                return false;
            }
        }
        return true;
    }

    /**
     * Stores the user's decision, sent with the page's form.
     *
     * @param consentPersistData the decision and the consent it is about
     * @param metadata           the form's values
     * @return whether every step succeeded
     */
    public boolean decide(ConsentPersistData consentPersistData, Map<String, Object> metadata) {
        for (ConsentPersistStep step : persistSteps) {
            if (!step.execute(consentPersistData, metadata)) {
                return false;
            }
        }
        return true;
    }
}
