package org.wso2.carbon.identity.application.common.model.xsd;

/**
 * Stand-in for the admin service's service-provider property (name and value).
 */
public class ServiceProviderProperty {

    private String name;
    private String value;

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getValue() {
        return value;
    }

    public void setValue(String value) {
        this.value = value;
    }
}
