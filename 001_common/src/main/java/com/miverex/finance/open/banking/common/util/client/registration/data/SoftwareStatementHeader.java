package com.miverex.finance.open.banking.common.util.client.registration.data;

import com.google.gson.annotations.SerializedName;

/**
 * Model class representing the JOSE header of the software statement.
 */
public class SoftwareStatementHeader {

    private String kid;
    private String alg;

    @SerializedName("typ")
    private String contentType;

    public String getKid() {
        return kid;
    }

    public String getAlg() {
        return alg;
    }

    public String getContentType() {
        return contentType;
    }
}
