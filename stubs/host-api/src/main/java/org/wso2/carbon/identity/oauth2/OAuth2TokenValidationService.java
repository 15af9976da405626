package org.wso2.carbon.identity.oauth2;

import org.wso2.carbon.identity.oauth2.dto.OAuth2ClientApplicationDTO;
import org.wso2.carbon.identity.oauth2.dto.OAuth2TokenValidationRequestDTO;
import org.wso2.carbon.identity.oauth2.dto.OAuth2TokenValidationResponseDTO;

import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.stream.Collectors;

/**
 * Stand-in for the identity server's OAuth2 token validation service, over the host's store of
 * issued access tokens (token to client id and authorised user).
 */
public class OAuth2TokenValidationService {

    private final Map<String, String[]> issuedTokens = new ConcurrentHashMap<>();

    /**
     * The host's token endpoint side: issues an access token to a client for a user.
     *
     * @param clientId consumer key of the application
     * @param authorizedUser the user who authorised it
     * @return the access token
     */
    public String issueToken(String clientId, String authorizedUser) {
        String token = UUID.randomUUID().toString();
        issuedTokens.put(token, new String[]{clientId, authorizedUser});
        return token;
    }

    /**
     * The host's token store side: the access tokens issued to a client for a user.
     *
     * @param clientId consumer key of the application
     * @param authorizedUser the user who authorised it
     * @return the tokens, not yet revoked
     */
    public List<String> issuedTokens(String clientId, String authorizedUser) {
        return issuedTokens.entrySet().stream()
                .filter(e -> e.getValue()[0].equals(clientId) && e.getValue()[1].equals(authorizedUser))
                .map(Map.Entry::getKey).collect(Collectors.toList());
    }

    /**
     * The host's revocation endpoint side: a revoked token is no longer valid.
     *
     * @param token the access token
     */
    public void revokeToken(String token) {
        issuedTokens.remove(token);
    }

    /**
     * @param requestDTO the access token to look up
     * @return the client of a valid token and the validation response with its user; an empty
     *         result for an unknown token
     */
    public OAuth2ClientApplicationDTO findOAuthConsumerIfTokenIsValid(OAuth2TokenValidationRequestDTO requestDTO) {
        OAuth2ClientApplicationDTO clientApplicationDTO = new OAuth2ClientApplicationDTO();
        OAuth2TokenValidationResponseDTO responseDTO = new OAuth2TokenValidationResponseDTO();
        String[] issued = issuedTokens.get(requestDTO.getAccessToken().getIdentifier());
        if (issued != null) {
            clientApplicationDTO.setConsumerKey(issued[0]);
            responseDTO.setAuthorizedUser(issued[1]);
        }
        clientApplicationDTO.setAccessTokenValidationResponse(responseDTO);
        return clientApplicationDTO;
    }
}
