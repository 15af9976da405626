/*
 * Holds the address that goods are delivered to, as plain mutable fields with one getter and one
 * setter each. No field is checked or defaulted, so any of them may be null.
 */
package com.miverex.finance.open.banking.uk.consent.mgt.model;

import java.util.List;

/**
 * Delivery address of the goods a payment is for.
 */
public class DeliveryAddress {

    /**
     * The getter returns the same list reference the setter stored. A caller that changes the
     * returned list therefore changes this address too.
     */
    private List<String> addressLine;
    private String streetName;
    private String buildingNumber;
    private String postCode;
    private String townName;
    /**
     * This is a list of strings here but a single String in PostalAddress, so the value cannot be
     * copied directly from one class to the other.
     */
    private List<String> countrySubDivision;
    private String country;

    public List<String> getAddressLine() {
        return addressLine;
    }

    public void setAddressLine(List<String> addressLine) {
        this.addressLine = addressLine;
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

    public List<String> getCountrySubDivision() {
        return countrySubDivision;
    }

    public void setCountrySubDivision(List<String> countrySubDivision) {
        this.countrySubDivision = countrySubDivision;
    }

    public String getCountry() {
        return country;
    }

    public void setCountry(String country) {
        this.country = country;
    }
}
