/*
 * Checks that an X.509 certificate carries a qcStatements extension with the PSD2 statement id. It
 * then returns the first organizationIdentifier of the subject as the PSP authorisation number.
 * Each failure raises CertificateValidationException: a missing extension, an unreadable ASN.1
 * structure, no PSD2 statement, or no organizationIdentifier. The class has no state, and extract
 * is the only entry point.
 */
package com.miverex.finance.open.banking.eidas.certificate.extractor;

import com.miverex.finance.open.banking.common.exception.CertificateValidationException;
import com.miverex.finance.open.banking.eidas.certificate.extractor.common.model.CertificateContent;

import java.security.cert.X509Certificate;

import org.bouncycastle.asn1.ASN1Encodable;
import org.bouncycastle.asn1.ASN1ObjectIdentifier;
import org.bouncycastle.asn1.ASN1OctetString;
import org.bouncycastle.asn1.ASN1Sequence;
import org.bouncycastle.asn1.x500.RDN;
import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.asn1.x500.style.BCStyle;
import org.bouncycastle.asn1.x500.style.IETFUtils;
import org.bouncycastle.asn1.x509.Extension;
import org.bouncycastle.asn1.x509.qualified.QCStatement;

/**
 * Extracts the PSD2 content of an eIDAS certificate (a QWAC): the certificate must carry the PSD2
 * statement among its qcStatements, and the authorisation number is its subject's
 * organizationIdentifier.
 */
public class CertificateContentExtractor {

    /**
     * Each QCStatement's id is compared with this identifier; a match on any one statement marks
     * the certificate as PSD2.
     */
    private static final ASN1ObjectIdentifier PSD2_QC_STATEMENT = new ASN1ObjectIdentifier("0.4.0.19495.2");

    private CertificateContentExtractor() {
    }

    /**
     * @param certificate eIDAS certificate
     * @return its PSD2 content
     * @throws CertificateValidationException when it is no PSD2 certificate
     */
    public static CertificateContent extract(X509Certificate certificate) throws CertificateValidationException {

        // getExtensionValue returns the extension value still wrapped in a DER OCTET STRING, which
        // is why the loop below unwraps it with ASN1OctetString before reading the sequence.
        byte[] qcStatements = certificate.getExtensionValue(Extension.qCStatements.getId());
        if (qcStatements == null) {
            throw new CertificateValidationException("Certificate has no qcStatements");
        }
        // psd2 starts false and can only turn true, so one matching statement among several is
        // enough.
        boolean psd2 = false;
        RDN[] organizationIdentifiers;
        try {
            for (ASN1Encodable statement : ASN1Sequence.getInstance(
                    ASN1OctetString.getInstance(qcStatements).getOctets())) {
                // The loop goes on after a match, so a later statement that fails to parse as a
                // QCStatement still rejects the whole certificate.
                psd2 = psd2 || PSD2_QC_STATEMENT.equals(QCStatement.getInstance(statement).getStatementId());
            }
            organizationIdentifiers = X500Name.getInstance(certificate.getSubjectX500Principal().getEncoded())
                    .getRDNs(BCStyle.ORGANIZATION_IDENTIFIER);
        } catch (IllegalArgumentException e) {
            throw new CertificateValidationException("Unable to read the certificate's qcStatements", e);
        }
        if (!psd2) {
            throw new CertificateValidationException("Certificate has no PSD2 qcStatement");
        }
        // The PSD2 check runs first, so a certificate missing both is reported as having no PSD2
        // statement.
        if (organizationIdentifiers.length == 0) {
            throw new CertificateValidationException("Certificate has no PSD2 authorisation number");
        }
        CertificateContent content = new CertificateContent();
        // Only the first organizationIdentifier RDN and its first attribute are read.
        // valueToString turns the ASN.1 value into text such as PSDGB-FCA-123456.
        content.setPspAuthorisationNumber(IETFUtils.valueToString(organizationIdentifiers[0].getFirst().getValue()));
        return content;
    }
}
