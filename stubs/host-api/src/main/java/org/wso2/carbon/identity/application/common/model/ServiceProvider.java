package org.wso2.carbon.identity.application.common.model;

/**
 * Stand-in for the identity server's service provider model (an application): certificate content
 * and properties.
 */
public class ServiceProvider {

    private String certificateContent;
    private ServiceProviderProperty[] spProperties = new ServiceProviderProperty[0];

    public String getCertificateContent() {
        return certificateContent;
    }

    public void setCertificateContent(String certificateContent) {
        this.certificateContent = certificateContent;
    }

    public ServiceProviderProperty[] getSpProperties() {
        return spProperties;
    }

    public void setSpProperties(ServiceProviderProperty[] spProperties) {
        this.spProperties = spProperties;
    }
}
