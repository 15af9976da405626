package com.miverex.finance.open.banking.gateway.jws;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.nimbusds.jose.JWSAlgorithm;
import com.nimbusds.jose.JWSHeader;
import com.nimbusds.jose.jwk.JWK;
import com.nimbusds.jose.jwk.JWKSet;
import com.miverex.finance.open.banking.common.config.uk.UKSpecConfigParser;
import com.miverex.finance.open.banking.common.identity.ApplicationIdentityService;
import com.miverex.finance.open.banking.common.identity.cache.JWKSetCache;
import com.miverex.finance.open.banking.common.identity.cache.JWKSetCacheKey;
import com.miverex.finance.open.banking.common.identity.exceptions.OpenBankingIdentityException;
import com.miverex.finance.open.banking.gateway.internal.OBGatewayDataHolder;
import com.miverex.finance.open.banking.gateway.jws.models.UK300.ErrorDTO;
import com.miverex.finance.open.banking.gateway.jws.models.UK300.ErrorListItemDTO;
import com.miverex.finance.open.banking.gateway.jws.models.ValidationFailureCause;
import com.miverex.finance.open.banking.gateway.util.HandlerUtils;

import java.io.IOException;
import java.security.cert.X509Certificate;
import java.time.Instant;
import java.time.LocalDateTime;
import java.time.ZoneId;
import java.time.ZonedDateTime;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.xml.stream.XMLStreamException;

import org.apache.axis2.AxisFault;
import org.apache.commons.lang.StringUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.synapse.MessageContext;
import org.apache.synapse.commons.json.JsonUtil;
import org.apache.synapse.core.axis2.Axis2MessageContext;
import org.apache.synapse.transport.passthru.util.RelayUtils;

/**
 * Handler responsible for UK specific validation of messages.
 */
public class UKJwsSignatureHandler extends JwsSignatureHandler {

    private static final Log log = LogFactory.getLog(UKJwsSignatureHandler.class);
    private static final String IAT_CLAIM_KEY = "http://openbanking.org.uk/iat";
    private static final String ISS_CLAIM_KEY = "http://openbanking.org.uk/iss";
    private static final String TAN_CLAIM_KEY = "http://openbanking.org.uk/tan";
    // ISS claim should be in format of OrgnizationID/SoftwareStatementID. Regex is shown below.
    private static final String ISS_OB_UK_FROMAT = "^([a-zA-Z0-9]{0,})\\/([a-zA-Z0-9]{0,})$";
    /**
     * Read from configuration once, when the class loads; configuration changes after that are not
     * seen.
     */
    private static final String[] VALID_TRUST_ANCHORS_LIST = UKSpecConfigParser.getInstance()
            .getMessegeSingingVaslidTrustedAnchors();
    private static final JWSAlgorithm JWS_SUPPORTED_ALG =
            JWSAlgorithm.parse(UKSpecConfigParser.getInstance().getMessegeSingingAlgorithm());
    private static final String[] VALID_CRITICAL_PARAMETERS_LIST;

    static {
        // Sorted once here so validateClaims can compare it with the sorted crit header values
        // using Arrays.equals, which makes the check ignore order.
        String[] tanList = {IAT_CLAIM_KEY, ISS_CLAIM_KEY, TAN_CLAIM_KEY};
        Arrays.sort(tanList);
        VALID_CRITICAL_PARAMETERS_LIST = tanList;
    }

    /**
     * All iat handling uses GMT, so an epoch-second value maps to the same instant whatever the
     * server's default zone is.
     */
    private static final ZoneId ZONE_ID = ZoneId.of("GMT");

    @Override
    public boolean validateClaims(MessageContext messageContext, JWSHeader claims,
                                  String applicationName) {

        if (log.isDebugEnabled()) {
            log.debug("Validating UK specific JWS header claims");
        }
        // In UK the 400 code should be given for any errors in claims.
        ErrorDTO errorDTO = new ErrorDTO();
        // The leading number is parsed as the HTTP status when the response is sent, so codes must
        // start with a numeric status and a space.
        errorDTO.setCode("400 BadRequest");
        errorDTO.setMessage("Failure validating X-JWS-Signature");

        // If algorithm is not the configured one then handler does not understand how to process other formats.
        if (claims.getAlgorithm() != JWS_SUPPORTED_ALG) {
            ErrorListItemDTO errorListItemDTO = new ErrorListItemDTO();
            errorListItemDTO.code("UK.OBIE.Signature.Malformed");
            errorListItemDTO.setMessage(String.format("Invalid Algorithm, Currently %s is only supported",
                    JWS_SUPPORTED_ALG.getName()));
            errorDTO.addErrorItem(errorListItemDTO);
        }

        // Validating KEY ID
        JWK matchingJWK = null;
        if (StringUtils.isEmpty(claims.getKeyID())) {
            ErrorListItemDTO errorListItemDTO = new ErrorListItemDTO();
            errorListItemDTO.code("UK.OBIE.Signature.MissingClaim");
            errorListItemDTO.setMessage("kid claim is missing");
            errorDTO.addErrorItem(errorListItemDTO);
        } else {
            JWKSet jwkSet;
            try {
                jwkSet = getJWKSetForApplication(applicationName);
            } catch (OpenBankingIdentityException e) {
                // An identity lookup failure ends validation at once with a 500, and any errors
                // already collected, such as a bad algorithm, are dropped.
                sendValidationFailure(messageContext, ValidationFailureCause.INTERNAL_SERVER_ERROR);
                // Returning false, where the failure is sent to the client already.
                return false;
            }
            // A kid that is absent from the application's set leaves matchingJWK null, so the iss
            // check in validateCriticalClaims is skipped.
            matchingJWK = jwkSet.getKeyByKeyId(claims.getKeyID());
            if (matchingJWK == null) {
                ErrorListItemDTO errorListItemDTO = new ErrorListItemDTO();
                errorListItemDTO.code("UK.OBIE.Signature.InvalidClaim");
                errorListItemDTO.setMessage("kid does not resolve to a valid certificate");
                errorDTO.addErrorItem(errorListItemDTO);
            }
        }

        // Validating CRITICAL PARAMETERS
        Set<String> criticalParametersSet = claims.getCriticalParams();

        // If no critical header parameters present in header, an error is added.
        if (criticalParametersSet == null) {
            ErrorListItemDTO errorListItemDTO = new ErrorListItemDTO();
            errorListItemDTO.code("UK.OBIE.Signature.MissingClaim");
            errorListItemDTO.setMessage("critical parameters claim missing");
            errorDTO.addErrorItem(errorListItemDTO);
        }

        if (criticalParametersSet != null) {
            // The crit set is copied and sorted so the comparison needs an exact match. An extra
            // name fails the same way as a missing one, e.g. {iat, iss} or {iat, iss, tan, x}.
            Object[] sentClaimObjs = claims.getCriticalParams().toArray();
            String[] sentClaims = Arrays.copyOf(sentClaimObjs, sentClaimObjs.length, String[].class);

            Arrays.sort(sentClaims);
            // Check whether the sent critical header parameters are exactly the required critical params.

            if (!Arrays.equals(VALID_CRITICAL_PARAMETERS_LIST, sentClaims)) {
                // There seems to be an mismatch of header params, adding error.
                ErrorListItemDTO errorListItemDTO = new ErrorListItemDTO();
                errorListItemDTO.code("UK.OBIE.Signature.MissingClaim");
                errorListItemDTO.setMessage("required critical parameters missing");
                errorDTO.addErrorItem(errorListItemDTO);
            }

            //Since critical parameter should be understood and validated, UK handler performs additional validations.
            List<ErrorListItemDTO> criticalClaimErrors = validateCriticalClaims(matchingJWK, claims);

            // Critical-claim errors are added to the same DTO, so the client gets every claim
            // failure in one response.
            criticalClaimErrors.forEach(errorDTO::addErrorItem);
        }

        // super.validateClaims runs only when no UK-specific error was found.
        if (!errorDTO.getError().isEmpty()) {
            sendValidationFailure(messageContext, errorDTO);
            // Returning false, where the failure is sent to the client already.
            return false;
        }
        return super.validateClaims(messageContext, claims, applicationName);
    }

    /**
     * This method runs additional validations in order to ensure other critical claims are valid if present.
     *
     * @param matchingJWK JWK having the public key received in kid header
     * @param claims      Header parameter claims
     * @return ErrorListItemDTOs for any mismatches in data
     */
    private List<ErrorListItemDTO> validateCriticalClaims(JWK matchingJWK, JWSHeader claims) {

        List<ErrorListItemDTO> errorItems = new ArrayList<>();

        // Validate for IAT
        // The iat claim must be a number value of a timestamp that is not in the future.
        Object iatCustomClaim = claims.getCustomParam(IAT_CLAIM_KEY);
        // The claim must be a Long. A value parsed as any other type, such as Integer, Double or
        // String, takes the else branch.
        if (iatCustomClaim != null && iatCustomClaim.getClass() == Long.class) {

            Long iatClaim = (Long) claims.getCustomParam(IAT_CLAIM_KEY);
            // The value is read as epoch seconds and compared to the current GMT time with no
            // allowance for clock skew, so an iat even one second ahead fails.
            LocalDateTime iatCreationTime =
                    LocalDateTime.ofInstant(Instant.ofEpochSecond(iatClaim), ZONE_ID);
            if (LocalDateTime.now(ZONE_ID).isBefore(iatCreationTime)) {
                ErrorListItemDTO errorListItemDTO = new ErrorListItemDTO();
                errorListItemDTO.code("UK.OBIE.Signature.InvalidClaim");
                errorListItemDTO.setMessage("iat claim validation failed");
                errorItems.add(errorListItemDTO);
            }
        } else {
            ErrorListItemDTO errorListItemDTO = new ErrorListItemDTO();
            errorListItemDTO.code("UK.OBIE.Signature.InvalidClaim");
            errorListItemDTO.setMessage("iat claim should a valid timestamp");
            errorItems.add(errorListItemDTO);
        }

        // Validate for ISS
        // iss claim should be a string, either of format orgID/softID or equal to the subject DN of a
        // certificate in the chain of the key received in kid header.

        Object issCustomClaim = claims.getCustomParam(ISS_CLAIM_KEY);
        String issClaim = issCustomClaim instanceof String ? (String) issCustomClaim : null;

        // A missing iss is reported here, and the format check below is skipped.
        if (issCustomClaim == null) {
            ErrorListItemDTO errorListItemDTO = new ErrorListItemDTO();
            errorListItemDTO.code("UK.OBIE.Signature.MissingClaim");
            errorListItemDTO.setMessage("iss claim missing");
            errorItems.add(errorListItemDTO);
        } else if (issClaim == null) {
            ErrorListItemDTO errorListItemDTO = new ErrorListItemDTO();
            errorListItemDTO.code("UK.OBIE.Signature.InvalidClaim");
            errorListItemDTO.setMessage("iss claim validation failed");
            errorItems.add(errorListItemDTO);
        }
        boolean issValid = false;
        Pattern obPattern = Pattern.compile(ISS_OB_UK_FROMAT);
        // iss is checked only when the kid resolved to a JWK. Without one, a present iss gets no
        // error of its own.
        if (matchingJWK != null && issClaim != null) {
            // ISS claim should be in format of OrgnizationID/SoftwareStatementID.

            Matcher issMatcher = obPattern.matcher(issClaim);

            // Both segments may be empty, so "/" matches, and so does "org1/ss2". Any character
            // outside letters and digits, e.g. "org-1/ss2", falls through to the subject DN check.
            if (issMatcher.matches() && issMatcher.groupCount() == 2) {

                // iss claim present and completely matching regex is valid enough for this implementation.
                if (log.isDebugEnabled()) {
                    log.debug("Directory specific ISS claim validation applicable");
                }

                issValid = true;
            } else {
                if (log.isDebugEnabled()) {
                    log.debug("SubjectDN ISS claim validation applicable");
                }
                // This matching criterional is based on subjectDN
                List<X509Certificate> x509Certificates = matchingJWK.getParsedX509CertChain();
                Iterator<X509Certificate> iterator = x509Certificates.iterator();

                while (iterator.hasNext()) {

                    X509Certificate certificate = iterator.next();
                    String subjectDN = certificate.getSubjectDN().getName();

                    // This is an exact, case-sensitive string match against each certificate's
                    // subject DN. The first match stops the loop.
                    issValid = issClaim.equals(subjectDN);
                    if (issValid) {
                        break;
                    }
                }
            }

            // iss claim did not match the required subjectDN in cert, adding failure.
            if (!issValid) {
                ErrorListItemDTO errorListItemDTO = new ErrorListItemDTO();
                errorListItemDTO.code("UK.OBIE.Signature.InvalidClaim");
                errorListItemDTO.setMessage("iss claim validation failed");
                errorItems.add(errorListItemDTO);
            }
        }

        // Validate for TAN
        // tan claim should be in list of valid trusted anchors.

        String tanClaim = (String) claims.getCustomParam(TAN_CLAIM_KEY);
        boolean tanValid = false;

        // An empty tan string is reported as missing, not as invalid.
        if (!StringUtils.isEmpty(tanClaim)) {

            // Only exact, case-sensitive equality with a configured anchor is accepted.
            for (String validTan : VALID_TRUST_ANCHORS_LIST) {

                tanValid = validTan.equals(tanClaim);

                if (tanValid) {
                    // Break this loop at point of identification.
                    break;
                }
            }

            if (!tanValid) {
                ErrorListItemDTO errorListItemDTO = new ErrorListItemDTO();
                errorListItemDTO.code("UK.OBIE.Signature.InvalidClaim");
                errorListItemDTO.setMessage("not a valid tan");
                errorItems.add(errorListItemDTO);
            }
        } else {
            ErrorListItemDTO errorListItemDTO = new ErrorListItemDTO();
            errorListItemDTO.code("UK.OBIE.Signature.MissingClaim");
            errorListItemDTO.setMessage("tan claim missing");
            errorItems.add(errorListItemDTO);
        }
        return errorItems;
    }

    /**
     * Retrieves the public JWK set of the application, from the cache if present.
     *
     * @param applicationName name of the application
     * @return {@link JWKSet} of the application
     * @throws OpenBankingIdentityException
     */
    private JWKSet getJWKSetForApplication(String applicationName)
            throws OpenBankingIdentityException {

        // Lookups are keyed by application name, so the identity service is called only when the
        // cache has no entry for that key.
        JWKSetCache jwkSetCache = new JWKSetCache();
        ApplicationIdentityService identityServiceInstance =
                OBGatewayDataHolder.getInstance().getApplicationIdentityService();
        return (JWKSet) jwkSetCache.getFromCacheOrRetrieve(JWKSetCacheKey.of(applicationName),
                () -> identityServiceInstance.getPublicJWKSet(applicationName, true));
    }

    @Override
    public Optional<Boolean> preProcessValidation(MessageContext messageContext, Map headerMap) {

        // A result from the parent class decides the outcome and is returned unchanged.
        Optional<Boolean> isApplicable = super.preProcessValidation(messageContext, headerMap);
        if (isApplicable.isPresent()) {
            return isApplicable;
        }

        String requestUri = messageContext.getTo().getAddress();
        List<String> mandatedAPIS = UKSpecConfigParser.getInstance().getMessegeSingingMandatedAPIs();

        // Any mandated entry that appears anywhere in the request address, ignoring case, makes
        // the signature mandatory. For example, "payments" matches ".../domestic-payments/1".
        boolean isMandated = mandatedAPIS.stream().anyMatch(url -> StringUtils.containsIgnoreCase(requestUri, url));
        if (isMandated) {
            // The header is looked up only under its lowercase name.
            if (!headerMap.containsKey("x-jws-signature")) {
                ErrorDTO errorDTO = new ErrorDTO();
                errorDTO.setCode("400 BadRequest");
                errorDTO.setMessage("Unable to process request");
                ErrorListItemDTO errorListItemDTO = new ErrorListItemDTO();
                errorListItemDTO.code("UK.OBIE.Signature.Missing");
                errorListItemDTO.setMessage("x-jws-signature missing");
                errorDTO.addErrorItem(errorListItemDTO);
                sendValidationFailure(messageContext, errorDTO);
                // false means the error response has already been sent.
                return Optional.of(false);
            }
        }

        // An empty result lets normal signature validation continue.
        return Optional.empty();
    }

    /**
     * This method contains differed critical claims list
     *
     * @return differed critical claims list
     * @see JwsSignatureHandler
     */
    @Override
    public Set<String> differedCriticalClaims() {

        // A new set is returned on each call, so callers cannot alter the shared array.
        return new HashSet<String>(Arrays.asList(VALID_CRITICAL_PARAMETERS_LIST));
    }

    /**
     * Builds the JWS header with the UK specific critical claims.
     *
     * @return JWSHeader.Builder
     * @see JwsSignatureHandler
     */
    @Override
    public JWSHeader.Builder buildClaims(String messagePayload) {
        JWSHeader.Builder builder = new JWSHeader.Builder(JWS_SUPPORTED_ALG);

        LocalDateTime currentTime = LocalDateTime.now(ZONE_ID);
        ZonedDateTime zonedDateTime = currentTime.atZone(ZONE_ID);

        // The crit header lists exactly the three names the validator requires.
        return builder.criticalParams(differedCriticalClaims())
                .customParam(ISS_CLAIM_KEY, UKSpecConfigParser.getInstance().getMessegeSingingOrganizationId())
                .customParam(TAN_CLAIM_KEY, UKSpecConfigParser.getInstance().getMessegeSingingTrustedAnchor())
                .customParam(IAT_CLAIM_KEY, zonedDateTime.toInstant().getEpochSecond());
    }

    @Override
    public void sendValidationFailure(MessageContext messageContext, ValidationFailureCause cause) {

        ErrorDTO errorDTO = new ErrorDTO();
        ErrorListItemDTO errorListItemDTO = new ErrorListItemDTO();

        // INTERNAL_SERVER_ERROR carries no error items; INVALID_SIGNATURE adds one.
        switch (cause) {
            case INTERNAL_SERVER_ERROR:
                errorDTO.setCode("500 Internal Server Error");
                errorDTO.setMessage("Internal Server Error occurred while processing JWS signature");
                break;
            case INVALID_SIGNATURE:
                errorDTO.setCode("403 Forbidden");
                errorDTO.setMessage("Invalid JWS Signature");

                errorListItemDTO.code("UK.OBIE.Signature.Invalid");
                errorListItemDTO.setMessage("Unable to validate signature");
                errorDTO.addErrorItem(errorListItemDTO);
                break;
        }

        sendValidationFailure(messageContext, errorDTO);
    }

    private void sendValidationFailure(MessageContext messageContext, ErrorDTO errorDTO) {

        org.apache.axis2.context.MessageContext axis2MessageContext =
                ((Axis2MessageContext) messageContext).getAxis2MessageContext();

        // Build the message
        try {
            // The incoming body is built and drained before the payload is replaced with the error
            // JSON. A failure here is only logged, and the error response is still sent.
            RelayUtils.buildMessage(axis2MessageContext);

            RelayUtils.consumeAndDiscardMessage(axis2MessageContext);
        } catch (XMLStreamException | IOException e) {
            log.error("Unable to Build and discard message", e);
        }

        String errorCode = errorDTO.getCode();
        // "400 BadRequest" gives 400, and "403 Forbidden" gives 403.
        int errorCodeInt = Integer.parseInt(errorCode.split(" ")[0]);

        // If serialization fails, the status is still sent, but with an empty body.
        String errorResponse = "";

        ObjectMapper mapper = new ObjectMapper();
        try {
            errorResponse = mapper.writeValueAsString(errorDTO);
        } catch (JsonProcessingException e) {
            log.error("Error while mapping the dto to json string", e);
        }

        try {
            JsonUtil.getNewJsonPayload(((Axis2MessageContext) messageContext).getAxis2MessageContext(),
                    errorResponse, true, true);
            org.wso2.carbon.apimgt.gateway.handlers.Utils.sendFault(messageContext, errorCodeInt);
        } catch (AxisFault axisFault) {
            log.error("Unable to build UK specific messege sent default error");
            // If the UK error body cannot be set, the request falls back to a plain 500.
            HandlerUtils.handleFailure(messageContext, 500, "Internal Server Error ");
        }
    }
}
