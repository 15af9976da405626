/*
 * Status check that reads the ACR flag from the UK spec config parser singleton on every call.
 */
package com.miverex.finance.open.banking.common.function;

import com.miverex.finance.open.banking.common.config.uk.UKSpecConfigParser;

public class GetACRStatus implements GetStatusFunction {

    @Override
    public boolean getStatus() {

        return UKSpecConfigParser.getInstance().isACREnabled();
    }
}
