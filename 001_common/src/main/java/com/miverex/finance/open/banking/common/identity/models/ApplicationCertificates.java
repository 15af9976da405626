/*
 * Serializable holder for an application's X.509 certificate list; it stores the list reference it
 * is given and returns that same reference, so changes made by either side are seen by both.
 */
package com.miverex.finance.open.banking.common.identity.models;

import java.io.Serializable;
import java.security.cert.X509Certificate;
import java.util.List;

public class ApplicationCertificates implements Serializable {

    static final long serialVersionUID = 3L;

    private List<X509Certificate> certificateList;

    public ApplicationCertificates(List<X509Certificate> certificateList) {

        this.certificateList = certificateList;
    }

    public List<X509Certificate> getCertificateList() {

        return certificateList;
    }
}
