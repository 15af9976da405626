/*
 * Sends event notifications to a client's callback URL and retries failed ones on a single
 * background schedule. sendEventNotification stores each request as PENDING, posts a signed JWT
 * and marks the notification SENT on status 200. On any other status it increments the stored
 * retry count and calls retryRequest, which builds the retry task and passes it to changeDelay for
 * scheduling. refreshNextNotification loads the notification due next and marks expired ones
 * FAILED. All static state is guarded by the EventNotifierService class lock, which the static
 * synchronized methods and the synchronized blocks share.
 */
package com.miverex.finance.open.banking.event.notifications.uk300.mgt.service;

import com.miverex.finance.open.banking.common.config.uk.UKSpecConfigParser;
import com.miverex.finance.open.banking.event.notifications.uk300.common.exception.EventNotificationException;
import com.miverex.finance.open.banking.event.notifications.uk300.common.util.CommonUtil;
import com.miverex.finance.open.banking.event.notifications.uk300.common.util.UUIDGenerator;
import com.miverex.finance.open.banking.event.notifications.uk300.mgt.model.notifier.Notification;
import com.miverex.finance.open.banking.event.notifications.uk300.mgt.util.EventNotifierUtil;
import com.miverex.finance.open.banking.event.notifications.uk300.mgt.util.NotificationStatusEnum;
import com.miverex.finance.open.banking.event.notifications.uk300.mgt.util.NotifierConfigUtil;

import java.io.IOException;
import java.sql.Timestamp;
import java.util.Date;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

import javax.ws.rs.core.Response;

import net.minidev.json.JSONObject;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.http.HttpStatus;
import org.apache.http.client.methods.CloseableHttpResponse;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.ContentType;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.CloseableHttpClient;

/**
 * Event Notifier Service sends notifications to the relevant tpps as required.
 */
public class EventNotifierService {

    private static Log log = LogFactory.getLog(EventNotifierService.class);
    /**
     * Created by retryRequest with one thread, so retries never run in parallel; changeDelay needs
     * it to exist already.
     */
    private static ScheduledExecutorService executor;
    /**
     * The retry task, rebuilt on every retryRequest call and scheduled by changeDelay.
     */
    private static Runnable runnable;
    /**
     * Handle of the current schedule, replaced by each changeDelay call and cancelled when nothing
     * is pending. The task reads it, so it must be set before the task first runs.
     */
    private static ScheduledFuture<?> future;
    /**
     * Cache of the notification due next, overwritten by each refreshNextNotification call; an id
     * of null means nothing is pending.
     */
    private static Notification nextNotification = new Notification();
    private static NotifierConfigUtil configUtil = NotifierConfigUtil.getInstance();

    /**
     * Send event notification.
     *
     * @param resourceId   resource identifier
     * @param resourceType resource type
     * @param resourceLink link to access the resource
     * @param version      version of the resource
     * @param clientId     destination client
     * @return Response
     */
    public static Response sendEventNotification(String resourceId, String resourceType, String resourceLink,
                                                 String version, String clientId) {
        String isEnabled = configUtil.getConfigData("IsEnabled");

        // Any value other than "true", in any letter case, yields a 403 error body, and nothing is
        // stored or sent.
        if (!isEnabled.equalsIgnoreCase("true")) {
            return Response.status(Response.Status.FORBIDDEN).entity(CommonUtil.getErrorDTO(
                    "403 Forbidden",
                    "Request Forbidden",
                    "403 Forbidden",
                    "Requested feature is not enabled in this solution",
                    null)
            ).build();
        }

        Notification notification = new Notification();
        notification.setResourceId(resourceId);
        notification.setResourceType(resourceType);
        notification.setResourceLink(resourceLink);
        notification.setVersion(version);
        notification.setClientId(clientId);

        String notificationId;
        // A new notification is stored as PENDING with a try count of 0 before the first send, so
        // a failed send leaves a row that the retry task can pick up.
        int tryCount = 0;
        int httpResponseStatus;
        TppNotificationServiceImpl tppNotificationService = TppNotificationServiceImpl.getInstance();
        try {
            NotificationStatusEnum status = NotificationStatusEnum.PENDING;
            notificationId = tppNotificationService.storeNotification(resourceId, resourceType, resourceLink,
                    version, clientId, status, tryCount);
            httpResponseStatus = sendNotificationRequest(notification);
            // Only status 200 counts as delivered; any other code, including the 444 returned on
            // I/O errors, takes the retry path.
            if (httpResponseStatus == HttpStatus.SC_OK) {
                tppNotificationService.updateNotificationStatus(notificationId, NotificationStatusEnum.SENT);
            } else {
                // Runs under the class lock so that the refresh, the count increment and the
                // rescheduling do not interleave with a running retry task.
                synchronized (EventNotifierService.class) {
                    // On failure, the retry count of the stored notification is incremented.
                    refreshNextNotification();
                    tppNotificationService.incrementNotificationRetryCount(notificationId);
                    retryRequest();
                }
            }
        } catch (EventNotificationException e) {
            // Errors from storage, status updates or JWT signing end in a 400 response. A send
            // that only got a non-200 status still reaches the 201 response, because the
            // notification stays stored for retry.
            log.error("Error occurred while preparing notification request", e);
            return Response.status(Response.Status.BAD_REQUEST).entity("{\n" +
                    "\t\"Error\": \"Event notification request failed.\"\n" +
                    "}").build();
        }
        return Response.status(Response.Status.CREATED).entity("{\n" +
                "\t\"Success\": \"Event notification request created.\"\n" +
                "}").build();
    }

    /**
     * Send event notification request.
     *
     * @param notification Notification
     * @return http response status
     * @throws EventNotificationException on error
     */
    private static int sendNotificationRequest(Notification notification) throws EventNotificationException {
        // A client is obtained on each call and closed on both the success path and the I/O error
        // path.
        CloseableHttpClient client = EventNotifierUtil.getHttpClient();
        String xFapiFinancialId = UKSpecConfigParser.getInstance().getXFapiFinancialId();

        String resourceId = notification.getResourceId();
        String resourceType = notification.getResourceType();
        String resourceLink = notification.getResourceLink();
        String version = notification.getVersion();
        String clientId = notification.getClientId();

        try {
            JSONObject requestJson = EventNotifierUtil.getRequestJSON(resourceId, resourceType, resourceLink,
                    version, clientId);
            // The string returned by getSignedJwt, not the raw JSON, becomes the POST body, sent
            // as application/json.
            String requestJWT = EventNotifierUtil.getSignedJwt(requestJson, null);

            String callbackUrl = EventNotifierUtil.getCallbackUrl(clientId);
            HttpPost httpPost = new HttpPost(callbackUrl);
            StringEntity entity;
            entity = new StringEntity(requestJWT, ContentType.APPLICATION_JSON);
            httpPost.setEntity(entity);
            httpPost.setHeader("Content-type", "application/json");
            httpPost.setHeader("x-fapi-financial-id", xFapiFinancialId);
            httpPost.setHeader("x-fapi-interaction-id", UUIDGenerator.generateUUID());

            try {
                CloseableHttpResponse response = client.execute(httpPost);
                httpPost.releaseConnection();
                client.close();
                // The status code is read after the connection is released and the client is
                // closed; only the status line is used.
                return response.getStatusLine().getStatusCode();
            } catch (IOException e) {
                log.error("Error sending http request to the endpoint" + callbackUrl + ". Will retry in " +
                        "few seconds.");
                httpPost.releaseConnection();
                try {
                    client.close();
                } catch (IOException closeException) {
                    log.error("Error closing http client", closeException);
                }
                // Returned in place of an HTTP status when the request cannot be sent, so callers
                // treat a transport failure like a rejected request.
                return 444;
            }

        } catch (EventNotificationException e) {
            log.error("Error while creating notification jwt", e);
            throw new EventNotificationException("Error occurred while preparing notification jwt for the " +
                    "client with ID: '%s'", clientId, e);
        }
    }

    /**
     * Retry failed requests.
     */
    public static synchronized void retryRequest() throws EventNotificationException {
        // Get service instance.
        TppNotificationServiceImpl tppNotificationService = TppNotificationServiceImpl.getInstance();

        // Kept across calls, so later retryRequest calls reuse the same single-thread executor.
        if (executor == null) {
            executor = Executors.newScheduledThreadPool(1);
        }

        // Task to retry failed requests. This will be triggered multiple times until successful or
        // until a configured period of time exceeds.
        runnable = new Runnable() {
            @Override
            public void run() {
                synchronized (EventNotifierService.class) {
                    try {
                        // Does nothing if the schedule was cancelled while this run was waiting
                        // for the class lock.
                        if (!future.isCancelled()) {
                            refreshNextNotification();
                            if (nextNotification.getId() != null) {
                                String notificationId = nextNotification.getId();
                                // Sends whichever notification is due next, which need not be the
                                // one whose failure started the schedule.
                                int httpResponseStatus = sendNotificationRequest(nextNotification);
                                if (httpResponseStatus == HttpStatus.SC_OK) {
                                    tppNotificationService.updateNotificationStatus(notificationId,
                                            NotificationStatusEnum.SENT);
                                    // After a success the fixed delay is kept, and the refresh
                                    // cancels the schedule only if nothing is left pending.
                                    refreshNextNotification();
                                } else {
                                    refreshNextNotification();
                                    tppNotificationService.incrementNotificationRetryCount(notificationId);
                                    // After a failure the schedule is cancelled and rebuilt with
                                    // the delay for the new next notification.
                                    changeDelay();
                                }
                            }
                        }
                    } catch (EventNotificationException e) {
                        log.error("Error occurred while trying to send notification. Retrying cancelled.");
                        // Any storage or signing error stops retries, which resume only when a
                        // later failed send calls retryRequest again.
                        future.cancel(true);
                    }
                }
            }
        };
        // Submits the new task; without this call it would never run.
        changeDelay();
    }

    /**
     * Change delay for the next scheduled retry.
     */
    public static synchronized void changeDelay() {
        // Cancels the existing schedule, including the one running this call when the task invokes
        // it, so that only one schedule is active.
        if (future != null) {
            future.cancel(true);
        }
        try {
            refreshNextNotification();
            if (nextNotification.getId() == null) {
                return;
            }

            Timestamp currentTimestamp = new Timestamp(new Date().getTime());
            // Whole seconds until the next retry time, truncated: a retry time 2500 ms ahead gives
            // 2, and a retry time already passed gives a negative value.
            long delay = (nextNotification.getNextRetryTime().getTime() - currentTimestamp.getTime()) / 1000;
            // Clamped to 1 so that overdue notifications run after one second, because
            // scheduleWithFixedDelay rejects a non-positive delay.
            if (delay < 1) {
                delay = 1;
            }
            // The same value serves as the initial delay and the period, so the task repeats every
            // delay seconds until it is cancelled.
            future = executor.scheduleWithFixedDelay(runnable, delay, delay, TimeUnit.SECONDS);
        } catch (EventNotificationException e) {
            // The error is only logged, and the old schedule stays cancelled, so nothing retries
            // until the next failed send.
            log.error("Error occurred while getting next notification to be sent. Stopping " +
                    "Notification-Scheduler service until a new notification is added.");
        }
    }

    /**
     * Refresh next notification. An expiry time can be configured for the notification.
     * When the elapsed duration between creation time of the notification and its next
     * retry time reaches the configured expiry time,
     * the notification will be moved to {FAILED} state.
     */
    public static synchronized void refreshNextNotification() throws EventNotificationException {
        TppNotificationServiceImpl tppNotificationService = TppNotificationServiceImpl.getInstance();
        // Per the interface contract, this is the notification with the earliest notification time
        // before now.
        nextNotification = tppNotificationService.getNextNotificationDue();

        if (nextNotification.getId() == null) {
            log.info("No more pending requests. Stopping retry service.");
            if (future != null) {
                future.cancel(true);
            }
        } else {
            // Expiry is measured in whole seconds from the creation timestamp to the next retry
            // time. With NotificationExpiryTime set to 3600, a notification created 3605 seconds
            // before its next retry time gives an elapsed time of 3605 and is marked FAILED.
            int expiryTime = Integer.parseInt(
                    configUtil.getConfigData("NotificationExpiryTime"));
            long elapsedTime = (nextNotification.getNextRetryTime().getTime() -
                    nextNotification.getTimestamp().getTime()) / 1000;
            if (elapsedTime >= expiryTime) {
                tppNotificationService.updateNotificationStatus(
                        nextNotification.getId(), NotificationStatusEnum.FAILED);
                log.info(String.format("Notification with id '%s' expired.", nextNotification.getId()));
                // Only one expired entry is handled per call; the replacement loaded here is not
                // checked for expiry.
                nextNotification = tppNotificationService.getNextNotificationDue();
            }
        }
        // Checked again because the replacement loaded after an expiry may have no id.
        if (nextNotification.getId() == null) {
            log.info("No more pending requests. Stopping retry service.");
            if (future != null) {
                future.cancel(true);
            }
        } else if (log.isDebugEnabled()) {
            log.debug(String.format("Next pending notification id is '%s' at '%s'.",
                    nextNotification.getId(), nextNotification.getNextRetryTime()));
        }
    }
}
