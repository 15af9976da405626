/*
 * Holds an application's certificate content, JWKS URL and property array. The array is copied on
 * both set and get, so replacing slots in a caller's array never touches the stored one. A lookup
 * by name always returns a property object.
 */
package com.miverex.finance.open.banking.common.identity.models;

import org.wso2.carbon.identity.application.common.model.xsd.ServiceProviderProperty;

public class ServiceProviderDetails {

    private String certificateContent;
    private String jwksUrl;
    private ServiceProviderProperty[] serviceProviderProperties;

    public String getCertificateContent() {

        return certificateContent;
    }

    public void setCertificateContent(String certificateContent) {

        this.certificateContent = certificateContent;
    }

    public String getJwksUrl() {

        return jwksUrl;
    }

    public void setJwksUrl(String jwksUrl) {

        this.jwksUrl = jwksUrl;
    }
    public ServiceProviderProperty[] getServiceProviderProperties() {
        // A null stored array comes back as an empty array, so callers can loop without a null
        // check.
        if (serviceProviderProperties == null){
            return new ServiceProviderProperty[0];
        }
        return serviceProviderProperties.clone();
    }

    public void setServiceProviderProperties(ServiceProviderProperty[] serviceProviderProperties) {
        if (serviceProviderProperties == null) {
            this.serviceProviderProperties = null;
        } else {
            // The copy is shallow: the array is new, but the property objects are shared with the
            // caller.
            this.serviceProviderProperties = serviceProviderProperties.clone();
        }
    }

    /**
     * Get Service Provider Property
     *
     * @param name name of the property
     * @return ServiceProviderProperty
     */
    public ServiceProviderProperty getServiceProviderProperty(String name) {
        if (serviceProviderProperties != null) {
            for (ServiceProviderProperty serviceProviderProperty : serviceProviderProperties) {
                // name must be non-null because equals is called on it; when names repeat, the
                // first match wins.
                if (name.equals(serviceProviderProperty.getName())) {
                    return serviceProviderProperty;
                }
            }
        }
        // A missing name or a missing array gives a new empty property instead of null, so a miss
        // shows only in the returned object's fields.
        return new ServiceProviderProperty();
    }

}
