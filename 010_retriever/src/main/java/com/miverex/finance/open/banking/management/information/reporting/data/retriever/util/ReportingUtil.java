package com.miverex.finance.open.banking.management.information.reporting.data.retriever.util;

import com.miverex.finance.open.banking.management.information.reporting.common.model.RequestTypeEnum;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

import org.apache.commons.codec.binary.Base64;
import org.json.JSONObject;
import org.wso2.carbon.identity.application.authentication.framework.config.model.graph.js.JsAuthenticationContext;
import org.wso2.carbon.identity.application.authentication.framework.context.AuthenticationContext;
import org.wso2.carbon.identity.application.authentication.framework.context.TransientObjectWrapper;
import org.wso2.carbon.identity.application.authentication.framework.model.AuthenticatedUser;
import org.wso2.carbon.identity.application.authentication.framework.model.AuthenticationFrameworkWrapper;

/**
 * Reporting Util
 */
public class ReportingUtil {

    private static final String AUTHENTICATION_ATTEMPTED = "AuthenticationAttempted";
    private static final String AUTHENTICATION_SUCCESSFUL = "AuthenticationSuccessful";
    private static final String AUTHENTICATION_FAILED = "AuthenticationFailed";
    private static final String AUTHENTICATED_USER = "authenticatedUser";
    private static final String LAST_LOGIN_FAILED_USER = "lastLoginFailedUser";

    /**
     * Decode JWT
     *
     * @param jwtToken jwt token
     * @return jwt as a JSON Object
     * @throws UnsupportedEncodingException error occurred while decoding the jwt
     */
    public static JSONObject decodeJWT(String jwtToken) throws UnsupportedEncodingException {
        JSONObject result = new JSONObject();
        // The token is split on literal dots. Only the header and body segments are decoded, and
        // the third segment is never read. Fewer than two segments throws
        // ArrayIndexOutOfBoundsException.
        String[] splitString = jwtToken.split("\\.");

        String base64EncodedHeader = splitString[0];
        String base64EncodedBody = splitString[1];

        // URL-safe mode. Decoding accepts both alphabets and unpadded input, as JWT segments omit
        // padding.
        Base64 base64Url = new Base64(true);
        JSONObject header = new JSONObject(new String(base64Url.decode(base64EncodedHeader),
                StandardCharsets.UTF_8.name()));
        JSONObject body = new JSONObject(new String(base64Url.decode(base64EncodedBody),
                StandardCharsets.UTF_8.name()));

        result.put("header", header);
        result.put("body", body);

        return result;
    }

    /**
     * Get Intent Id from JWT
     *
     * @param body jwt body
     * @return intent id available in the jwt
     */
    public static String getConsentId(JSONObject body) {
        // Expects claims.id_token.openbanking_intent_id.value in the body, and any missing level
        // throws JSONException.
        return body.getJSONObject("claims").getJSONObject("id_token")
                .getJSONObject("openbanking_intent_id").getString("value");
    }

    /**
     * Get User Id
     *
     * @param context authentication context
     * @param authenticationStatus Authentication status based on the calling task
     * @return - user id
     */
    public static String getUserId(JsAuthenticationContext context, String authenticationStatus) {
        // Stays empty for any status other than successful or failed, including attempted.
        String user = "";
        if (AUTHENTICATION_SUCCESSFUL.equals(authenticationStatus)) {
            AuthenticatedUser authenticatedUser =
                    ((AuthenticationContext) context.getWrapped()).getLastAuthenticatedUser();
            user = authenticatedUser.getAuthenticatedSubjectIdentifier();
        } else if (AUTHENTICATION_FAILED.equals(authenticationStatus)) {
            // A failed attempt prefers the authenticatedUser parameter and falls back to
            // lastLoginFailedUser. If neither is set, getUserName is called on null and throws
            // NullPointerException.
            if (null != ((AuthenticationContext) context.getWrapped())
                    .getParameters().get(AUTHENTICATED_USER)) {
                user = ((AuthenticatedUser) ((AuthenticationContext) context.getWrapped())
                        .getParameters().get(AUTHENTICATED_USER)).getUserName();
            } else {
                user = ((AuthenticatedUser) ((AuthenticationContext) context.getWrapped())
                        .getParameters().get(LAST_LOGIN_FAILED_USER)).getUserName();
            }
        }
        return user;
    }

    /**
     * Decode Query String
     *
     * @param query query string
     * @return decoded string as a map
     */
    public static Map<String, String> decodeQueryString(String query) {
        try {
            Map<String, String> params = new LinkedHashMap<>();
            //  split the query string with &
            for (String param : query.split("&")) {
                //  split the pair with =
                String[] keyValue = param.split("=", 2);

                String key = URLDecoder.decode(keyValue[0], StandardCharsets.UTF_8.name());
                String value = keyValue.length > 1 ? URLDecoder.decode(keyValue[1], StandardCharsets.UTF_8.name()) : "";

                // Empty keys from '&&' or '=x' are skipped. For a repeated key the last value
                // wins, kept at the first occurrence's position.
                if (!key.isEmpty()) {
                    //  put the key-value pair to the map
                    params.put(key, value);
                }
            }
            return params;
        } catch (UnsupportedEncodingException e) {
            // Unreachable in practice, since every Java platform must support UTF-8.
            throw new IllegalStateException("Failed to decode the string value with the charset used", e);
        }
    }

    /**
     * Get Request Type
     *
     * @param context authentication context
     * @param authenticationStatus Authentication status based on the calling task
     * @return - request type
     * @throws UnsupportedEncodingException - Un Supported Encoding
     */
    public static String getRequestTypeFromContext(JsAuthenticationContext context, String authenticationStatus) throws UnsupportedEncodingException {
        JSONObject body = null;
        if (AUTHENTICATION_ATTEMPTED.equals(authenticationStatus)) {
            body = decodeJWT(((AuthenticationFrameworkWrapper) ((TransientObjectWrapper)
                    ((AuthenticationContext) context.getWrapped()).getParameter(
                            "HttpServletRequest")).getWrapped()).getParameter("request")).getJSONObject("body");
        } else {
            body = decodeJWT(decodeQueryString(
                    ((AuthenticationContext) context.getWrapped()).getQueryParams()).get("request")).getJSONObject(
                    "body");
        }

        //  scope can have multiple values separated with a space
        String scope = body.getString("scope");

        //  split the scope with space and get the consent type
        Iterable<String> scopeList = Arrays.asList(scope.split("\\s+"));
        Iterator<String> scopeIterator = scopeList.iterator();
        while (scopeIterator.hasNext()) {
            // The first scope that RequestTypeEnum recognises wins, so scope order decides the
            // type. Null is returned when none match.
            String requestType = RequestTypeEnum.fromValue(scopeIterator.next().toString());
            if (requestType != null) {
                return requestType;
            }
        }

        return null;
    }
}
