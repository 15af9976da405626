/*
 * Holds the payment type information of a payment request as four enum-typed values: instruction
 * priority, service level, local instrument and category purpose. Each value is null until its
 * setter is called, and the setters store whatever they receive, null included, with no checks or
 * rules between fields.
 */
package com.miverex.finance.open.banking.consent.mgt.stet.v140.mgt.model;

import com.miverex.finance.open.banking.consent.mgt.stet.v140.mgt.util.CategoryPurposeEnum;
import com.miverex.finance.open.banking.consent.mgt.stet.v140.mgt.util.LocalInstrumentEnum;
import com.miverex.finance.open.banking.consent.mgt.stet.v140.mgt.util.PriorityCodeEnum;
import com.miverex.finance.open.banking.consent.mgt.stet.v140.mgt.util.ServiceLevelEnum;

/**
 * PaymentRequestBodyPaymentTypeInformation
 * <p>
 * Extended customer credit transfer service for governmental payments.
 */
public class PaymentRequestBodyPaymentTypeInformation {

    /**
     * Null means the request carries no priority value; nothing in this class supplies a default.
     */
    private PriorityCodeEnum instructionPriority = null;

    private ServiceLevelEnum serviceLevel = null;

    private LocalInstrumentEnum localInstrument = null;

    private CategoryPurposeEnum categoryPurpose = null;

    /**
     * Getters return the stored enum reference directly, so callers reading an unset field must
     * handle null.
     */
    public PriorityCodeEnum getInstructionPriority() {
        return instructionPriority;
    }

    public void setInstructionPriority(PriorityCodeEnum instructionPriority) {
        this.instructionPriority = instructionPriority;
    }

    public ServiceLevelEnum getServiceLevel() {
        return serviceLevel;
    }

    public void setServiceLevel(ServiceLevelEnum serviceLevel) {
        this.serviceLevel = serviceLevel;
    }

    public LocalInstrumentEnum getLocalInstrument() {
        return localInstrument;
    }

    public void setLocalInstrument(LocalInstrumentEnum localInstrument) {
        this.localInstrument = localInstrument;
    }

    public CategoryPurposeEnum getCategoryPurpose() {
        return categoryPurpose;
    }

    public void setCategoryPurpose(CategoryPurposeEnum categoryPurpose) {
        this.categoryPurpose = categoryPurpose;
    }
}
