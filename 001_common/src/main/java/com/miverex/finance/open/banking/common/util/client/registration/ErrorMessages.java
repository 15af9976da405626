/*
 * Gathers the human-readable texts for failed dynamic client registration steps, grouped by stage:
 * parsing and signing of the request JWT and software statement, mutual TLS checks, claim
 * validation, application creation and client lookup. Each is a public static final String with no
 * formatting placeholders, so the text is fixed and any request-specific detail must come from
 * elsewhere.
 */
package com.miverex.finance.open.banking.common.util.client.registration;

/**
 * Class defining the error messages used in DCR validations.
 */
public final class ErrorMessages {

    //JWT validation error messages
    public static final String INVALID_JWT = "Invalid request jwt";
    public static final String INVALID_PARSE = "Error occured while parsing the jwt";
    public static final String MALFORMED_URI = "The jwks uri is malformed";
    public static final String REVOKED_SSA = "Revoked SSA";

    //Validating the header of the request
    public static final String INVALID_SSA_HEADER = "The SSA header is not valid";

    //Mutual TLS validation error messages
    public static final String INVALID_TRANSPORT_CERTIFICATE = "Error when validating the TLS certificate";
    /**
     * The endpoint name is written inline and matches
     * ClientRegistrationValidationConstants.ORGANISATION_JWKS only by having the same text;
     * changing that constant's value leaves this message unchanged.
     */
    public static final String INVALID_SIGNING_AUTHORITY = "TLS certificate is not signed by a CA listed in the " +
            "org_jwks_endpoint";

    //Signature error messages
    public static final String INVALID_SIGNATURE_SSA = "Signature validation failed for SSA";
    public static final String INVALID_SIGNATURE_REQUEST = "Signature validation failed for registration request";

    //Validation of request
    public static final String INVALID_REQUEST_BODY = "Missing mandatory claim in request";
    public static final String INVALID_AUTHENTICATION_METHOD = "Requested authentication method not supported";
    public static final String REDIRECT_URI_MISMATCH = "The redirect uri in request and ssa are not equal";
    /**
     * Messages split across lines keep exactly one space at the join, at the end of the first part
     * or the start of the second; an edit that drops it runs words together, for example
     * resolveto.
     */
    public static final String INVALID_WEB_PAGE = "The policy, logo, terms of service or client uri does not resolve "
            + "to a valid web page";
    public static final String INVALID_REDIRECT_URI = "The redirect uris are not valid";
    public static final String INVALID_APPLICATION_TYPE = "Invalid application type";
    public static final String INVALID_GRANT_TYPE = "Invalid grant type";
    public static final String INVALID_RESPONSE_TYPE = "Invalid response types";
    public static final String SOFTWARE_ID_MISMATCH = "Software ids in SSA and request do not match";
    /**
     * Names the iss claim of RegistrationRequest against the software id inside the software
     * statement, which RegistrationRequest holds only as a single string.
     */
    public static final String ISS_SOFTWARE_ID_MISMATCH = "ISS passed through the JWT request does not match with the "
            + "software id in SSA";
    public static final String INVALID_ID_TOKEN_SIGNING_ALGORITHM = "Invalid id_token signing algorithm";
    public static final String INVALID_REQUEST_OBJECT_SIGNING_ALGORITHM = "Invalid request object signing algorithm";
    public static final String INVALID_SCOPE = "Scopes requested are not valid";

    //Error messages when creating the application
    public static final String INVALID_HOST = "Error while retrieving the host name of the URI";
    public static final String EMPTY_PAYLOAD = "No payload is sent in the request";
    public static final String INTERNAL_ERROR = "Error occurred while processing the request";
    public static final String DUPLICATE_APPNAME = "Application with the same name exists";
    public static final String KEY_TYPE_EXISTS = "Requested application type already exists";
    public static final String MISSING_REQUEST_BODY = "Missing request JWT in the body";

    //Error messages in client retrieval
    public static final String MISSING_CLIENT_ID = "Missing Client ID";
    public static final String DATA_RETRIEVE_ERROR = "Error in data retrieving";
    public static final String APP_NOT_EXIST = "An application does not exist for given client Id";
    public static final String UNSUPPORTED_API_VERSION = "Attempting to access DCR details via un-supported API "
            + "version";
    /**
     * Belongs with the redirect URI checks despite sitting under the client retrieval heading; it
     * concerns hostnames compared across the redirect and other URIs.
     */
    public static final String HOSTNAME_MISMATCH = "The hostname in redirect uris does not match with the hostnames in"
            + " other uris";

    /**
     *Error messages for DCR
     */
    public static final String REDIRECT_URIS_NULL = "Mandatory parameter redirect_uris is null";
    public static final String TOKEN_ENDPOINT_AUTH_METHOD_NULL = "Mandatory parameter token_endpoint_auth_method is "
            + "null";
    public static final String GRANT_TYPES_NULL = "Mandatory parameter grant_types is null";
    public static final String SSA_NULL = "Mandatory parameter software_statement is null";
    public static final String ID_TOKEN_SIGNED_RESPONSE_ALG_NULL = "Mandatory parameter id_token_signed_response_alg"
            + " is null";
    public static final String APPLICATION_TYPE_NULL = "Mandatory parameter application_type is null";
    public static final String REQUEST_OBJECT_SIGNING_ALG_NULL = "Mandatory parameter request_object_signing_alg is "
            + "null";
    public static final String ISS_NULL = "Mandatory parameter iss is null";
    public static final String IAT_NULL = "Mandatory parameter iat is null";
    public static final String EXP_NULL = "Mandatory parameter exp is null";
    public static final String JTI_NULL = "Mandatory parameter jti is null";

    /**
     * Nine of the eleven null messages above have an empty counterpart here; iat and exp have only
     * the null message.
     */
    public static final String REDIRECT_URIS_EMPTY = "Mandatory parameter redirect_uris is empty";
    public static final String TOKEN_ENDPOINT_AUTH_METHOD_EMPTY = "Mandatory parameter token_endpoint_auth_method is "
            + "empty";
    public static final String GRANT_TYPES_EMPTY = "Mandatory parameter grant_types is empty";
    public static final String SSA_EMPTY = "Mandatory parameter software_statement is empty";
    public static final String ID_TOKEN_SIGNED_RESPONSE_ALG_EMPTY =
            "Mandatory parameter id_token_signed_response_alg is "
            + "empty";
    public static final String APPLICATION_TYPE_EMPTY = "Mandatory parameter application_type is empty";
    public static final String REQUEST_OBJECT_SIGNING_ALG_EMPTY = "Mandatory parameter request_object_signing_alg is"
            + " empty";
    public static final String ISS_EMPTY = "Mandatory parameter iss is empty";
    public static final String JTI_EMPTY = "Mandatory parameter jti is empty";

    //Validation error messages
    public static final String MALFORMED_REQUEST_BODY = "Failed to validate the request body.";
    /**
     * Differs from DUPLICATE_APPNAME, which concerns an application name, in that this one
     * concerns a software id that is already registered.
     */
    public static final String APPLICATION_ALREADY_EXISTS = "Application with the given Software Id already exists";
    public static final String INVALID_SSA = "The software statement presented is invalid.";
}
