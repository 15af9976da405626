/*
 * Subscribes an application to the store APIs that its software roles call for. mediate derives
 * the store base URL from the APIStore.URL setting and builds the search and subscribe URLs from
 * configured resource paths or built-in defaults. It fetches the API list with a GET, then reads
 * the softwareRoles and accessToken message properties and POSTs one subscription list.
 * getApiSubscribeBody picks the APIs by matching each role's configured contexts against the
 * fetched list. appId comes only from setAppId, so it stays null unless set before mediate runs.
 */
package com.miverex.finance.open.banking.gateway.uk;

import com.miverex.finance.open.banking.common.config.uk.UKSpecConfigParser;
import com.miverex.finance.open.banking.gateway.internal.OBGatewayDataHolder;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.List;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.ContentType;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClientBuilder;
import org.apache.synapse.MessageContext;
import org.apache.synapse.mediators.AbstractMediator;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.wso2.carbon.apimgt.impl.APIManagerConfiguration;

/**
 * This mediator subscribes the application to the APIs relevant to its software roles.
 */
public class ApiSubscriptionMediator extends AbstractMediator {

    private static final Log log = LogFactory.getLog(ApiSubscriptionMediator.class);

    private String appId;

    public boolean mediate(MessageContext messageContext) {

        String apiSearchResource = "/api/am/store/v0.14/apis";
        String apiSubsribeResource = "/api/am/store/v0.14/subscriptions/multiple";
        UKSpecConfigParser parser = UKSpecConfigParser.getInstance();

        APIManagerConfiguration config = OBGatewayDataHolder.getInstance().
                getApiManagerConfigurationService().getAPIManagerConfiguration();

        String apimStoreHostname = config.getFirstProperty("APIStore.URL");

        // Keeps only the text before the first "/store", so a value of the form X/store/ becomes
        // X, the root for both REST resources.
        apimStoreHostname = apimStoreHostname.split("/store")[0];
        String apiSearchURL;
        // A non-empty resource path from the UK spec config replaces the built-in default path;
        // the subscribe URL below follows the same rule.
        if (StringUtils.isNotEmpty(parser.getApiSearchResource())) {
            apiSearchURL = apimStoreHostname.concat(parser.getApiSearchResource());
        } else {
            apiSearchURL = apimStoreHostname.concat(apiSearchResource);
        }

        if (log.isDebugEnabled()) {
            log.debug("API retrieval Url : " + apiSearchURL);
        }

        String apiSubscribeURL;
        if (StringUtils.isNotEmpty(parser.getApiSubscribeResource())) {
            apiSubscribeURL = apimStoreHostname.concat(parser.getApiSubscribeResource());
        } else {
            apiSubscribeURL = apimStoreHostname.concat(apiSubsribeResource);
        }
        if (log.isDebugEnabled()) {
            log.debug("API Subscribe Url : " + apiSubscribeURL);
        }
        JSONObject apis;
        try {
            // On a non-200 status getApis returns an empty object rather than throwing, so that
            // case fails later, when subscribeApis looks for its "list" array.
            apis = getApis(apiSearchURL);
        } catch (IOException e) {
            log.error("Error while retrieving APIs", e);
            return false;
        } catch (JSONException e) {
            log.error("Error while retrieving API details", e);
            return false;
        }
        // Expects the softwareRoles property to hold a JSON object whose "data" array lists role
        // names as strings.
        JSONObject roles = new JSONObject(messageContext.getProperty("softwareRoles").toString());
        JSONArray softwareRoles = roles.getJSONArray("data");
        String token = messageContext.getProperty("accessToken").toString();
        try {
            // True means the subscribe POST finished without an exception; a non-200 subscribe
            // status is only logged and still reaches this return.
            subscribeApis(apiSubscribeURL, softwareRoles, apis, token, getAppId());
            return true;
        } catch (IOException e) {
            log.error("Error while subscribing APIs", e);
            return false;
        } catch (JSONException e) {
            log.error("Error while subscribing APIs", e);
            return false;
        }
    }

    public String getAppId() {

        return appId;
    }

    public void setAppId(String appId) {

        this.appId = appId;
    }

    /**
     * Joins the body lines without separators and parses them as one JSON object, so a body that
     * is empty or not a JSON object throws JSONException.
     */
    private JSONObject getResponse(HttpResponse response) throws IOException, JSONException {

        StringBuilder result = new StringBuilder();

        try (BufferedReader bufferedReader = new BufferedReader(
                new InputStreamReader(response.getEntity().getContent(), StandardCharsets.UTF_8))) {
            String line;
            while ((line = bufferedReader.readLine()) != null) {
                result.append(line);
            }
        }
        return new JSONObject(result.toString());
    }

    private JSONObject getApis(String url) throws IOException, JSONException {

        JSONObject apis;
        // Each call builds its own HTTP client, and try-with-resources closes it once the response
        // is handled.
        try (CloseableHttpClient client = HttpClientBuilder.create().build()) {
            HttpGet request = new HttpGet(url);
            HttpResponse response = client.execute(request);
            if (response.getStatusLine().getStatusCode() != 200) {
                log.error("Retrieving APIs failed with status code: " +
                        response.getStatusLine().getStatusCode());
                apis = new JSONObject();
            } else {
                apis = getResponse(response);
            }
        }

        return apis;
    }

    private JSONObject subscribeApis(String url, JSONArray softwareRoles, JSONObject apis,
                                     String token, String appId) throws IOException, JSONException {

        JSONObject response;
        // The body is built before any connection opens, so a missing "list" array or a malformed
        // API entry throws here and no POST is sent.
        JSONArray requestBody = getApiSubscribeBody(softwareRoles, apis.getJSONArray("list"), appId);

        try (CloseableHttpClient client = HttpClientBuilder.create().build()) {
            HttpPost request = new HttpPost(url);
            request.addHeader("Authorization", "Bearer " + token);
            request.setEntity(new StringEntity(requestBody.toString(), ContentType.create("application/json")));
            HttpResponse res = client.execute(request);
            if (res.getStatusLine().getStatusCode() != 200) {
                log.error("Retrieving APIs failed with status code: " +
                        res.getStatusLine().getStatusCode());
                response = new JSONObject();
            } else {
                // The only marker of success; a failed POST returns an empty object instead.
                response = new JSONObject().put("success", "true");
            }
        }

        return response;
    }

    /**
     * Loops roles, then each role's configured contexts, then every fetched API, adding an
     * Unlimited-tier entry for each context match. Nothing removes repeats: if roles A and B both
     * list context /x and one API has that context, the body holds two identical entries. A role
     * with no matching API adds nothing, and an empty body is still posted.
     */
    private JSONArray getApiSubscribeBody(JSONArray softwareRoles, JSONArray apiList, String appId) {

        JSONArray requestBody = new JSONArray();

        for (int i = 0; i < softwareRoles.length(); i++) {
            String role = softwareRoles.getString(i);
            List<String> apiDetails = UKSpecConfigParser.getInstance().getApiSubscribeDetails(role);
            for (String api : apiDetails) {
                for (int x = 0; x < apiList.length(); x++) {
                    // getString throws JSONException if an API entry has no context.
                    String context = apiList.getJSONObject(x).getString("context");
                    if (api.equals(context)) {
                        JSONObject requestBodyItem = new JSONObject();
                        requestBodyItem.put("tier", "Unlimited");
                        requestBodyItem.put("apiIdentifier", apiList.getJSONObject(x).getString("id"));
                        requestBodyItem.put("applicationId", appId);
                        requestBody.put(requestBodyItem);
                    }
                }
            }
        }
        return requestBody;
    }
}
