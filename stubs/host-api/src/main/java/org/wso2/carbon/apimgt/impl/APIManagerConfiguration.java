package org.wso2.carbon.apimgt.impl;

import java.util.Map;

/**
 * Stand-in for the API manager's configuration: dotted keys (e.g. APIKeyValidator.ServerURL) and
 * their values, as the host read them from its own configuration.
 */
public class APIManagerConfiguration {

    private final Map<String, String> properties;

    public APIManagerConfiguration(Map<String, String> properties) {
        this.properties = properties;
    }

    /**
     * @param key dotted key
     * @return the value, or null
     */
    public String getFirstProperty(String key) {
        return properties.get(key);
    }
}
