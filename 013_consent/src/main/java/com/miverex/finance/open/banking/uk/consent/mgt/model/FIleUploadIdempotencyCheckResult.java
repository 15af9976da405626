/*
 * Idempotency check result that also carries the file-upload response, so callers receive the
 * new-resource flag and that response together.
 */
package com.miverex.finance.open.banking.uk.consent.mgt.model;

public class FIleUploadIdempotencyCheckResult extends IdempotencyCheckResult {
    PaymentFileUploadResponse fileUploadResponse;

    public PaymentFileUploadResponse getFileUploadResponse() {
        return fileUploadResponse;
    }

    public void setFileUploadResponse(PaymentFileUploadResponse fileUploadResponse) {
        this.fileUploadResponse = fileUploadResponse;
    }
}
