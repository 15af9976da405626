package com.miverex.finance.open.banking.event.notifications.uk300.mgt.data.util;

import com.google.gson.FieldNamingPolicy;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.miverex.finance.open.banking.event.notifications.uk300.common.exception.EventNotificationException;
import com.miverex.finance.open.banking.event.notifications.uk300.mgt.model.callback.Links;
import com.miverex.finance.open.banking.event.notifications.uk300.mgt.model.callback.Meta;
import com.miverex.finance.open.banking.event.notifications.uk300.mgt.model.callback.NotificationCallbackUrlPutRequest;
import com.miverex.finance.open.banking.event.notifications.uk300.mgt.model.callback.NotificationCallbackUrlRequest;
import com.miverex.finance.open.banking.event.notifications.uk300.mgt.model.callback.NotificationCallbackUrlRequestData;
import com.miverex.finance.open.banking.event.notifications.uk300.mgt.model.callback.NotificationCallbackUrlResponse;
import com.miverex.finance.open.banking.event.notifications.uk300.mgt.model.callback.NotificationCallbackUrlResponseData;
import com.miverex.finance.open.banking.event.notifications.uk300.mgt.model.callback.NotificationCallbackUrlsResponse;
import com.miverex.finance.open.banking.event.notifications.uk300.mgt.model.callback.NotificationCallbackUrlsResponseData;
import com.miverex.finance.open.banking.event.notifications.uk300.mgt.util.NotificationStatusEnum;
import com.miverex.finance.open.banking.event.notifications.uk300.mgt.util.NotifierConfigUtil;

/**
 * Util functions to be used within.
 */
public class NotificationsUtil {


    /**
     * Create a new NotificationCallbackUrlResponse object, for "POST /callback-urls" API response.
     * @param callbackUrlId       callbackUrlId
     * @param clientId            clientId
     * @param requestData         request data
     * @param status              status
     * @return newly created NotificationCallbackUrlResponse
     * @throws EventNotificationException exception
     */
    public static NotificationCallbackUrlResponse getNotificationCallbackUrlResponse(String callbackUrlId,
                                        String clientId, NotificationCallbackUrlRequest requestData,
                                        NotificationStatusEnum status) throws EventNotificationException {

        // requestData and its data must be non-null; this overload does not check them before
        // reading url and version.
        NotificationCallbackUrlResponse response = new NotificationCallbackUrlResponse();
        NotificationCallbackUrlResponseData data = new NotificationCallbackUrlResponseData();

        response.setClientId(clientId);
        data.setCallbackUrlId(callbackUrlId);
        data.setUrl(requestData.getData().getUrl());
        data.setVersion(requestData.getData().getVersion());
        response.setData(data);
        response.setStatus(status);

        Links links = new Links();
        // The self link is the configured base URL plus "/callback-urls/". With a base of X, the
        // link is "X/callback-urls/".
        links.setSelf(NotifierConfigUtil.getInstance().getConfigData("NotificationAPIUrl") + "/callback-urls/");
        response.setLinks(links);

        Meta meta = new Meta();
        // Total pages is always 1; no paging is done.
        meta.setTotalPages(1);
        response.setMeta(meta);

        return response;
    }

    /**
     * Create a new NotificationCallbackUrlResponse object, for "PUT /callback-urls/{callbackUrlId}" API response.
     * @param clientId                       clientId
     * @param requestData                    request data
     * @param status                         status
     * @return newly created NotificationCallbackUrlResponse
     * @throws EventNotificationException exception
     */
    public static NotificationCallbackUrlResponse getNotificationCallbackUrlResponse(String clientId,
                                                                                     NotificationCallbackUrlPutRequest
                                                                                             requestData,
                                                                                     NotificationStatusEnum status)
            throws EventNotificationException {

        // Checked up front so that missing data raises EventNotificationException rather than a
        // NullPointerException when the self link is built below.
        if (requestData.getData() == null) {
            throw new EventNotificationException("No data retrieved from DB " +
                    "relevant to data section of the response.");
        }

        NotificationCallbackUrlResponse response = new NotificationCallbackUrlResponse();

        // clientId is optional. When it is null, the field keeps whatever the new response object
        // starts with.
        if (clientId != null) {
            response.setClientId(clientId);
        }

        // The request's data object is placed in the response as-is. Later changes to it show in
        // the response.
        response.setData(requestData.getData());
        response.setStatus(status);

        Links links = new Links();

        // Unlike the POST response, this self link ends with the callback url ID, e.g.
        // "X/callback-urls/abc".
        links.setSelf(NotifierConfigUtil.getInstance().getConfigData("NotificationAPIUrl") +
                "/callback-urls/" + requestData.getData().getCallbackUrlId());
        response.setLinks(links);

        Meta meta = new Meta();
        meta.setTotalPages(1);
        response.setMeta(meta);

        return response;
    }

    /**
     * Create a new NotificationCallbackUrlsResponse, combining data, clientId and status.
     * @param urlsResponse              urls response data retrieved from DB.
     * @param clientId                  clientId
     * @param status                    status of the response
     * @param specVersion               specVersion
     * @return  newly created NotificationCallbackUrlsResponse object
     * @throws EventNotificationException exception
     */
    public static NotificationCallbackUrlsResponse getNotificationCallbackUrlsResponse(
            NotificationCallbackUrlsResponseData urlsResponse, String clientId, NotificationStatusEnum status,
            String specVersion) throws EventNotificationException {

        NotificationCallbackUrlsResponse response = new NotificationCallbackUrlsResponse();

        // Only a null result is rejected. An empty data object passes through as a valid response.
        if (urlsResponse == null) {
            throw new EventNotificationException("No data retrieved from DB " +
                    "relevant to data section of NotificationCallbackUrls response.");
        }

        if (clientId != null) {
            response.setClientId(clientId);
        }

        response.setData(urlsResponse);
        response.setStatus(status);

        // The spec version is set only on the list response, not on the single-url responses.
        response.setSpecVersion(specVersion);

        Links links = new Links();

        links.setSelf(NotifierConfigUtil.getInstance().getConfigData("NotificationAPIUrl") +
                "/callback-urls/");
        response.setLinks(links);

        Meta meta = new Meta();
        meta.setTotalPages(1);
        response.setMeta(meta);

        return response;
    }

    /**
     * Create a new empty NotificationCallbackUrlsResponse, combining the TPP's clientId and status.
     * @param clientId                  clientId
     * @param status                    status of the response
     * @return  newly created NotificationCallbackUrlsResponse object
     * @throws EventNotificationException exception
     */
    public static NotificationCallbackUrlsResponse getNotificationCallbackUrlsErrorResponse(String clientId,
              NotificationStatusEnum status) throws EventNotificationException {

        // The error response carries only clientId and status. Data, links and meta stay unset.
        NotificationCallbackUrlsResponse response = new NotificationCallbackUrlsResponse();

        if (clientId != null) {
            response.setClientId(clientId);
        }

        response.setStatus(status);

        return response;
    }

    /**
     * Converts a JSON string written by CommonUtil#toJSON into a request data object.
     * @param jsonData              JSON string with data
     * @return request data object
     */
    public static NotificationCallbackUrlRequestData getRequestFromJSON(String jsonData) {
        // Read with the UPPER_CAMEL_CASE names it was written with, so values keep their case. Empty
        // input makes Gson return null.
        Gson gson = new GsonBuilder().setFieldNamingPolicy(FieldNamingPolicy.UPPER_CAMEL_CASE).create();
        NotificationCallbackUrlRequestData requestData = gson.fromJson(jsonData,
                                                            NotificationCallbackUrlRequestData.class);
        return requestData;
    }
}
