package com.miverex.finance.open.banking.consent.authorize.steps.impl.util;

import java.io.IOException;
import java.net.URI;
import java.net.URLEncoder;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.stream.Collectors;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Reads account data from the bank's back end.
 */
public class DataRetreivalUtil {

    private static final Log log = LogFactory.getLog(DataRetreivalUtil.class);

    /**
     * Sends a GET to the accounts endpoint, with the parameters as query parameters.
     *
     * @param url        the endpoint
     * @param parameters query parameters
     * @param headers    request headers
     * @return the response body, or null when the call fails or does not answer 200
     */
    public static String getAccountsFromEndpoint(String url, Map<String, String> parameters,
                                                 Map<String, String> headers) {
        String query = parameters.entrySet().stream().filter(parameter -> parameter.getValue() != null)
                .map(parameter -> URLEncoder.encode(parameter.getKey(), StandardCharsets.UTF_8) + "="
                        + URLEncoder.encode(parameter.getValue(), StandardCharsets.UTF_8))
                .collect(Collectors.joining("&"));
        try {
            HttpRequest.Builder request = HttpRequest.newBuilder(URI.create(query.isEmpty() ? url : url + "?" + query));
            headers.forEach(request::header);
            HttpResponse<String> response = HttpClient.newHttpClient().send(request.GET().build(),
                    HttpResponse.BodyHandlers.ofString());
            if (response.statusCode() != 200) {
                log.error("Accounts endpoint " + url + " answered " + response.statusCode());
                return null;
            }
            return response.body();
        } catch (IOException | IllegalArgumentException e) {
            log.error("Error while retrieving accounts from " + url, e);
            return null;
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            return null;
        }
    }
}
