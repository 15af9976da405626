package org.wso2.carbon.apimgt.gateway.handlers.security;

/**
 * Stand-in for the API gateway's authentication context: what the gateway's key validation found
 * out about the calling application (subscriber, application name and key type).
 */
public class AuthenticationContext {

    private String subscriber;
    private String applicationName;
    private String keyType;

    public String getSubscriber() {
        return subscriber;
    }

    public void setSubscriber(String subscriber) {
        this.subscriber = subscriber;
    }

    public String getApplicationName() {
        return applicationName;
    }

    public void setApplicationName(String applicationName) {
        this.applicationName = applicationName;
    }

    /**
     * @return PRODUCTION or SANDBOX
     */
    public String getKeyType() {
        return keyType;
    }

    public void setKeyType(String keyType) {
        this.keyType = keyType;
    }
}
