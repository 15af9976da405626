/*
 * Exposes one process-wide instance that stores and updates TPP event notifications and manages
 * each client's callback URL. It keeps no state of its own. Every method fetches the DAO from
 * NotificationStoreInitializer at call time and hands the work to it. Only two methods add logic
 * of their own: the retry increment computes new retry times from the stored try count, and the
 * callback registration checks for an existing URL before storing.
 */
package com.miverex.finance.open.banking.event.notifications.uk300.mgt.service;

import com.miverex.finance.open.banking.event.notifications.uk300.common.exception.EventNotificationException;
import com.miverex.finance.open.banking.event.notifications.uk300.mgt.data.dao.NotificationsDAO;
import com.miverex.finance.open.banking.event.notifications.uk300.mgt.data.util.NotificationsUtil;
import com.miverex.finance.open.banking.event.notifications.uk300.mgt.model.callback.NotificationCallbackUrlPutRequest;
import com.miverex.finance.open.banking.event.notifications.uk300.mgt.model.callback.NotificationCallbackUrlRequest;
import com.miverex.finance.open.banking.event.notifications.uk300.mgt.model.callback.NotificationCallbackUrlResponse;
import com.miverex.finance.open.banking.event.notifications.uk300.mgt.model.callback.NotificationCallbackUrlsResponse;
import com.miverex.finance.open.banking.event.notifications.uk300.mgt.model.notifier.Notification;
import com.miverex.finance.open.banking.event.notifications.uk300.mgt.persistence.NotificationStoreInitializer;
import com.miverex.finance.open.banking.event.notifications.uk300.mgt.util.NotificationStatusEnum;

import java.sql.Timestamp;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * TPP Event Notifications Service implementation. Hands on to the DAO for the database in use.
 */
public class TppNotificationServiceImpl implements TppNotificationService {

    private static Log log = LogFactory.getLog(TppNotificationServiceImpl.class);
    /**
     * Created eagerly when the class loads; the private constructor keeps it the only instance.
     */
    private static final TppNotificationServiceImpl instance = new TppNotificationServiceImpl();
    /**
     * Spec version recorded with the callback URLs registered through this service.
     */
    private static final String SPEC_VERSION = "UK300";

    private TppNotificationServiceImpl() {
    }

    /**
     * Get the service instance.
     *
     * @return TppNotificationServiceImpl instance
     */
    public static TppNotificationServiceImpl getInstance() {

        return instance;
    }

    @Override
    public String storeNotification(String resourceId, String resourceType, String resourceLink, String version,
                                    String clientId, NotificationStatusEnum status, int tryCount)
            throws EventNotificationException {

        // Nothing is cached here, so each call uses whatever DAO the initializer gives at that
        // moment.
        return NotificationStoreInitializer.initializeNotificationsDAO().storeNotification(resourceId, resourceType,
                resourceLink, version, clientId, status, tryCount);
    }

    @Override
    public boolean updateNotificationStatus(String notificationId, NotificationStatusEnum status)
            throws EventNotificationException {

        return NotificationStoreInitializer.initializeNotificationsDAO().updateNotificationStatus(notificationId,
                status);
    }

    /**
     * Counts one more try and moves the next retry time later: the wait doubles with each try (2, 4, 8
     * ... seconds), so a notification that keeps failing reaches the expiry time.
     */
    @Override
    public boolean incrementNotificationRetryCount(String notificationId) throws EventNotificationException {

        // One DAO reference serves both the read and the write below.
        NotificationsDAO notificationsDAO = NotificationStoreInitializer.initializeNotificationsDAO();
        // Reads the stored count and adds one, so a stored count of 0 becomes 1, which gives a
        // 2000 ms wait.
        int tryCount = notificationsDAO.retrieveNotification(notificationId).getTryCount() + 1;
        // Taken once, so the last retry time and the base of the next retry time are the same
        // instant.
        long now = System.currentTimeMillis();
        if (log.isDebugEnabled()) {
            log.debug(String.format("Notification with id '%s' is tried %d times.", notificationId, tryCount));
        }
        // 1000L keeps the shift in long arithmetic. As an int, 1000 << 22 (4,194,304,000) would
        // overflow, while 1000 << 21 (2,097,152,000) still fits.
        return notificationsDAO.updateNotificationRetryData(notificationId, new Timestamp(now),
                new Timestamp(now + (1000L << tryCount)), tryCount);
    }

    @Override
    public Notification getNotification(String notificationId) throws EventNotificationException {

        return NotificationStoreInitializer.initializeNotificationsDAO().retrieveNotification(notificationId);
    }

    @Override
    public Notification getNextNotificationDue() throws EventNotificationException {

        return NotificationStoreInitializer.initializeNotificationsDAO().retrieveNextNotificationDue();
    }

    /**
     * A client has one callback URL: a second registration is REJECTED.
     */
    @Override
    public NotificationCallbackUrlResponse storeNotificationCallbackUrl(String clientId,
            NotificationCallbackUrlRequest notificationCallbackUrlPostRequest) throws EventNotificationException {

        NotificationsDAO notificationsDAO = NotificationStoreInitializer.initializeNotificationsDAO();
        // The REJECTED response is built by NotificationsUtil from the request alone. Nothing is
        // written to the store in that case.
        if (notificationsDAO.isCallbackUrlExist(clientId)) {
            return NotificationsUtil.getNotificationCallbackUrlResponse(null, clientId,
                    notificationCallbackUrlPostRequest, NotificationStatusEnum.REJECTED);
        }
        // SPEC_VERSION is stored with the registration.
        return notificationsDAO.storeNotificationCallbackUrl(clientId, notificationCallbackUrlPostRequest,
                SPEC_VERSION);
    }

    @Override
    public NotificationCallbackUrlResponse updateNotificationCallbackUrl(String clientId,
            NotificationCallbackUrlPutRequest notificationCallbackUrlRequest) throws EventNotificationException {

        return NotificationStoreInitializer.initializeNotificationsDAO().updateNotificationCallbackUrl(clientId,
                notificationCallbackUrlRequest);
    }

    @Override
    public NotificationCallbackUrlsResponse retrieveNotificationCallbackUrls(String clientId)
            throws EventNotificationException {

        return NotificationStoreInitializer.initializeNotificationsDAO().retrieveNotificationCallbackUrls(clientId);
    }

    @Override
    public NotificationStatusEnum deleteNotificationCallbackUrl(String clientId, String callbackId)
            throws EventNotificationException {

        // The DAO takes the callback id first and the client id second, the reverse of this
        // method's parameters.
        return NotificationStoreInitializer.initializeNotificationsDAO().deleteNotificationCallbackUrl(callbackId,
                clientId);
    }
}
