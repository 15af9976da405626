/*
 * Status check that returns the TRA flag from the UK spec config parser singleton, read again on
 * each call.
 */
package com.miverex.finance.open.banking.common.function;

import com.miverex.finance.open.banking.common.config.uk.UKSpecConfigParser;

public class GetTRAStatus implements GetStatusFunction {

    @Override
    public boolean getStatus() {

        return UKSpecConfigParser.getInstance().isTRAEnabled();
    }
}
