/*
 * Carries the data of a TPP application registration event: client and software ids, environment,
 * roles, name, status and a timestamp. It does not extend APIInvocationRequest, so it has no HTTP
 * or timing fields and stands alone as a plain settable holder.
 */
package com.miverex.finance.open.banking.management.information.reporting.common.model;

import java.util.ArrayList;

/**
 * This class represents the data published to the TPP Application Registration stream.
 */
public class AppRegistrationRequest {

    //Client ID of the application
    private String clientId;
    //Software ID of the application
    private String appSoftwareId;
    //Application environment
    private String appEnvironment;
    //Application roles
    private ArrayList<String> appRoles;
    //Application name
    private String appName;
    //Timestamp of the request
    private long timestamp;
    //Application status
    private String appStatus;

    public AppRegistrationRequest() {
    }

    /**
     * The parameter order differs from the field order. Software id, environment, roles and name
     * come first, clientId is fifth after appName, and timestamp is last. Two swapped String
     * arguments would compile and be stored under the wrong fields.
     */
    public AppRegistrationRequest(String appSoftwareId, String appEnvironment, ArrayList<String> appRoles, 
                                  String appName, String clientId, String appStatus, long timestamp) {

        this.appSoftwareId = appSoftwareId;
        this.appEnvironment = appEnvironment;
        // The list is kept by reference, not copied, so the caller and this object share one list.
        // The declared ArrayList type also means callers must pass that class rather than any
        // List.
        this.appRoles = appRoles;
        this.appName = appName;
        this.timestamp = timestamp;
        this.clientId = clientId;
        this.appStatus = appStatus;
    }

    public String getAppSoftwareId() {

        return appSoftwareId;
    }

    public String getAppEnvironment() {

        return appEnvironment;
    }

    public ArrayList<String> getAppRoles() {

        return appRoles;
    }

    public String getAppName() {

        return appName;
    }

    public long getTimestamp() {

        return timestamp;
    }

    public void setTimestamp(long timestamp) {

        this.timestamp = timestamp;
    }

    public String getClientId() {

        return clientId;
    }

    public String getAppStatus() {

        return appStatus;
    }

    public void setClientId(String clientId) {

        this.clientId = clientId;
    }

    public void setAppSoftwareId(String appSoftwareId) {

        this.appSoftwareId = appSoftwareId;
    }

    public void setAppEnvironment(String appEnvironment) {

        this.appEnvironment = appEnvironment;
    }

    public void setAppRoles(ArrayList<String> appRoles) {

        this.appRoles = appRoles;
    }

    public void setAppName(String appName) {

        this.appName = appName;
    }

    public void setAppStatus(String appStatus) {

        this.appStatus = appStatus;
    }
}
