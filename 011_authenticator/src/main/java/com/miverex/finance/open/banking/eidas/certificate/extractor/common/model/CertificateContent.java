package com.miverex.finance.open.banking.eidas.certificate.extractor.common.model;

/**
 * PSD2 content of an eIDAS certificate.
 */
public class CertificateContent {

    private String pspAuthorisationNumber;

    /**
     * @return the payment service provider's authorisation number, e.g. PSDGB-FCA-123456
     */
    public String getPspAuthorisationNumber() {
        return pspAuthorisationNumber;
    }

    public void setPspAuthorisationNumber(String pspAuthorisationNumber) {
        this.pspAuthorisationNumber = pspAuthorisationNumber;
    }
}
