package org.wso2.carbon.identity.application.common.model;

/**
 * Stand-in for the identity server's service-provider property (name and value).
 */
public class ServiceProviderProperty {

    private String name;
    private String value;

    public ServiceProviderProperty(String name, String value) {
        this.name = name;
        this.value = value;
    }

    public String getName() {
        return name;
    }

    public String getValue() {
        return value;
    }
}
