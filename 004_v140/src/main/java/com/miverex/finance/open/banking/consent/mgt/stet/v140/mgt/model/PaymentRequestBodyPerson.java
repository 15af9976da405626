/*
 * Describes a party in a payment request by name, postal address and two identifiers, one for an
 * organisation and one for a private person, all null until set. Both identifiers share the
 * PaymentRequestBodyId type and are stored independently, so nothing here stops both, or neither,
 * from being filled.
 */
package com.miverex.finance.open.banking.consent.mgt.stet.v140.mgt.model;

public class PaymentRequestBodyPerson {

    private String name = null;

    private PaymentRequestBodyAddress postalAddress = null;

    private PaymentRequestBodyId organisationId = null;

    private PaymentRequestBodyId privateId = null;

    /**
     * Person's name
     *
     * @return name
     */
    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public PaymentRequestBodyAddress getPostalAddress() {
        return postalAddress;
    }

    public void setPostalAddress(PaymentRequestBodyAddress postalAddress) {
        this.postalAddress = postalAddress;
    }

    public PaymentRequestBodyId getOrganisationId() {
        return organisationId;
    }

    public void setOrganisationId(PaymentRequestBodyId organisationId) {
        this.organisationId = organisationId;
    }

    public PaymentRequestBodyId getPrivateId() {
        return privateId;
    }

    public void setPrivateId(PaymentRequestBodyId privateId) {
        this.privateId = privateId;
    }
}
