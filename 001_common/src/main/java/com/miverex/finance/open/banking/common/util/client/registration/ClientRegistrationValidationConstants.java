/*
 * Collects, as public static final String fields, the claim names, accepted values and request
 * parameter names around dynamic client registration: metadata keys, grant and response types,
 * scopes, roles, signing algorithms, environment names and the form fields for application
 * creation and token requests. The class has no state and no methods, so changing a value changes
 * it everywhere it is referenced.
 */
package com.miverex.finance.open.banking.common.util.client.registration;

/**
 * Class defining the constants definitions used to validate dcr.
 */


public final class ClientRegistrationValidationConstants {

    public static final String ORGANISATION_JWKS = "org_jwks_endpoint";
    public static final String SOFTWARE_JWKS = "software_jwks_endpoint";
    public static final String ORGANISATION_JWKS_REVOKED = "org_jwks_revoked_endpoint";
    public static final String TOKEN_ENDPOINT_AUTHENTICATION_METHOD = "token_endpoint_auth_method";
    public static final String SOFTWARE_ID = "software_id";
    public static final String GRANT_TYPES = "grant_types";
    public static final String CLIENT_NAME = "software_client_name";
    public static final String REDIRECT_URIS_REQUEST = "redirect_uris";
    public static final String SOFTWARE_LOGO_URI = "software_logo_uri";
    public static final String SCOPE = "scope";
    public static final String SOFTWARE_ROLES = "software_roles";
    /**
     * The sandbox and production keystore addresses differ only in host; splitting the literal
     * with + still yields a compile-time constant, so it stays usable wherever a constant
     * expression is required.
     */
    public static final String OPENBANKING_JWKS_SANDBOX = "https://keystore.openbankingtest" +
            ".org.uk/keystore/openbanking.jwks";
    public static final String OPENBANKING_JWKS_PRODUCTION = "https://keystore.openbanking" +
            ".org.uk/keystore/openbanking.jwks";
    public static final String CONSUMER_KEY = "consumerKey";
    public static final String CONSUMER_SECRET = "consumerSecret";
    public static final String CLIENT_ID = "client_id";
    public static final String CLIENT_SECRET = "client_secret";
    public static final String ID_TOKEN_SIGNING_ALGORITHM = "id_token_signed_response_alg";
    public static final String REQUEST_OBJECT_SIGNING_ALGORITHM = "request_object_signing_alg";

    public static final String AUTHORIZATION_CODE = "authorization_code";
    public static final String CLIENT_CREDENTIALS = "client_credentials";
    public static final String REFRESH_TOKEN = "refresh_token";
    public static final String CODE = "code";
    /**
     * Holds CODE and id_token joined by a single space as one value, so comparing a list entry
     * against it matches only the whole pair, not either word alone.
     */
    public static final String CODE_ID_TOKEN = "code id_token";

    public static final String SCOPE_ACCOUNT = "accounts";
    public static final String SCOPE_PAYMENT = "payments";
    public static final String SCOPE_FUNDSCONFIRMATION = "fundsconfirmations";
    public static final String SCOPE_OPENID = "openid";

    public static final String ROLE_AISP = "AISP";
    public static final String ROLE_PISP = "PISP";
    public static final String ROLE_CBPII = "CBPII";

    public static final String CONTENT_TYPE = "application/json";
    public static final String CONTENT_TYPE_SSAHEADER = "JWT";

    public static final String APPLICATION_WEB = "web";
    public static final String APPLICATION_MOBILE = "mobile";

    /**
     * Equals the value a JSON Web Key carries in its use member when the key is meant for
     * signatures rather than encryption.
     */
    public static final String CERTIFICATE_USAGE = "sig";

    public static final String SOFTWARE_ENVIRONMENT_PROD = "production";
    public static final String SOFTWARE_ENVIRONMENT_SAND = "sandbox";

    /**
     * PS256, ES256 and RS256 are JWS algorithm names for RSA-PSS, ECDSA on P-256 and RSA PKCS#1
     * v1.5 signatures, each with SHA-256.
     */
    public static final String SIGNING_ALGO_PS256 = "PS256";
    public static final String SIGNING_ALGO_ES256 = "ES256";
    public static final String SIGNING_ALGO_RS256 = "RS256";

    public static final String CERTIFICATE_TYPE = "ssl.client.auth.cert.X509";

    /**
     * Several names here share a value with another constant: DCR_RESPONSE_GROUPID_PARAM and
     * DCR_REQUEST_GROUP_ID are both groupId, DCR_RESPONSE_KEYTYPE_PARAM and APPLICATION_KEY_TYPE
     * are both keyType, and SCOPE and SP_TOKEN_REQUEST_SCOPE_PARAM are both scope, so editing one
     * of a pair leaves the other unchanged.
     */
    public static final String DCR_RESPONSE_TOKEN_PARAM = "token";
    public static final String DCR_RESPONSE_KEYSTATE_PARAM = "keyState";
    public static final String DCR_RESPONSE_GROUPID_PARAM = "groupId";
    public static final String DCR_RESPONSE_CALLBACKURL_PARAM = "callbackUrl";
    public static final String DCR_REQUEST_APPATTRIBUTES_PARAM = "attributes";
    public static final String DCR_RESPONSE_KEYTYPE_PARAM = "keyType";
    public static final String DCR_REQUEST_THROTTLINGTIER_PARAM = "throttlingTier";
    //Description for application
    public static final String DCR_REQUEST_DESCRIPTION_PARAM = "description";
    public static final String DCR_REQUEST_NAME_PARAM = "name";
    public static final String DCR_REQUEST_GROUP_ID = "groupId";

    public static final String SP_CREATION_REQUEST_CLIENTNAME_PARAM = "clientName";

    public static final String SP_CREATION_REQUEST_GRANTTYPE_PARAM = "grantType";
    public static final String SP_CREATION_REQUEST_OWNERE_PARAM = "owner";
    public static final String SP_CREATION_REQUEST_SAASAPP_PARAM = "saasApp";
    /**
     * Repeats the CLIENT_CREDENTIALS and REFRESH_TOKEN values joined by a space as its own
     * literal, so changing either of those constants does not update this one.
     */
    public static final String SP_CREATION_REQUEST_GRANTTYPE_VALUE = "client_credentials refresh_token";
    public static final String SP_CREATION_REQUEST_CALLBACKURL_VALUE = "www.google.com";
    public static final String SP_TOKEN_REQUEST_GRANTTYPE_PARAM = "grant_type";
    public static final String SP_TOKEN_REQUEST_GRANTTYPE_VALUE = "client_credentials";
    public static final String SP_TOKEN_REQUEST_SCOPE_PARAM = "scope";
    public static final String SP_TOKEN_REQUEST_SCOPE_VALUE = "apim:subscribe";

    public static final String APPLICATION_KEY_TYPE = "keyType";
    public static final String APPLICATION_CREATED = "created";
    public static final String APPLICATION_ID = "appId";

    /**
     * Upper-case key type names, unlike the lower-case SOFTWARE_ENVIRONMENT_PROD and
     * SOFTWARE_ENVIRONMENT_SAND, so String.equals between the two sets never matches without a
     * case-insensitive comparison.
     */
    public static final String PRODUCTION_KEY = "PRODUCTION";
    public static final String SANDBOX_KEY = "SANDBOX";
}
