/*
 * Holds a postal address as ten independent mutable fields with no validation. Any field may be
 * null, and none is derived from another.
 */
package com.miverex.finance.open.banking.uk.consent.mgt.model;

import java.util.List;

/**
 * Postal address of a creditor or creditor agent.
 */
public class PostalAddress {

    /**
     * The address type is free text; no set of allowed values is checked here.
     */
    private String addressType;
    /**
     * Department and sub-department are separate strings. Either may be set without the other.
     */
    private String department;
    private String subDepartment;
    private String streetName;
    private String buildingNumber;
    private String postCode;
    private String townName;
    /**
     * This is a single String here but a list in DeliveryAddress. Converting between the two needs
     * either joining the list or wrapping the string.
     */
    private String countrySubDivision;
    private String country;
    /**
     * The setter stores the caller's list reference, so later changes to that list change this
     * address.
     */
    private List<String> addressLine;

    public String getAddressType() {
        return addressType;
    }

    public void setAddressType(String addressType) {
        this.addressType = addressType;
    }

    public String getDepartment() {
        return department;
    }

    public void setDepartment(String department) {
        this.department = department;
    }

    public String getSubDepartment() {
        return subDepartment;
    }

    public void setSubDepartment(String subDepartment) {
        this.subDepartment = subDepartment;
    }

    public String getStreetName() {
        return streetName;
    }

    public void setStreetName(String streetName) {
        this.streetName = streetName;
    }

    public String getBuildingNumber() {
        return buildingNumber;
    }

    public void setBuildingNumber(String buildingNumber) {
        this.buildingNumber = buildingNumber;
    }

    public String getPostCode() {
        return postCode;
    }

    public void setPostCode(String postCode) {
        this.postCode = postCode;
    }

    public String getTownName() {
        return townName;
    }

    public void setTownName(String townName) {
        this.townName = townName;
    }

    public String getCountrySubDivision() {
        return countrySubDivision;
    }

    public void setCountrySubDivision(String countrySubDivision) {
        this.countrySubDivision = countrySubDivision;
    }

    public String getCountry() {
        return country;
    }

    public void setCountry(String country) {
        this.country = country;
    }

    public List<String> getAddressLine() {
        return addressLine;
    }

    public void setAddressLine(List<String> addressLine) {
        this.addressLine = addressLine;
    }
}
