/*
 * Identifies a certificate cache entry by certificate type, application name and key id, with
 * value-based equality and hashing so that separately built keys with the same three fields reach
 * the same entry. The two-argument factory leaves the key id null, which gives a separate key for
 * one type's whole certificate set of an application. The fields are public and mutable, so a key
 * must not be changed once it is stored, or its hash will no longer match its bucket.
 */
package com.miverex.finance.open.banking.common.identity.cache;

import com.miverex.finance.open.banking.common.caching.OpenBankingBaseCacheKey;
import com.miverex.finance.open.banking.common.identity.IdentityConstants;

import java.io.Serializable;
import java.util.Objects;

/**
 * Cache key for {@link ApplicationPublicCertificateCache}.
 */
public class ApplicationPublicCertificateCacheKey extends OpenBankingBaseCacheKey implements Serializable {

    static final long serialVersionUID = 43L;

    public IdentityConstants.CertificateType certificateType;
    public String applicationName;
    public String keyId;

    public ApplicationPublicCertificateCacheKey(IdentityConstants.CertificateType certificateType,
                                                String applicationName, String keyId) {

        this.certificateType = certificateType;
        this.applicationName = applicationName;
        this.keyId = keyId;
    }

    /**
     * Key of all the certificates of a type of an application, with no key id.
     */
    public static ApplicationPublicCertificateCacheKey of(
            IdentityConstants.CertificateType certificateType, String applicationName) {

        return new ApplicationPublicCertificateCacheKey(certificateType, applicationName, null);
    }

    public static ApplicationPublicCertificateCacheKey of(
            IdentityConstants.CertificateType certificateType, String applicationName, String keyId) {

        return new ApplicationPublicCertificateCacheKey(certificateType, applicationName, keyId);
    }

    @Override
    public boolean equals(Object o) {

        if (this == o) {
            return true;
        }
        if (o == null || getClass() != o.getClass()) {
            return false;
        }
        ApplicationPublicCertificateCacheKey that = (ApplicationPublicCertificateCacheKey) o;
        // Type is compared by reference and the names and ids with Objects.equals, so two keys
        // with null key ids are equal, while a null id never equals a non-null one.
        return certificateType == that.certificateType &&
                Objects.equals(applicationName, that.applicationName) &&
                Objects.equals(keyId, that.keyId);
    }

    @Override
    public int hashCode() {

        // Hashes exactly the fields that equals compares, so equal keys always produce equal
        // hashes.
        return Objects.hash(certificateType, applicationName, keyId);
    }
}
