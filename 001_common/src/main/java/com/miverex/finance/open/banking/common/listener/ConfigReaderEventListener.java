package com.miverex.finance.open.banking.common.listener;

import java.util.Properties;

/**
 * Holds one listener's configuration: the enabled flag as text, a priority order, its key and
 * extra properties.
 */
public class ConfigReaderEventListener {

    private int order;
    private String enable;
    private ConfigReaderEventListenerKey configReaderEventListenerKey;
    private Properties properties = new Properties();

    /**
     * Constructs a config reader event listener.
     *
     * @param enable whether the listener is enabled ("true"/"false")
     * @param order priority order
     * @param identityEventListenerConfigKey ConfigReaderEventListenerKey
     * @param properties Properties to get configuration data
     */
    public ConfigReaderEventListener(String enable,
                               int order,
                               ConfigReaderEventListenerKey identityEventListenerConfigKey,
                               Properties properties) {

        this.order = order;
        this.enable = enable;
        this.configReaderEventListenerKey = identityEventListenerConfigKey;
        // A null or empty argument keeps the default empty Properties. getProperties then returns
        // null only if setProperties was given null.
        if (properties != null && (!properties.isEmpty())) {
            this.properties = properties;
        }
    }

    /**
     * Get the order of the listener.
     *
     * @return order
     */
    public int getOrder() {

        return order;
    }

    /**
     * Set order of the listener.
     *
     * @param order priority order
     */
    public void setOrder(int order) {

        this.order = order;
    }

    /**
     * Get the status of the listener.
     *
     * @return true/false(is enable/is not enable)
     */
    public boolean isEnabled() {

        // The check ignores case. Any value other than "true", including null, means the listener
        // is disabled.
        return Boolean.parseBoolean(enable);
    }

    /**
     * Set the status of the listener.
     *
     * @param enable true/false(is enable/is not enable)
     */
    public void setEnable(String enable) {

        this.enable = enable;
    }

    /**
     * Get the ConfigReaderEventListenerKey.
     *
     * @return listener key
     */
    public ConfigReaderEventListenerKey getConfigReaderEventListenerKey() {

        return configReaderEventListenerKey;
    }

    /**
     * Set the ConfigReaderEventListenerKey.
     *
     * @param configReaderEventListenerKey ConfigReaderEventListenerKey
     */
    public void setIdentityEventListenerConfigKey(ConfigReaderEventListenerKey configReaderEventListenerKey) {

        this.configReaderEventListenerKey = configReaderEventListenerKey;
    }



    /**
     * Get the properties.
     *
     * @return properties
     */
    public Properties getProperties() {

        return properties;
    }

    /**
     * Set the properties.
     *
     * @param properties properties
     */
    public void setProperties(Properties properties) {

        this.properties = properties;
    }

}
