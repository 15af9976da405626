/*
 * Holds remittance text and a reference, with equality and hashing based on both values instead of
 * on identity.
 */
package com.miverex.finance.open.banking.uk.consent.mgt.model;

import java.util.Objects;

/**
 * Remittance information of a payment; compared by value.
 */
public class RemittanceInformation {

    private String unstructured;
    private String reference;

    public String getUnstructured() {
        return unstructured;
    }

    public void setUnstructured(String unstructured) {
        this.unstructured = unstructured;
    }

    public String getReference() {
        return reference;
    }

    public void setReference(String reference) {
        this.reference = reference;
    }

    /**
     * getClass is compared exactly, so an instance of a subclass is never equal to a plain
     * instance. Objects.equals handles null, so two instances with both fields null are equal.
     */
    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (o == null || getClass() != o.getClass()) {
            return false;
        }
        RemittanceInformation that = (RemittanceInformation) o;
        return Objects.equals(unstructured, that.unstructured) && Objects.equals(reference, that.reference);
    }

    /**
     * Hashes the same two fields that equals compares, which keeps equal instances at equal hash
     * codes. Because the fields are mutable, an instance's hash changes if a field changes while
     * it sits in a hash-based collection.
     */
    @Override
    public int hashCode() {
        return Objects.hash(unstructured, reference);
    }
}
