package org.wso2.carbon.apimgt.gateway.handlers;

import org.apache.synapse.MessageContext;
import org.apache.synapse.core.axis2.Axis2MessageContext;
import org.apache.synapse.core.axis2.Axis2Sender;

/**
 * Stand-in for the API gateway's handler utilities.
 */
public class Utils {

    /**
     * Sends the message's current payload back to the client with the given status.
     *
     * @param messageContext the message
     * @param status HTTP status
     */
    public static void sendFault(MessageContext messageContext, int status) {
        org.apache.axis2.context.MessageContext axis2MC =
                ((Axis2MessageContext) messageContext).getAxis2MessageContext();
        axis2MC.setProperty("HTTP_SC", status);
        messageContext.setResponse(true);
        messageContext.setProperty("RESPONSE", "true");
        messageContext.setTo(null);
        axis2MC.removeProperty("NO_ENTITY_BODY");
        Axis2Sender.sendBack(messageContext);
    }
}
