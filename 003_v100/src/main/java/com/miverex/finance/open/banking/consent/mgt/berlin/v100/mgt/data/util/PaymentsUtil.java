package com.miverex.finance.open.banking.consent.mgt.berlin.v100.mgt.data.util;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.miverex.finance.open.banking.consent.mgt.berlin.v100.mgt.model.Authentication;
import com.miverex.finance.open.banking.consent.mgt.berlin.v100.mgt.model.Challenge;
import com.miverex.finance.open.banking.consent.mgt.berlin.v100.mgt.model.Links;
import com.miverex.finance.open.banking.consent.mgt.berlin.v100.mgt.model.PaymentInitiationRequestBody;
import com.miverex.finance.open.banking.consent.mgt.berlin.v100.mgt.model.PaymentSetupResponse;
import com.miverex.finance.open.banking.consent.mgt.berlin.v100.mgt.util.TransactionStatusEnum;

import java.lang.reflect.Type;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * This is a util class that provides util methods which are frequently
 * used by the Payments related classes.
 */
public class PaymentsUtil {

    private static Log log = LogFactory.getLog(PaymentsUtil.class);

    /**
     * Convert the given model object to JSON
     *
     * @param modelObject Model object
     * @return Json object of the model object
     */
    public static String toJSON(Object modelObject) {
        Gson gson = new Gson();
        return gson.toJson(modelObject);
    }

    /**
     * Constructs and returns {@link PaymentSetupResponse} from the given attributes
     *
     * @param paymentId          Payment ID
     * @param tppUniqueId        Third-Party Provider/Consent creator's id
     * @param status             Transaction Status
     * @param request            Payment initiation request body
     * @param paymentType        Payment Type
     * @param transactionFees    Transaction Fees
     * @param transactionFeeIndicator
     *                           Determines whether the response contained cost information
     * @param scaMethods         SCA Methods
     * @param chosenScaMethod    Chosen SCA Method
     * @param challengeData      Challenge Data
     * @param links              Links to the authorisation process of the consent
     * @param psuMessage         Information to be displayed to the PSU
     * @param tppMessages        Informational Messages
     * @param psuId              Payment service User (PSU) Id
     * @return PaymentSetupResponse
     */
    public static PaymentSetupResponse getPaymentSetupResponse(String paymentId, String tppUniqueId,
                                                               TransactionStatusEnum status,
                                                               String request, String paymentType,
                                                               BigDecimal transactionFees,
                                                               Boolean transactionFeeIndicator,
                                                               List<Authentication> scaMethods,
                                                               Authentication chosenScaMethod,
                                                               Challenge challengeData, Links links,
                                                               String psuMessage,
                                                               List<String> tppMessages, String psuId) {

        // Null optional arguments are replaced with empty objects, so fees, SCA methods, chosen
        // method, challenge, links and TPP messages are never null in the response. psuMessage and
        // transactionFeeIndicator are passed through as given and may be null.
        PaymentSetupResponse response = new PaymentSetupResponse();
        response.setPSUId(psuId);
        response.setPaymentId(paymentId);
        response.setTPPUniqueId(tppUniqueId);
        response.setTransactionStatus(status);
        List<PaymentInitiationRequestBody> requestBody = fromJSON(request, paymentType);
        response.setData(requestBody);

        // A zero with scale 0 serialises as 0, not 0.00.
        transactionFees = transactionFees == null ? new BigDecimal(0) : transactionFees;
        response.setTransactionFees(transactionFees);

        response.setTransactionFeeIndicator(transactionFeeIndicator);
        scaMethods = scaMethods == null ? new ArrayList<Authentication>() : scaMethods;
        response.setSCAMethods(scaMethods);

        if(chosenScaMethod == null) {
            Authentication authentication = new Authentication();
            response.setChosenSCAMethod(authentication);
        } else {
            response.setChosenSCAMethod(chosenScaMethod);
        }

        challengeData = challengeData == null ? new Challenge() : challengeData;
        response.setChallengeData(challengeData);
        links = links == null ? new Links() : links;
        // This replaces any self link the caller set, and a Links object passed in is changed in
        // place. For example, paymentId "p1" gives "/consent/berlin110/payments/p1".
        links.setSelf("/consent/berlin110/payments/" + paymentId);
        response.setLinks(links);
        response.setPSUMessage(psuMessage);
        tppMessages = tppMessages == null ? new ArrayList<String>() : tppMessages;
        response.setTPPMessages(tppMessages);
        return response;
    }

    /**
     * Converts Json array object to Payment Initiation Request body object array.
     *
     * @param json        Json object data
     * @param paymentType Payment Type
     * @return List of PaymentInitiationRequestBody objects
     */
    private static List<PaymentInitiationRequestBody> fromJSON(String json, String paymentType) {

        Gson gson = new Gson();
        PaymentInitiationRequestBody paymentInitiationRequestBody;
        List<PaymentInitiationRequestBody> paymentInitiationRequestBodyList = new ArrayList<>();
        // Only the exact value "bulk-payments" expects a JSON array. Any other type, including
        // null, is parsed as one object and wrapped in a one-element list. A null json gives a
        // null list in the bulk case and a list holding one null otherwise.
        if ("bulk-payments".equals(paymentType)) {
            // The anonymous TypeToken subclass keeps the generic element type. With a plain
            // List.class, Gson would fill the list with maps instead of
            // PaymentInitiationRequestBody objects.
            Type type = new TypeToken<List<PaymentInitiationRequestBody>>() {
            }.getType();
            paymentInitiationRequestBodyList = gson.fromJson(json, type);
        } else {
            paymentInitiationRequestBody = gson.fromJson(json, PaymentInitiationRequestBody.class);
            paymentInitiationRequestBodyList.add(paymentInitiationRequestBody);
        }
        return paymentInitiationRequestBodyList;
    }
}
