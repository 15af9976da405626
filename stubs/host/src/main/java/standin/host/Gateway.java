/*
 * Stand-in for the API gateway's message handling: runs the project's handlers and mediators on
 * requests in a Synapse/Axis2 message context.
 */
package standin.host;

import org.apache.axiom.om.OMAbstractFactory;
import org.apache.axiom.om.OMElement;
import org.apache.axis2.AxisFault;
import org.apache.axis2.addressing.EndpointReference;
import org.apache.axis2.context.ConfigurationContext;
import org.apache.axis2.context.ConfigurationContextFactory;
import org.apache.axis2.context.OperationContext;
import org.apache.axis2.description.InOutAxisOperation;
import org.apache.axis2.description.TransportOutDescription;
import org.apache.axis2.handlers.AbstractHandler;
import org.apache.axis2.transport.TransportSender;
import org.apache.synapse.Mediator;
import org.apache.synapse.MessageContext;
import org.apache.synapse.config.SynapseConfiguration;
import org.apache.synapse.core.axis2.Axis2MessageContext;
import org.apache.synapse.rest.Handler;
import org.apache.synapse.transport.passthru.util.RelayUtils;

import java.io.IOException;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.math.BigInteger;
import java.security.GeneralSecurityException;
import java.security.Principal;
import java.security.PublicKey;
import java.security.cert.X509Certificate;
import java.util.Date;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import javax.xml.namespace.QName;
import javax.xml.stream.XMLStreamException;

/**
 * The gateway part of the stand-in host: runs an API handler or a mediator on a request in a
 * Synapse/Axis2 message context, as the API gateway does, and returns what was sent back.
 */
public class Gateway {

    private final ConfigurationContext configurationContext;
    private final SynapseConfiguration synapseConfiguration = new SynapseConfiguration();
    private final ThreadLocal<Response> sentBack = new ThreadLocal<>();
    /**
     * When the request went to the API's endpoint, in epoch milliseconds as text.
     */
    private static final String BACKEND_REQUEST_TIME = "api.ut.backendRequestTime";
    /**
     * Headers the HTTP client sets itself.
     */
    private static final Set<String> RESTRICTED_HEADERS = Set.of("host", "content-length", "connection",
            "expect", "upgrade");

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
        axis2MC.setOperationContext(new OperationContext(new InOutAxisOperation(new QName("mediate")), null));
        axis2MC.setServerSide(true);
        axis2MC.setDoingREST(true);
        Map<String, String> headers = new TreeMap<>(String.CASE_INSENSITIVE_ORDER);
        headers.putAll(request.headers);
        axis2MC.setProperty(org.apache.axis2.context.MessageContext.TRANSPORT_HEADERS, headers);
        axis2MC.setProperty("HTTP_METHOD", request.method);
        axis2MC.setProperty("HTTP_METHOD_OBJECT", request.method);
        if (request.body != null) {
            axis2MC.setProperty(RelayUtils.PENDING_BODY, request.body);
        }
        if (request.clientCertificate != null) {
            // The transport gives the TLS peer chain in the javax.security.cert form.
            axis2MC.setProperty("ssl.client.auth.cert.X509",
                    new javax.security.cert.X509Certificate[]{new PeerCertificate(request.clientCertificate)});
        }
        MessageContext messageContext = new Axis2MessageContext(axis2MC, synapseConfiguration, null);
        messageContext.setTo(new EndpointReference(request.path));
        // Sending back leaves the message's addressing and processed headers as they are (the
        // helper that strips them needs the pass-through transport, which is not here).
        messageContext.setProperty("PRESERVE_WS_ADDRESSING", "true");
        messageContext.setProperty("preserveProcessedHeaders", "true");
        messageContext.setProperty("REST_FULL_REQUEST_PATH", request.path);
        messageContext.setProperty("REST_METHOD", request.method);
        // The gateway gives the request's method to the API's handlers under this name too.
        messageContext.setProperty("Access-Control-Allow-Methods", request.method);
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
        try {
            RelayUtils.buildMessage(axis2MC);
        } catch (IOException | XMLStreamException e) {
            throw new IllegalStateException(e);
        }
        if (axis2MC.getEnvelope() != null) {
            OMElement first = axis2MC.getEnvelope().getBody().getFirstElement();
            response.body = first == null ? null : first.getText();
        }
        return response;
    }

    /**
     * Makes a handler or class mediator as the gateway does from its API or sequence
     * configuration: the class is instantiated and each configured property is set through its
     * setter.
     *
     * @param className class of the handler or mediator
     * @param properties its configured properties, by name
     * @return the handler or mediator
     * @throws Exception when it can't be made or a property has no setter
     */
    public Object configure(String className, Map<String, String> properties) throws Exception {
        Object instance = Class.forName(className).getDeclaredConstructor().newInstance();
        for (Map.Entry<String, String> property : properties.entrySet()) {
            String setter = "set" + Character.toUpperCase(property.getKey().charAt(0))
                    + property.getKey().substring(1);
            instance.getClass().getMethod(setter, String.class).invoke(instance, property.getValue());
        }
        return instance;
    }

    /**
     * Makes the message the response of the API's endpoint, as the gateway does when the endpoint
     * answers: its status, headers and (unbuilt) body; the request went to the endpoint now, unless
     * {@link #send} sent it.
     *
     * @param messageContext the message
     * @param status HTTP status
     * @param headers response headers
     * @param body response body, or null
     * @throws AxisFault when the message can't take the response
     */
    public void respond(MessageContext messageContext, int status, Map<String, String> headers, String body)
            throws AxisFault {
        org.apache.axis2.context.MessageContext axis2MC =
                ((Axis2MessageContext) messageContext).getAxis2MessageContext();
        Map<String, String> responseHeaders = new TreeMap<>(String.CASE_INSENSITIVE_ORDER);
        responseHeaders.putAll(headers);
        axis2MC.setProperty(org.apache.axis2.context.MessageContext.TRANSPORT_HEADERS, responseHeaders);
        axis2MC.setProperty("HTTP_SC", status);
        if (messageContext.getProperty(BACKEND_REQUEST_TIME) == null) {
            messageContext.setProperty(BACKEND_REQUEST_TIME, Long.toString(System.currentTimeMillis()));
        }
        axis2MC.setEnvelope(OMAbstractFactory.getSOAP11Factory().getDefaultEnvelope());
        axis2MC.removeProperty(RelayUtils.PENDING_BODY);
        if (body != null) {
            axis2MC.setProperty(RelayUtils.PENDING_BODY, body);
        }
        messageContext.setResponse(true);
    }

    /**
     * Sends the message to an endpoint, as a call or send mediator does: the REST method, the
     * transport headers and the payload go to the URL, and the endpoint's answer becomes the
     * message (see {@link #respond}).
     *
     * @param messageContext the message
     * @param url the endpoint
     * @throws IOException when the endpoint can't be reached
     * @throws InterruptedException when interrupted while waiting for it
     */
    public void send(MessageContext messageContext, String url) throws IOException, InterruptedException {
        org.apache.axis2.context.MessageContext axis2MC =
                ((Axis2MessageContext) messageContext).getAxis2MessageContext();
        Response message = describe(messageContext);
        HttpRequest.Builder request = HttpRequest.newBuilder(URI.create(url)).method(
                String.valueOf(messageContext.getProperty("REST_METHOD")), message.body == null
                        ? HttpRequest.BodyPublishers.noBody() : HttpRequest.BodyPublishers.ofString(message.body));
        Object contentType = axis2MC.getProperty("messageType");
        message.headers.forEach((name, value) -> {
            if (!RESTRICTED_HEADERS.contains(name.toLowerCase())) {
                request.setHeader(name, value);
            }
        });
        if (contentType != null) {
            request.setHeader("Content-Type", contentType.toString());
        }
        messageContext.setProperty(BACKEND_REQUEST_TIME, Long.toString(System.currentTimeMillis()));
        HttpResponse<String> response = HttpClient.newHttpClient().send(request.build(),
                HttpResponse.BodyHandlers.ofString());
        Map<String, String> headers = new TreeMap<>(String.CASE_INSENSITIVE_ORDER);
        response.headers().map().forEach((name, values) -> headers.put(name, values.get(0)));
        respond(messageContext, response.statusCode(), headers, response.body());
    }

    /**
     * A TLS peer certificate in the javax.security.cert form, over the certificate.
     */
    private static class PeerCertificate extends javax.security.cert.X509Certificate {

        private final X509Certificate certificate;

        PeerCertificate(X509Certificate certificate) {
            this.certificate = certificate;
        }

        @Override
        public void checkValidity() throws javax.security.cert.CertificateExpiredException,
                javax.security.cert.CertificateNotYetValidException {
            checkValidity(new Date());
        }

        @Override
        public void checkValidity(Date date) throws javax.security.cert.CertificateExpiredException,
                javax.security.cert.CertificateNotYetValidException {
            if (date.after(certificate.getNotAfter())) {
                throw new javax.security.cert.CertificateExpiredException(date.toString());
            }
            if (date.before(certificate.getNotBefore())) {
                throw new javax.security.cert.CertificateNotYetValidException(date.toString());
            }
        }

        @Override
        public int getVersion() {
            return certificate.getVersion() - 1;
        }

        @Override
        public BigInteger getSerialNumber() {
            return certificate.getSerialNumber();
        }

        @Override
        public Principal getIssuerDN() {
            return certificate.getIssuerDN();
        }

        @Override
        public Principal getSubjectDN() {
            return certificate.getSubjectDN();
        }

        @Override
        public Date getNotBefore() {
            return certificate.getNotBefore();
        }

        @Override
        public Date getNotAfter() {
            return certificate.getNotAfter();
        }

        @Override
        public String getSigAlgName() {
            return certificate.getSigAlgName();
        }

        @Override
        public String getSigAlgOID() {
            return certificate.getSigAlgOID();
        }

        @Override
        public byte[] getSigAlgParams() {
            return certificate.getSigAlgParams();
        }

        @Override
        public byte[] getEncoded() throws javax.security.cert.CertificateEncodingException {
            try {
                return certificate.getEncoded();
            } catch (java.security.cert.CertificateEncodingException e) {
                throw new javax.security.cert.CertificateEncodingException(e.getMessage());
            }
        }

        @Override
        public void verify(PublicKey key) throws javax.security.cert.CertificateException {
            verify(key, null);
        }

        @Override
        public void verify(PublicKey key, String sigProvider) throws javax.security.cert.CertificateException {
            try {
                certificate.verify(key, sigProvider);
            } catch (GeneralSecurityException e) {
                throw new javax.security.cert.CertificateException(e.getMessage());
            }
        }

        @Override
        public String toString() {
            return certificate.toString();
        }

        @Override
        public PublicKey getPublicKey() {
            return certificate.getPublicKey();
        }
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
