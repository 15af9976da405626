package com.miverex.finance.open.banking.event.notifications.uk300.mgt.util;

import com.miverex.finance.open.banking.common.config.uk.UKSpecConfigParser;
import com.miverex.finance.open.banking.event.notifications.uk300.mgt.data.constants.NotificationConfigConstants;

/**
 * Reads the settings under the EventNotifications element of open-banking.xml.
 */
public class NotifierConfigUtil {

    private static final NotifierConfigUtil instance = new NotifierConfigUtil();

    private NotifierConfigUtil() {
    }

    /**
     * Get the notifier configuration.
     *
     * @return NotifierConfigUtil instance
     */
    public static NotifierConfigUtil getInstance() {

        return instance;
    }

    /**
     * Get a setting of the EventNotifications element, such as IsEnabled.
     *
     * @param key name of the setting
     * @return trimmed value of the setting, null when it is not set
     */
    public String getConfigData(String key) {

        Object value = UKSpecConfigParser.getInstance().getConfiguration()
                .get(NotificationConfigConstants.NOTIFICATIONS_PARENT + "." + key);
        return value == null ? null : ((String) value).trim();
    }
}
