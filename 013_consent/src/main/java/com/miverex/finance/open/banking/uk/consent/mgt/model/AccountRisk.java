/*
 * Fieldless model; toString always returns the same fixed two-line text, naming RiskDTO.
 */
package com.miverex.finance.open.banking.uk.consent.mgt.model;

public class AccountRisk {
    @Override
    public String toString()  {
        StringBuilder sb = new StringBuilder();
        sb.append("class RiskDTO {\n");
        sb.append("}\n");
        return sb.toString();
    }
}
