/*
 * Publishes one authentication event for analytics when the UK spec config enables MA. The request
 * object JWT is read from the wrapped servlet request when the status is
 * "AuthenticationAttempted", and from the context's query string otherwise. The consent id is then
 * read from the JWT body, and ReportingUtil supplies the request type and user id. These are
 * published together with the current authenticator and a redirect approach.
 */
package com.miverex.finance.open.banking.management.information.reporting.data.retriever.service;

import com.miverex.finance.open.banking.common.config.uk.UKSpecConfigParser;
import com.miverex.finance.open.banking.management.information.reporting.common.model.AuthenticationRequest;
import com.miverex.finance.open.banking.management.information.reporting.common.service.OBReportingDataService;
import com.miverex.finance.open.banking.management.information.reporting.common.util.AnalyticsUtil;
import com.miverex.finance.open.banking.management.information.reporting.data.retriever.util.ReportingUtil;

import java.io.UnsupportedEncodingException;
import java.time.Instant;
import java.util.Map;

import org.json.JSONObject;
import org.wso2.carbon.identity.application.authentication.framework.config.model.graph.js.JsAuthenticationContext;
import org.wso2.carbon.identity.application.authentication.framework.context.AuthenticationContext;
import org.wso2.carbon.identity.application.authentication.framework.context.TransientObjectWrapper;
import org.wso2.carbon.identity.application.authentication.framework.model.AuthenticationFrameworkWrapper;

/**
 * Authentication Data Extractor Service Implementation
 */
public class AuthenticationDataRetrieverServiceImpl implements AuthenticationDataRetrieverService {

    //  initialize variables to store paramMap
    private Map<String, String> queryParamsMap;
    /**
     * Status that selects the servlet-request source for the JWT; any other status, such as
     * success or failure, reads it from the query string instead.
     */
    private static final String AUTHENTICATION_ATTEMPTED = "AuthenticationAttempted";
    private static final String AUTHENTICATION_APPROACH_REDIRECT = "Redirect";

    @Override
    public void authenticationDataExtractor(JsAuthenticationContext context, String authenticationStatus) throws UnsupportedEncodingException {
        OBReportingDataService obReportingDataService = AnalyticsUtil.getAnalyticsDataRetrieverService();

        // When MA is disabled the method returns without decoding or publishing anything.
        if (UKSpecConfigParser.getInstance().isMAEnabled()) {
            JSONObject body;
            // Whole seconds since the epoch, taken before any decoding, so the event time is the
            // call time.
            long unixTimestamp = Instant.now().getEpochSecond();

            // get the request jwt from the context and decode it
            if (AUTHENTICATION_ATTEMPTED.equals(authenticationStatus)) {
                // decodeJWT decodes only the header and body segments of the request object, and
                // the signature segment is not used.
                JSONObject request =  ReportingUtil.decodeJWT(
                        ((AuthenticationFrameworkWrapper) ((TransientObjectWrapper) ((AuthenticationContext)
                                context.getWrapped()).getParameter("HttpServletRequest")).getWrapped()).getParameter(
                                "request"));
                body = request.getJSONObject("body");
            } else {
                //  get the parameter map from the AuthenticationContext
                String queryParam = ((AuthenticationContext)context.getWrapped()).getQueryParams();

                //  decode the query string with the url decoder
                queryParamsMap = ReportingUtil.decodeQueryString(queryParam);
                // The "request" query parameter holds the JWT; queryParamsMap is an instance field
                // overwritten by each call on this path.
                JSONObject request = ReportingUtil.decodeJWT(queryParamsMap.get("request"));
                body = request.getJSONObject("body");
            }

            // get consent id from the request body
            String consentId = ReportingUtil.getConsentId(body);

            //  get the request type from scope parameter
            String requestType = ReportingUtil.getRequestTypeFromContext(context, authenticationStatus);
            // getUserId returns an empty string for "AuthenticationAttempted", so attempted events
            // carry no user.
            String userId = ReportingUtil.getUserId(context, authenticationStatus);
            String authenticationStep = ((AuthenticationContext) context.getWrapped()).getCurrentAuthenticator();

            // The approach is always "Redirect" and the sixth argument is always null.
            obReportingDataService.publishAuthenticationDataToAnalytics(
                    new AuthenticationRequest(consentId, userId, authenticationStatus, authenticationStep, requestType,
                            null, AUTHENTICATION_APPROACH_REDIRECT, unixTimestamp));
        }
    }
}
