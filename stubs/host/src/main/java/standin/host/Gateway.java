package standin.host;

import org.apache.axiom.om.OMAbstractFactory;
import org.apache.axiom.om.OMElement;
import org.apache.axis2.AxisFault;
import org.apache.axis2.context.ConfigurationContext;
import org.apache.axis2.context.ConfigurationContextFactory;
import org.apache.axis2.description.TransportOutDescription;
import org.apache.axis2.handlers.AbstractHandler;
import org.apache.axis2.transport.TransportSender;
import org.apache.synapse.Mediator;
import org.apache.synapse.MessageContext;
import org.apache.synapse.commons.json.JsonUtil;
import org.apache.synapse.config.SynapseConfiguration;
import org.apache.synapse.core.axis2.Axis2MessageContext;
import org.apache.synapse.rest.Handler;
import org.apache.synapse.transport.passthru.util.RelayUtils;

import java.security.cert.X509Certificate;
import java.util.Map;
import java.util.TreeMap;

/**
 * The gateway part of the stand-in host: runs an API handler or a mediator on a request in a
 * Synapse/Axis2 message context, as the API gateway does, and returns what was sent back.
 */
public class Gateway {

    private final ConfigurationContext configurationContext;
    private final SynapseConfiguration synapseConfiguration = new SynapseConfiguration();
    private final ThreadLocal<Response> sentBack = new ThreadLocal<>();

    Gateway() throws AxisFault {
        configurationContext = ConfigurationContextFactory.createEmptyConfigurationContext();
        TransportOutDescription http = new TransportOutDescription("http");
        http.setSender(new ResponseSender());
        configurationContext.getAxisConfiguration().addTransportOut(http);
    }

    /**
     * A request as the gateway receives it.
     */
    public static class Request {

        final String method;
        final String path;
        final Map<String, String> headers = new TreeMap<>(String.CASE_INSENSITIVE_ORDER);
        String body;
        X509Certificate clientCertificate;
        final Map<String, Object> properties = new TreeMap<>();

        /**
         * @param method HTTP method
         * @param path full request path, with the query
         */
        public Request(String method, String path) {
            this.method = method;
            this.path = path;
        }

        /**
         * @param name header name
         * @param value header value
         * @return this request
         */
        public Request header(String name, String value) {
            headers.put(name, value);
            return this;
        }

        /**
         * @param contentType the body's content type
         * @param content the body
         * @return this request
         */
        public Request body(String contentType, String content) {
            headers.put("Content-Type", contentType);
            body = content;
            return this;
        }

        /**
         * @param certificate the client's TLS certificate
         * @return this request
         */
        public Request clientCertificate(X509Certificate certificate) {
            clientCertificate = certificate;
            return this;
        }

        /**
         * @param name a Synapse message property the gateway sets for the API (e.g. api.ut.context)
         * @param value its value
         * @return this request
         */
        public Request property(String name, Object value) {
            properties.put(name, value);
            return this;
        }
    }

    /**
     * What the handler or mediator did with the request.
     */
    public static class Response {

        /**
         * True when the handler or mediator let the message go on.
         */
        public boolean proceeded;
        /**
         * HTTP status sent back, 0 when nothing was sent back.
         */
        public int status;
        /**
         * Headers of the message (sent back, or going on).
         */
        public Map<String, String> headers;
        /**
         * Body sent back, or the message's body going on.
         */
        public String body;
        /**
         * The message context, for what the handler left in it.
         */
        public MessageContext messageContext;
    }

    /**
     * @return the Synapse configuration, where sequences the handlers call are added
     */
    public SynapseConfiguration synapseConfiguration() {
        return synapseConfiguration;
    }

    /**
     * Builds the message context of a request.
     *
     * @param request the request
     * @return the Synapse message context
     * @throws AxisFault when the context can't be made
     */
    public MessageContext messageContext(Request request) throws AxisFault {
        org.apache.axis2.context.MessageContext axis2MC = configurationContext.createMessageContext();
        axis2MC.setEnvelope(OMAbstractFactory.getSOAP11Factory().getDefaultEnvelope());
        axis2MC.setTransportOut(configurationContext.getAxisConfiguration().getTransportOut("http"));
        axis2MC.setServerSide(true);
        axis2MC.setDoingREST(true);
        Map<String, String> headers = new TreeMap<>(String.CASE_INSENSITIVE_ORDER);
        headers.putAll(request.headers);
        axis2MC.setProperty(org.apache.axis2.context.MessageContext.TRANSPORT_HEADERS, headers);
        axis2MC.setProperty("HTTP_METHOD", request.method);
        if (request.body != null) {
            axis2MC.setProperty(RelayUtils.PENDING_BODY, request.body);
        }
        if (request.clientCertificate != null) {
            axis2MC.setProperty("ssl.client.auth.cert.X509", new X509Certificate[]{request.clientCertificate});
        }
        MessageContext messageContext = new Axis2MessageContext(axis2MC, synapseConfiguration, null);
        messageContext.setProperty("REST_FULL_REQUEST_PATH", request.path);
        messageContext.setProperty("REST_METHOD", request.method);
        request.properties.forEach(messageContext::setProperty);
        return messageContext;
    }

    /**
     * Runs a handler's request flow, or a mediator, on a request.
     *
     * @param handlerOrMediator an API handler or a mediator
     * @param request the request
     * @return what was sent back, or the message going on
     * @throws AxisFault when the message context can't be made
     */
    public Response run(Object handlerOrMediator, Request request) throws AxisFault {
        return run(handlerOrMediator, messageContext(request), true);
    }

    /**
     * Runs a handler's request or response flow, or a mediator, on a message context.
     *
     * @param handlerOrMediator an API handler or a mediator
     * @param messageContext the message
     * @param requestFlow true for the request flow, false for the response flow
     * @return what was sent back, or the message going on
     */
    public Response run(Object handlerOrMediator, MessageContext messageContext, boolean requestFlow) {
        sentBack.remove();
        boolean proceeded;
        if (handlerOrMediator instanceof Handler) {
            Handler handler = (Handler) handlerOrMediator;
            proceeded = requestFlow ? handler.handleRequest(messageContext) : handler.handleResponse(messageContext);
        } else {
            proceeded = ((Mediator) handlerOrMediator).mediate(messageContext);
        }
        Response response = sentBack.get() != null ? sentBack.get() : describe(messageContext);
        response.proceeded = proceeded;
        response.messageContext = messageContext;
        sentBack.remove();
        return response;
    }

    private static Response describe(MessageContext messageContext) {
        org.apache.axis2.context.MessageContext axis2MC =
                ((Axis2MessageContext) messageContext).getAxis2MessageContext();
        Response response = new Response();
        Object status = axis2MC.getProperty("HTTP_SC");
        response.status = status == null ? 0 : Integer.parseInt(status.toString());
        response.headers = (Map<String, String>) axis2MC.getProperty(
                org.apache.axis2.context.MessageContext.TRANSPORT_HEADERS);
        String json = JsonUtil.jsonPayloadToString(axis2MC);
        if (json != null) {
            response.body = json;
        } else if (axis2MC.getEnvelope() != null) {
            OMElement first = axis2MC.getEnvelope().getBody().getFirstElement();
            response.body = first == null ? null : first.getText();
        }
        return response;
    }

    /**
     * The gateway's HTTP transport sender: keeps what is sent back to the client.
     */
    private class ResponseSender extends AbstractHandler implements TransportSender {

        @Override
        public InvocationResponse invoke(org.apache.axis2.context.MessageContext axis2MC) {
            Response response = describe(new Axis2MessageContext(axis2MC, synapseConfiguration, null));
            if (response.status == 0) {
                response.status = 200;
            }
            sentBack.set(response);
            return InvocationResponse.CONTINUE;
        }

        @Override
        public void cleanup(org.apache.axis2.context.MessageContext msgContext) {
        }

        @Override
        public void init(ConfigurationContext confContext, TransportOutDescription transportOut) {
        }

        @Override
        public void stop() {
        }
    }
}
