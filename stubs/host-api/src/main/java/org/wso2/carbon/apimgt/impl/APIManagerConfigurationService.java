package org.wso2.carbon.apimgt.impl;

/**
 * Stand-in for the API manager's configuration service (an OSGi service of the gateway host).
 */
public interface APIManagerConfigurationService {

    /**
     * @return the API manager's configuration
     */
    APIManagerConfiguration getAPIManagerConfiguration();
}
