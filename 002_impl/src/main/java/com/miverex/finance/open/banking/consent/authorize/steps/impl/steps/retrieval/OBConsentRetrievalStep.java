/*
 * Fills the JSON response of consent retrieval with the consent's core fields. It first resolves
 * the transaction type and the application names through ConsentRetrieveHandler, and stops with
 * false if either fails or the type is unset. Default and consentmgt types get the core fields
 * plus the data map copied in, and always succeed. Other types also load their consent data set,
 * and AU-region consents also get a filtered scope list and the data clusters those scopes ask
 * for. addJSONData runs before each copy so that its defaults end up in the response.
 */
package com.miverex.finance.open.banking.consent.authorize.steps.impl.steps.retrieval;

import com.miverex.finance.open.banking.consent.authorize.steps.impl.handler.retreival.ConsentRetrieveHandler;
import com.miverex.finance.open.banking.consent.authorize.steps.impl.util.ConsentConstants;
import com.miverex.finance.open.banking.consent.authorize.steps.model.ConsentData;
import com.miverex.finance.open.banking.consent.authorize.steps.model.ConsentRetrievalStep;

import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.json.simple.JSONArray;
import org.json.simple.JSONObject;

public class OBConsentRetrievalStep implements ConsentRetrievalStep {

    private static final Log log = LogFactory.getLog(OBConsentRetrievalStep.class);

    @Override
    public boolean execute(ConsentData consentData, JSONObject jsonObject) {
        // Application names are only resolved once the transaction type is set, so the first
        // failure skips the second call.
        Boolean success = ConsentRetrieveHandler.setTransactionType(consentData);
        if (success) {
            success = ConsentRetrieveHandler.setApplicationNames(consentData);
        }

        if (consentData.getType() != null && success) {
            // "default" is matched case-sensitively here, while "consentmgt" below ignores case.
            if (consentData.getType().equals("default")) {
                String scopeString = consentData.getScopeString();
                addScopesArray(scopeString, jsonObject);
                addJSONData(consentData, jsonObject);
                // Copied after addJSONData so the filled-in core fields reach the response; every
                // branch keeps the same order.
                jsonObject.putAll(consentData.getDataMap());
                return true;
            } else if (consentData.getType().equalsIgnoreCase("consentmgt")) {
                addJSONData(consentData, jsonObject);
                jsonObject.putAll(consentData.getDataMap());
                return true;
            }
            // The data set result becomes the return value, but the response is still filled even
            // when it is false.
            success = ConsentRetrieveHandler.getConsentDataSet(consentData);
            addJSONData(consentData, jsonObject);
            jsonObject.putAll(consentData.getDataMap());
            // Region "AU" is matched case-sensitively. A blank scope string adds no openid_scopes,
            // and the cluster step then logs an error and adds nothing.
            if ("AU".equals(consentData.getRegion())) {
                String scopeString = consentData.getScopeString();
                addScopesArray(scopeString, jsonObject);
                addRequestedDataClusters(jsonObject);
            }
            return success;
        } else {
            log.error("Stopping steps execution since type and app name not set properly");
            return false;
        }
    }

    private void addJSONData(ConsentData consentData, JSONObject jsonObject) {
        // Each field is added only when the data map lacks that key and the value is non-null, so
        // entries already in the map take precedence.
        if (!consentData.getDataMap().containsKey("consent_id") && consentData.getConsentId() != null) {
            consentData.addData("consent_id", consentData.getConsentId());
        }

        if (!consentData.getDataMap().containsKey("type") && consentData.getType() != null) {
            consentData.addData("type", consentData.getType());
        }

        if (!consentData.getDataMap().containsKey("client_id") && consentData.getClientId() != null) {
            consentData.addData("client_id", consentData.getClientId());
        }

        if (!consentData.getDataMap().containsKey("user_id") && consentData.getUserId() != null) {
            consentData.addData("user_id", consentData.getUserId());
        }

        if (!consentData.getDataMap().containsKey("application") && consentData.getApplication() != null) {
            consentData.addData("application", consentData.getApplication());
        }

        if (!consentData.getDataMap().containsKey("region") && consentData.getRegion() != null) {
            consentData.addData("region", consentData.getRegion());
        }
    }

    private void addScopesArray(String scopeString, JSONObject jsonObject) {

        if (StringUtils.isNotBlank(scopeString)) {
            // Splits on single spaces and drops openid in any case, so "openid
            // bank:accounts.basic:read" gives ["bank:accounts.basic:read"]. Runs of spaces leave
            // empty entries in the list.
            List<String> openIdScopes = Stream.of(scopeString.split(" "))
                    .filter(x -> !(StringUtils.equalsIgnoreCase(x, "openid"))).collect(Collectors.toList());
            JSONArray scopeArray = new JSONArray();
            scopeArray.addAll(openIdScopes);
            jsonObject.put("openid_scopes", scopeArray);
        }
    }

    /**
     * Builds one {title, data} item per heading of each scope found in AU_DATA_CLUSTER. Scopes with
     * no entry are logged and skipped.
     */
    private void addRequestedDataClusters(JSONObject jsonObject) {
        if (!jsonObject.containsKey("openid_scopes")) {
            log.error("Error: Scopes are not found in consent data.");
            return;
        }
        JSONArray dataCluster = new JSONArray();
        JSONArray scopes = (JSONArray) jsonObject.get("openid_scopes");
        for (int i = 0; i < scopes.size(); i++) {
            String scope = scopes.get(i).toString();
            // Each scope is looked up by its exact name, with no case folding.
            Map<String, List<String>> cluster = ConsentConstants.AU_DATA_CLUSTER.get(scope);
            if (cluster == null) {
                log.warn("No data found for scope: " + scope + " requested by " + jsonObject.get("client_id"));
                continue;
            }
            for (Map.Entry<String, List<String>> entry : cluster.entrySet()) {
                JSONObject dataClusterItem = new JSONObject();
                dataClusterItem.put("title", entry.getKey());
                JSONArray requestedData = new JSONArray();
                requestedData.addAll(entry.getValue());
                dataClusterItem.put("data", requestedData);
                dataCluster.add(dataClusterItem);
            }
        }
        // Stored even when no scope matched, which gives an empty array.
        jsonObject.put("data_requested", dataCluster);
    }
}
