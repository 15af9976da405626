/*
 * Before a new account consent is stored, any consent for the same user and client in "Authorised"
 * state is deleted, after that user's access tokens for the client are revoked. The request's
 * commonAuthId is then saved as metadata of the new consent, and only after that does the
 * inherited UK logic store the account consent itself. Both service references are resolved from
 * the OSGi registry of the thread-local Carbon context when the handler is built. If either
 * preparatory step fails, false is returned and the UK store is never reached.
 */
package com.miverex.finance.open.banking.consent.authorize.steps.impl.handler.persistance;

import com.miverex.finance.open.banking.common.exception.ConsentMgtException;
import com.miverex.finance.open.banking.consent.authorize.steps.model.ConsentPersistData;
import com.miverex.finance.open.banking.identity.extensions.service.Oauth2UtilService;
import com.miverex.finance.open.banking.uk.consent.mgt.metadata.service.ConsentMetadataService;
import com.miverex.finance.open.banking.uk.consent.mgt.metadata.service.ConsentMetadataServiceImpl;
import com.miverex.finance.open.banking.uk.consent.mgt.model.ComprehensiveConsentDetails;
import com.miverex.finance.open.banking.uk.consent.mgt.service.AccountsConsentMgtService;

import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.wso2.carbon.context.PrivilegedCarbonContext;
import org.wso2.carbon.identity.oauth2.IdentityOAuth2Exception;
import org.wso2.carbon.identity.oauth2.model.AccessTokenDO;

public class AUConsentPersistHandler extends UKConsentPersistHandler{
    private static final Log logger = LogFactory.getLog(AUConsentPersistHandler.class);
    /**
     * Resolved once per handler instance; the base class caches a single handler, so these lookups
     * run on the thread that first creates it.
     */
    private  AccountsConsentMgtService accountsConsentMgtService =
            (AccountsConsentMgtService) PrivilegedCarbonContext.getThreadLocalCarbonContext()
                    .getOSGiService(AccountsConsentMgtService.class, null);
    private  Oauth2UtilService oauthTokenValidationService =
            (Oauth2UtilService) PrivilegedCarbonContext.getThreadLocalCarbonContext()
                    .getOSGiService(Oauth2UtilService.class, null);

    @Override
    public boolean accountsPersist(ConsentPersistData consentPersistData, Map<String, Object> metadata) {
        // clientId and scopes are read from the persist data's own metadata, not from the metadata
        // argument; scopes only feed the error message.
        String clientId = (String) consentPersistData.getMetadata().get("clientId");
        String scopes = (String) consentPersistData.getMetadata().get("scopes");
        String userId = consentPersistData.getUserId();
        try {
            // Order matters: old consents and tokens are removed first, then commonAuthId is
            // stored, and only then does the superclass store the new consent. A failure in either
            // step returns false without calling the superclass.
            revokeExistingConsent(userId, clientId);
            storeConsentIdInConsentMetaData(consentPersistData);
        } catch (ConsentMgtException e) {
            logger.error("Exception occurred while storing the consentId as consent metadata", e);
            return false;
        } catch (IdentityOAuth2Exception e) {
            String errorMsg = "Error occurred while retrieving latest access token issued for Client ID : " +
                    clientId + ", User ID : " + userId +
                    " and Scope : " + scopes;
            logger.error(errorMsg, e);
            return false;
        }

        // Reached only when both steps succeeded; the UK handler then reads accountSet and
        // isReauthorization from the metadata argument.
        return super.accountsPersist(consentPersistData, metadata);
    }
    /**
     * Revoke existing AUTHORIZED consent for the related client id and userId.
     *
     * @param userId CDS user ID
     * @param clientId client ID
     * @throws ConsentMgtException
     */
    private void revokeExistingConsent(String userId, String clientId)
            throws ConsentMgtException, IdentityOAuth2Exception {

        // Matches consents in "Authorised" state for this user and client. An empty result revokes
        // and deletes nothing.
        List<ComprehensiveConsentDetails> consentDetails = accountsConsentMgtService
                .searchLatestConsentByUserIdAndClientIdAndStatus(userId, clientId,
                        "Authorised", true);
        for(ComprehensiveConsentDetails consent : consentDetails){
            // Tokens are looked up by client and user, not by consent, and are revoked before each
            // matched consent record is deleted.
            revokeAccessToken(clientId, userId);
            accountsConsentMgtService.deleteAccountConsent(consent.getConsentId(), consent.getClientId());
        }
    }

    private void revokeAccessToken(String clientId, String userId)
            throws IdentityOAuth2Exception{
        // Each token in the returned set is revoked in turn; an IdentityOAuth2Exception ends the
        // loop and propagates to accountsPersist.
        Set<AccessTokenDO> existingUserAccessToken = oauthTokenValidationService
            .getAccessTokenByUser(clientId,
                    userId);
        Iterator<AccessTokenDO> tokeniterator = existingUserAccessToken.iterator();
        while(tokeniterator.hasNext()) {
            oauthTokenValidationService.revokeAccessToken(tokeniterator.next());
        }
    }

    private void storeConsentIdInConsentMetaData(ConsentPersistData consentPersistData)
            throws ConsentMgtException{
        ConsentMetadataService consentMetadataService = ConsentMetadataServiceImpl.getInstance();
        // Stored under the new consent id with type "CDR_ACCOUNTS" and key "commonAuthId", taking
        // the value from the persist data's metadata.
        consentMetadataService.storeConsentMetadata(consentPersistData.getConsentId(), "CDR_ACCOUNTS",
                "commonAuthId",
                (String)consentPersistData.getMetadata().get("commonAuthId"));
    }
}
