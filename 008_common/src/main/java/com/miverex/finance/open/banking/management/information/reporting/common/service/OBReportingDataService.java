/*
 * Declares how each kind of open banking activity reaches analytics: payments, account and
 * funds-confirmation consents, authentication steps, API invocations and app registrations. Each
 * method takes one request model and returns nothing, so a caller learns nothing from the call
 * about whether publishing succeeded.
 */
package com.miverex.finance.open.banking.management.information.reporting.common.service;

import com.miverex.finance.open.banking.management.information.reporting.common.model.APIInvocationRequest;
import com.miverex.finance.open.banking.management.information.reporting.common.model.AccountRequest;
import com.miverex.finance.open.banking.management.information.reporting.common.model.AppRegistrationRequest;
import com.miverex.finance.open.banking.management.information.reporting.common.model.AuthenticationRequest;
import com.miverex.finance.open.banking.management.information.reporting.common.model.FundsConfirmationRequest;
import com.miverex.finance.open.banking.management.information.reporting.common.model.PaymentRequest;

/**
 * Interface labels the methods that are guaranteed to be implemented in Open Banking Analytics Data Retriever service.
 */
public interface OBReportingDataService {

    void publishPaymentsDataToAnalytics(PaymentRequest paymentRequest);

    void publishAccountsDataToAnalytics(AccountRequest accountRequest);

    void publishFundsConfirmationDataToAnalytics(FundsConfirmationRequest fundsConfirmationRequest);

    void publishAuthenticationDataToAnalytics(AuthenticationRequest authenticationRequest);

    /**
     * In the implementation below, an invocation whose HTTP method is null is dropped and
     * publishes no event.
     */
    void publishAPIInvocationDataToAnalytics(APIInvocationRequest apiInvocationRequest);
    void publishAppRegistrationDataToAnalytics(AppRegistrationRequest appRegistrationRequest);
}
