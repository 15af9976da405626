package com.miverex.finance.open.banking.common.config;

import com.miverex.finance.open.banking.common.exception.OpenBankingRuntimeException;
import com.miverex.finance.open.banking.common.listener.ConfigReaderEventListener;
import com.miverex.finance.open.banking.common.listener.ConfigReaderEventListenerKey;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Paths;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import javax.xml.namespace.QName;
import javax.xml.stream.XMLStreamException;

import org.apache.axiom.om.OMElement;
import org.apache.axiom.om.impl.builder.StAXOMBuilder;
import org.apache.commons.lang.StringUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.wso2.carbon.utils.CarbonUtils;

/**
 * This class is used to read open-banking.xml.
 */
public class CommonConfigParser {
    private OMElement rootElement;
    private static Map<ConfigReaderEventListenerKey, ConfigReaderEventListener> eventListenerConfiguration =
            new HashMap<>();
    /**
     * These maps are static, so every instance shares them. A second build merges into them: new
     * values join the existing lists instead of replacing them.
     */
    private static Map<String, Object> configuration = new HashMap<>();
    private static Map<String, String> consentProcessorConfig = new HashMap<>();
    private static volatile CommonConfigParser parser = null;
    private static final Object lock = new Object();
    private static Log log = LogFactory.getLog(CommonConfigParser.class);
    private static String configFilePath = null;

    /**
     * Building starts in the constructor, so creating an instance always reads and parses the
     * file.
     */
    protected CommonConfigParser() {
        buildGlobalConfiguration();
    }

    private static String getFinancialConfigDirPath() {
        return Paths.get(CarbonUtils.getCarbonConfigDirPath(), "finance").toString();
    }

    /**
     * Returns the shared static map itself, so changes made by a caller are seen by every user of
     * the parser.
     */
    public Map<String, Object> getConfiguration() {
        return configuration;
    }

    /**
     * Method to read all configuration and store as a Map.
     */
    void buildGlobalConfiguration() {

        InputStream inStream = null;
        String warningMessage = "";

        try {
            // The path is read only here, in the constructor. setConfigFilePath therefore has
            // effect only when called before the first getInstance.
            if (configFilePath != null) {
                File openBankingConfig = new File(configFilePath);
                if (openBankingConfig.exists()) {
                    inStream = new FileInputStream(openBankingConfig);
                } else {
                    log.warn("No file found in the specified path: " + configFilePath + "." +
                            " Proceeding with default location.");
                }
            } else {
                File openBankingXML = new File(getFinancialConfigDirPath(), "open-banking.xml");
                if (openBankingXML.exists()) {
                    inStream = new FileInputStream(openBankingXML);
                }
            }

            if (inStream == null) {
                String message =  "Open Banking configuration not found. Cause - " + warningMessage;
                if (log.isDebugEnabled()) {
                    log.debug(message);
                }
                // Thrown inside the try so the catch below wraps it in OpenBankingRuntimeException
                // like any read or parse error.
                throw new FileNotFoundException(message);
            }

            StAXOMBuilder builder = new StAXOMBuilder(inStream);
            this.rootElement = builder.getDocumentElement();
            Deque<String> elementNames = new ArrayDeque<>();
            // The keys are flattened before the listener section is read. Both steps run before
            // the finally block closes the stream.
            readChildElements(this.rootElement, elementNames);

            // Build event listeners
            OMElement consentConfig = getConfigElement("ConsentMgt");
            if (consentConfig != null) {
                buildEventListenerData(consentConfig);
            }
        } catch (IOException | XMLStreamException e) {
            // Parse and read failures leave parser null in getInstance, so the next call retries
            // the whole build.
            throw OpenBankingRuntimeException.error("Error occurred while building configuration from " +
                    "open-banking.xml", e);
        } finally {
            try {
                if (inStream != null) {
                    inStream.close();
                }
            } catch (IOException e) {
                // A close failure is only logged, so it neither hides an exception from the try
                // block nor fails a build that succeeded.
                log.error("Error closing the input stream for open-banking.xml", e);
            }
        }
    }

    public static CommonConfigParser getInstance() {

        // Double-checked locking. parser is volatile, so a thread that sees it non-null also sees
        // a fully built parser. If construction throws, parser stays null and the next call tries
        // again.
        if (parser == null) {
            synchronized (lock) {
                if (parser == null) {
                    parser = new CommonConfigParser();
                }
            }
        }
        return parser;
    }

    /**
     * Method to read all child elements and build the configurations.
     *
     * @param serverConfig Root elements of the xml
     * @param elementNames Parent element list
     */
    private void readChildElements(OMElement serverConfig, Deque<String> elementNames) {
        Iterator childElements = serverConfig.getChildElements();
        while (childElements.hasNext()) {
            OMElement element = (OMElement) childElements.next();
            // Keys are the dot-joined local names from below the root down to this element. So
            // <ConsentMgt><IsEnabled>true</IsEnabled></ConsentMgt> is stored under
            // "ConsentMgt.IsEnabled". Namespaces are not part of the key.
            elementNames.push(element.getLocalName());
            if (elementHasText(element)) {
                String key = getKey(elementNames);
                Object currentObject = configuration.get(key);
                String value = replaceSystemProperty(element.getText());
                // A path seen once keeps a String. A second, different value turns the entry into
                // an ArrayList of both, and later values are added only if not already in the
                // list. An identical repeat leaves the entry unchanged. Getters that cast to
                // String throw ClassCastException when a single-valued key is given two different
                // values.
                if (currentObject == null) {
                    configuration.put(key, value);
                } else if (currentObject instanceof ArrayList) {
                    List<String> list = (ArrayList<String>) currentObject;
                    if (!list.contains(value)) {
                        list.add(value);
                        configuration.put(key, list);
                    }
                } else if (!value.equals(currentObject)) {
                    List<Object> arrayList = new ArrayList<>(2);
                    arrayList.add(currentObject);
                    arrayList.add(value);
                    configuration.put(key, arrayList);
                }
            }
            // Elements with text are still descended into. The name is popped after the recursion
            // so the path holds only the current branch.
            readChildElements(element, elementNames);
            elementNames.pop();
        }
    }

    private String getKey(Deque<String> elementNames) {
        StringBuilder key = new StringBuilder();
        // push puts names at the head, so the descending iterator yields the outermost name first.
        // deleteCharAt drops the trailing dot. The deque is never empty here because the caller
        // pushes before calling.
        Iterator itr = elementNames.descendingIterator();
        while (itr.hasNext()) {
            key.append(itr.next()).append(".");
        }
        key.deleteCharAt(key.lastIndexOf("."));
        return key.toString();
    }

    private boolean elementHasText(OMElement element) {
        String text = element.getText();
        // Whitespace-only text, such as the indentation inside container elements, counts as no
        // value, so parents get no key of their own. Stored values are not trimmed, which is why
        // the string getters call trim.
        return text != null && text.trim().length() != 0;
    }

    /**
     * Replacing the system property placeholders with the values.
     *
     * @param propertyName The tag value that may contain the property placeholder
     * @return The tag value without the property placeholder
     */
    private String replaceSystemProperty(String propertyName) {
        int indexOfStartingChars = -1;
        int indexOfClosingBrace;
        // Each pass replaces the first "${" and the text up to the first '}' in the whole value.
        // The left-hand test ends the loop once the next "${" no longer lies after the previous
        // one. That is the case when a property is unset and its placeholder stays in place.
        // Example: with carbon.home set to /opt/ob, "${carbon.home}/repository" becomes
        // "/opt/ob/repository", and the next search finds no "${".
        StringBuilder nameBuilder = new StringBuilder(propertyName);
        // Replace all the system property occurrences
        while (indexOfStartingChars < nameBuilder.indexOf("${") &&
                (indexOfStartingChars = nameBuilder.indexOf("${")) != -1 &&
                (indexOfClosingBrace = nameBuilder.toString().indexOf('}')) != -1) {
            String sysProp = nameBuilder.substring(indexOfStartingChars + 2, indexOfClosingBrace);
            String propValue = System.getProperty(sysProp);
            if (propValue != null) {
                nameBuilder = new StringBuilder(nameBuilder.substring(0, indexOfStartingChars) + propValue +
                        nameBuilder.substring(indexOfClosingBrace + 1));
            }

            // When carbon.home is the relative ".", the absolute working directory and a separator
            // go in front of the whole value. Example: in /w, "${carbon.home}/conf" first becomes
            // "./conf", then "/w/././conf".
            if ("carbon.home".equals(sysProp) && ".".equals(System.getProperty("carbon.home"))) {
                nameBuilder.insert(0, new File(".").getAbsolutePath() + File.separator);
            }
        }
        propertyName = nameBuilder.toString();
        return propertyName;
    }

    /**
     * Returns element specified by key.
     *
     * @param localPart The local name of the element
     * @return The element specified
     */
    public OMElement getConfigElement(String localPart) {
        // Looks only at direct children of the root in the open-banking.xml namespace. Returns
        // null when no such child exists.
        return rootElement
                .getFirstChildWithName(new QName("http://wso2.org/projects/carbon/open-banking.xml", localPart));
    }

    /**
     * Returns configuration value.
     *
     * @param key The unique id of the value
     * @return The value
     */
    protected Object getConfigElementFromKey(String key) {
        return configuration.get(key);
    }

    /**
     * Returns the configuration value, or the given default value when the key is not configured.
     *
     * @param key           The unique id of the value
     * @param defaultValue  The default value of the param
     * @return  The value
     */
    protected Object getConfigElementFromKey(String key, String defaultValue) {
        return configuration.getOrDefault(key, defaultValue);
    }

    /**
     * Get QName with Open Banking namespace.
     *
     * @param localPart The local name of the element
     * @return QName
     */
    public QName getQNameWithOpenBankingNS(String localPart) {

        return new QName("http://wso2.org/projects/carbon/open-banking.xml", localPart);
    }

    /**
     * Builds the event listener configurations specified.
     *
     * @param consentConfig The consent root element of the configurations
     */
    private void buildEventListenerData(OMElement consentConfig) {
        OMElement eventListeners = consentConfig
                .getFirstChildWithName(getQNameWithOpenBankingNS("EventListeners"));
        if (eventListeners != null) {
            Iterator eventListener = eventListeners.getChildrenWithName(
                    new QName("http://wso2.org/projects/carbon/open-banking.xml", "EventListener"));
            if (eventListener != null) {
                while (eventListener.hasNext()) {
                    OMElement eventListenerElement = (OMElement) eventListener.next();
                    String eventListenerType =
                            eventListenerElement.getAttributeValue(new QName("type"));
                    String eventListenerName =
                            eventListenerElement.getAttributeValue(new QName("name"));
                    // orderId is required. A missing or non-numeric value throws
                    // NumberFormatException before the type and name check below.
                    int order = Integer.parseInt(eventListenerElement
                            .getAttributeValue(new QName("orderId")));
                    String enable = eventListenerElement
                            .getAttributeValue(new QName("enable"));

                    // Property children are matched without a namespace, unlike the EventListener
                    // elements. Properties rejects a null name, so a Property with no name
                    // attribute throws NullPointerException.
                    Iterator propertyElements = eventListenerElement
                            .getChildrenWithName(new QName("Property"));
                    Properties properties = new Properties();
                    while (propertyElements.hasNext()) {
                        OMElement propertyElem = (OMElement) propertyElements.next();
                        String propertyName =
                                propertyElem.getAttributeValue(new QName("name"));
                        String propertyValue = propertyElem.getText();
                        properties.setProperty(propertyName, propertyValue);
                    }
                    // Parsing of orderId and the properties happens before this check, so those
                    // failures surface first.
                    if (StringUtils.isBlank(eventListenerType) || StringUtils.isBlank(
                            eventListenerName)) {
                        throw OpenBankingRuntimeException.error("eventListenerType or eventListenerName is not " +
                                "defined correctly");
                    }
                    ConfigReaderEventListenerKey configKey = new ConfigReaderEventListenerKey(eventListenerType,
                            eventListenerName);
                    ConfigReaderEventListener configReaderEventListener = new ConfigReaderEventListener(
                            enable, order, configKey, properties);
                    // A listener with the same type and name as an earlier one replaces it.
                    eventListenerConfiguration.put(configKey, configReaderEventListener);
                }
            }
        }
    }

    /**
     * Get the relevant persistence processor from persistence category.
     *
     * @param category Persistence category
     * @return Processor name
     */
    public String getPersistenaceProcessor(String category) {

        return consentProcessorConfig.get(category);
    }

    public boolean isConsentMgtEnabled() {
        // False when absent or set to anything but "true", ignoring case.
        return Boolean.parseBoolean((String) configuration.get("ConsentMgt.IsEnabled"));
    }

    public Map<ConfigReaderEventListenerKey, ConfigReaderEventListener> getConsentEventListeners() {
        return eventListenerConfiguration;
    }

    protected static void setConfigFilePath(String configFilePath) {
        CommonConfigParser.configFilePath = configFilePath;
    }

    public boolean isTRAEnabled() {
        return Boolean.parseBoolean((String) configuration.get("TRA.IsEnabled"));
    }

    public boolean isACREnabled() {
        // False when absent or set to anything but "true", ignoring case.
        return configuration.get("ACREnabled") != null &&
                Boolean.parseBoolean((String) configuration.get("ACREnabled"));
    }

    /**
     * Method to get the FraudDetection.IsEnabled value.
     */
    public boolean isFraudDetectionEnabled() {
        return Boolean.parseBoolean((String) configuration.get("FraudDetection.IsEnabled"));
    }

    /**
     * Returns the account details endpoint.
     *
     * @return endpoint
     */
    public String getAnalyticsPublisherAccountsURL() {
        // Absent keys give an empty string. Configured values are trimmed because stored text
        // keeps the surrounding whitespace from the XML.
        return getConfigElementFromKey("Analytics.StreamProcessor.Publisher.AccountsURL") == null ? "" :
                ((String) getConfigElementFromKey("Analytics.StreamProcessor.Publisher.AccountsURL")).trim();
    }

    /**
     * Returns the transaction details retrieval endpoint.
     *
     * @return endpoint
     */
    public String getAnalyticsPublisherTransactionsURL() {
        return getConfigElementFromKey("Analytics.StreamProcessor.Publisher.TransactionsURL") == null ? "" :
                ((String) getConfigElementFromKey("Analytics.StreamProcessor.Publisher.TransactionsURL")).trim();
    }

    /**
     * Returns the payment initiation details retrieval endpoint.
     *
     * @return endpoint
     */
    public String getAnalyticsPublisherInitiationsURL() {
        return getConfigElementFromKey("Analytics.StreamProcessor.Publisher.InitiationsURL") == null ? "" :
                ((String) getConfigElementFromKey("Analytics.StreamProcessor.Publisher.InitiationsURL")).trim();
    }

    /**
     * Returns the file submissions details retrieval endpoint.
     *
     * @return endpoint
     */
    public String getAnalyticsPublisherSubmissionsURL() {
        return getConfigElementFromKey("Analytics.StreamProcessor.Publisher.SubmissionsURL") == null ? "" :
                ((String) getConfigElementFromKey("Analytics.StreamProcessor.Publisher.SubmissionsURL")).trim();
    }

    /**
     * Returns the analytics username value from config.
     *
     * @return username
     */
    public String getAnalyticsUsername() {
        return getConfigElementFromKey("Analytics.StreamProcessor.Username") == null ? "" :
                ((String) getConfigElementFromKey("Analytics.StreamProcessor.Username")).trim();
    }

    /**
     * Method to get whether MI reporting is enabled.
     */
    public boolean isMAEnabled() {
        return Boolean.parseBoolean((String) configuration.get("BIServer.MIReporting.Enabled"));
    }

    /**
     * Method to get the stream processor server URL.
     */
    public String getStreamProcessorServerURL() {
        return (String) configuration.get("BIServer.MIReporting.ServerURL");
    }

    /**
     * Method to get the stream processor username.
     */
    public String getStreamProcessorUsername() {
        return (String) configuration.get("BIServer.MIReporting.Username");
    }

    /**
     * Method to get the stream processor password.
     */
    public String getStreamProcessorPassword() {
        return (String) configuration.get("BIServer.MIReporting.Password");
    }

    /**
     * Method to get Analytics Admin Password.
     */
    public char[] getAnalyticsPassword() {
        // Unlike most getters here, a missing password is an error rather than an empty default.
        if (configuration.get("Analytics.StreamProcessor.Password") == null) {
            if (log.isDebugEnabled()) {
                log.debug(String.format("Password for Stream Processor is not specified in the config"));
            }
            throw new OpenBankingRuntimeException("Password for Stream Processor is not specified in the config");
        }
        return configuration.get("Analytics.StreamProcessor.Password").toString().toCharArray();
    }

    /**
     * Returns the payable account retrieve endpoint.
     *
     * @return retrieve endpoint
     */
    public String getPayableAccountsRetriveEndpoint() {
        return getConfigElementFromKey("PayableAccountsRetriveEndpoint") == null ? "" :
                ((String) getConfigElementFromKey("PayableAccountsRetriveEndpoint")).trim();
    }


    /**
     * Returns the sharable account retrieve endpoint.
     *
     * @return retrieve endpoint
     */
    public String getSharableAccountsRetriveEndpoint() {
        return getConfigElementFromKey("SharableAccountsRetriveEndpoint") == null ? "" :
                ((String) getConfigElementFromKey("SharableAccountsRetriveEndpoint")).trim();
    }


    /**
     * Returns the authenticator name.
     *
     * @return idp name
     */
    public String getIdpName() {
        return getConfigElementFromKey("SCA.IdpName") == null ? "" :
                ((String) getConfigElementFromKey("SCA.IdpName")).trim();
    }


    /**
     * Returns deployed Open Banking Specification.
     *
     * @return supported Specification
     */
    public String getDeployedSpecification() {
        return getConfigElementFromKey("DeployedSpecification") == null ? "" :
                ((String) getConfigElementFromKey("DeployedSpecification")).trim();
    }

    /**
     * Returns configs of given local part as a list.
     *
     * @param localPart config name
     * @return list of the given config query
     */
    public List<String> getAllConfigs(String localPart) {
        // Returns a new list on each call. It holds every value for a repeated key, one value for
        // a single key, and nothing when the key is absent.
        List<String> configs = new ArrayList<>();
        Object configObject = getConfigElementFromKey(localPart);
        if (configObject instanceof ArrayList) {
            configs.addAll((ArrayList<String>) configObject);
        }
        if (configObject instanceof String) {
            configs.add((String) configObject);
        }
        return configs;
    }

    /**
     * Returns data permissions.
     *
     * @return data permissions
     */
    public String getDataPermissions() {
        return getConfigElementFromKey("UK.DataPermission") == null ? "" :
                ((String) getConfigElementFromKey("UK.DataPermission")).trim();
    }


    /**
     * Returns supported restricted permission configured in the api resource.
     *
     * @return restricted permission configured in the api resource
     */
    public String getRestrictedPermissions() {
        return getConfigElementFromKey("UK.RestrictedPermissions") == null ? "" :
                ((String) getConfigElementFromKey("UK.RestrictedPermissions")).trim();
    }

    /**
     * Return supported UK110 specifications to request.
     *
     * @return UK110 supported specifications
     */
    public String getUK110SupportedSpecsToRequest() {
        return getConfigElementFromKey("UK.UK110SupportedSpecsToRequest") == null ? "" :
            ((String) getConfigElementFromKey("UK.UK110SupportedSpecsToRequest")).trim();
    }

    /**
     * Return supported UK200 specifications to request.
     *
     * @return UK200 supported specifications
     */
    public String getUK200SupportedSpecsToRequest() {
        return getConfigElementFromKey("UK.UK200SupportedSpecsToRequest") == null ? "" :
                ((String) getConfigElementFromKey("UK.UK200SupportedSpecsToRequest")).trim();
    }

    /**
     * Return supported UK300 specifications to request.
     *
     * @return UK300 supported specifications
     */
    public String getUK300SupportedSpecsToRequest() {
        return getConfigElementFromKey("UK.UK300SupportedSpecsToRequest") == null ? "" :
                ((String) getConfigElementFromKey("UK.UK300SupportedSpecsToRequest")).trim();
    }


    /**
     * Return multiple authorization request expiry period in days.
     *
     * @return expiry period for multiple authorization request.
     */
    public String getMultipleAuthorizationExpiryTime() {
        // Defaults to "3" days when not configured. The value is returned as text and is not
        // parsed here.
        return getConfigElementFromKey("MultiAuthorization.DaysToExpireRequest") == null ? "3" :
                ((String) getConfigElementFromKey("MultiAuthorization.DaysToExpireRequest")).trim();
    }

    /**
     * Returns if client transport certificate to be set as request header is enabled or not.
     *
     * @return true else false
     */
    public boolean clientTransportCertificateAsHeaderEnabled() {
        // Defaults to true when absent. A configured value other than "true", in any case, gives
        // false.
        if (getConfigElementFromKey("CertificateManagement.ClientTransportCertAsHeaderEnabled") != null) {
            return Boolean
                    .parseBoolean((String) getConfigElementFromKey(
                            "CertificateManagement.ClientTransportCertAsHeaderEnabled"));
        }
        return true;
    }

    /**
     * Returns if transport certificate issuer validation is enabled or not.
     *
     * @return true else false
     */
    public boolean transportCertIssuerValidationEnabled() {
        // Defaults to true when absent. A configured value other than "true", in any case, gives
        // false.
        if (getConfigElementFromKey("CertificateManagement.TransportCertIssuerValidationEnabled") != null) {
            return Boolean
                    .parseBoolean((String) getConfigElementFromKey(
                            "CertificateManagement.TransportCertIssuerValidationEnabled"));
        }
        return true;
    }

    /**
     * Returns the header that contains client transport certificate.
     *
     * @return header name
     */
    public String getTransportCertificateHeader() {
        // The configured header is returned untrimmed. The fixed name below is used only when the
        // key is absent.
        if (getConfigElementFromKey("CertificateManagement.TransportCertificateHeader") != null) {
            return (String) getConfigElementFromKey("CertificateManagement.TransportCertificateHeader");
        }
        return "ssl.client.auth.cert.X509";
    }

    /**
     * Returns the transport certificate cache expiry time.
     *
     * @return Timeout value
     */
    public Long getClientCertificateCacheExpiry() {
        // Defaults to 3600 when absent. A malformed value is rethrown as NumberFormatException
        // with a message naming the setting.
        try {
            Object clientCertificateCacheExpiry =
                    getConfigElementFromKey("CertificateManagement.ClientCertificateCacheExpiry");
            if (clientCertificateCacheExpiry != null) {
                return Long.parseLong((String) clientCertificateCacheExpiry);
            }
            return Long.parseLong("3600");
        } catch (NumberFormatException e) {
            throw new NumberFormatException("Error occurred while reading the client certificate cache expiry value" +
                    " in open-banking.xml. " + e.getMessage());
        }
    }

    /**
     * Returns if CRL validation has enabled from config.
     *
     * @return CRL validation status
     */
    public boolean isCertificateRevocationValidationEnabled() {

        Object isCertificateRevocationEnabled =
                getConfigElementFromKey("CertificateManagement.CertificateRevocationValidationEnabled");

        // Revocation validation stays off unless the key is present and set to "true".
        if (isCertificateRevocationEnabled != null) {
            return Boolean.parseBoolean((String) isCertificateRevocationEnabled);
        } else {
            return false;
        }
    }

    /**
     * Returns if CRL validation has enabled for proxy from config.
     *
     * @return CRL validation proxy status
     */
    public boolean isCertificateRevocationProxyEnabled() {
        Object isCertificateRevocationProxyEnabled =
                getConfigElementFromKey("CertificateManagement.CertificateRevocationProxy.Enabled");

        if (isCertificateRevocationProxyEnabled != null) {
            return Boolean.parseBoolean((String) isCertificateRevocationProxyEnabled);
        } else {
            return false;
        }
    }

    /**
     * Returns CRL validation proxy host from config.
     *
     * @return CRL validation proxy host
     */
    public String getCertificateRevocationProxyHost() {
        Object certificateRevocationProxyHost =
                getConfigElementFromKey("CertificateManagement.CertificateRevocationProxy.ProxyHost");

        return certificateRevocationProxyHost != null ? ((String) certificateRevocationProxyHost).trim() : "";
    }

    /**
     * Returns CRL validation proxy port from config.
     *
     * @return CRL validation proxy port
     */
    public Integer getCertificateRevocationProxyPort() {
        Object certificateRevocationProxyPort =
                getConfigElementFromKey("CertificateManagement.CertificateRevocationProxy.ProxyPort");

        // Defaults to 8080. Here a malformed port is not rewrapped, so it throws the plain
        // NumberFormatException.
        return certificateRevocationProxyPort != null ?
                Integer.parseInt ((String) certificateRevocationProxyPort) : 8080;
    }

    /**
     * Returns configured re-try count for certificate revocation validation.
     *
     * @return Number of retries for certificate revocation validation
     */
    public Integer getCertificateRevocationValidationRetryCount() {
        // Defaults to 3 retries. A malformed value is rethrown with a message naming the setting.
        try {
            Object certificateRevocationValidationRetryCount =
                    getConfigElementFromKey("CertificateManagement.CertificateRevocationValidationRetryCount");

            if (certificateRevocationValidationRetryCount != null) {
                return Integer.parseInt((String) certificateRevocationValidationRetryCount);
            }
            return Integer.parseInt("3");
        } catch (NumberFormatException e) {
            throw new NumberFormatException("Error occurred while reading the certificate revocation validation" +
                    " retry count in open-banking.xml. " + e.getMessage());
        }
    }

    /**
     * Returns configured class name for certificate revocation check implementation.
     *
     * @return revocation check implementation class name
     */
    public String getRevocationValidationManagerImpl() {

        String revocationValidationManagerImpl =  (String) getConfigElementFromKey(
                "CertificateManagement.RevocationValidationManagerImplClass");
        if (revocationValidationManagerImpl != null) {
            // Removes newlines, tabs and spaces anywhere in the value, so an indented or wrapped
            // class name still resolves. Example: "\n    pkg.Impl\n" becomes "pkg.Impl". Returns
            // null when not configured.
            return revocationValidationManagerImpl.replaceAll("[\\n\\t ]", "");
        }
        return null;
    }


    /**
     * Returns list of configured issuer DNs to skip CRL verfiication in case of revocation check is enabled.
     *
     * @return list of configured issuer DNs to skip CRL verfiication
     */
    public List<String> getCertificateRevocationValidationExcludedIssuers() {
        Object revocationValidationExcludedIssuers =
                getConfigElementFromKey("CertificateManagement.RevocationValidationExcludedIssuers.IssuerDN");

        List<String> revocationValidationExcludedIssuersList = new ArrayList<>();
        // Repeated IssuerDN elements arrive as a list, a single one as a String. Both become a new
        // list, which is empty when none are configured.
        if (revocationValidationExcludedIssuers instanceof ArrayList) {
            revocationValidationExcludedIssuersList.addAll((ArrayList<String>)
                    revocationValidationExcludedIssuers);
        } else if (revocationValidationExcludedIssuers instanceof String) {
            revocationValidationExcludedIssuersList.add((String)
                    revocationValidationExcludedIssuers);
        }

        return revocationValidationExcludedIssuersList;
    }

    /**
     * Returns truststore dynamic loading interval.
     *
     * @return truststore dynamic loading interval
     */
    public Long getTruststoreDynamicLoadingInterval() {
        // Defaults to 86400 when absent. A malformed value is rethrown with a message naming the
        // setting.
        try {
            Object truststoreDynamicLoadingInterval =
                    getConfigElementFromKey("CertificateManagement.TrustStoreDynamicLoadingInterval");

            if (truststoreDynamicLoadingInterval != null) {
                return Long.parseLong((String) truststoreDynamicLoadingInterval);
            }
            return Long.parseLong("86400");
        } catch (NumberFormatException e) {
            throw new NumberFormatException("Error occurred while reading the truststore dynamic loading interval" +
                    " value in open-banking.xml. " + e.getMessage());
        }
    }

    /**
     * Returns implementation class of the CertificateParseService implementation type.
     *
     * @return CertificateParseService implementation Qualified Name
     */
    public String getClientTransportCertParserImplClass() {
        String clientCertTransportParserImpl =  (String) getConfigElementFromKey(
                "CertificateManagement.ClientTransportCertParserImplClass");

        if (clientCertTransportParserImpl != null) {
            // Same whitespace stripping as the revocation manager class. Returns null when not
            // configured.
            return clientCertTransportParserImpl.replaceAll("[\\n\\t ]", "");
        }
        return null;
    }

    /**
     * Returns if consent account update on re-authentication is enabled.
     *
     * @return true if PSU is able to update the selected account during re authentication while consent.
     */
    public boolean isConsentReAuthAccountUpdateEnabled() {
        // False when absent.
        return Boolean.parseBoolean((String) getConfigElementFromKey(
                "UK.ConsentReAuthentication.EnableAccountUpdateByPSU"));
    }

    /**
     * Return the configured keystore alias search keyword for the production signing certificate.
     *
     * @return The alias search keyword for production signing certificate
     */
    public String getOBIdnRetrieverSigningCertificateAlias() {

        return (String) getConfigElementFromKey("OBIdentityRetriever.Server.SigningCertificateAlias");
    }

    /**
     * Return the configured keystore alias search keyword for the sandbox signing certificate.
     *
     * @return The alias search keyword for sandbox signing certificate
     */
    public String getOBIdnRetrieverSandboxSigningCertificateAlias() {

        return (String) getConfigElementFromKey("OBIdentityRetriever.Server.SandboxSigningCertificateAlias");
    }

    /**
     * Return the configured KID of the production signing certificate.
     *
     * @return The KID of the production signing certificate
     */
    public String getOBIdnRetrieverSigningCertificateKid() {

        return (String) getConfigElementFromKey("OBIdentityRetriever.Server.SigningCertificateKid");
    }

    /**
     * Return the configured KID of the sandbox signing certificate.
     *
     * @return The KID of the sandbox signing certificate
     */
    public String getOBIdnRetrieverSandboxCertificateKid() {

        return (String) getConfigElementFromKey("OBIdentityRetriever.Server.SandboxCertificateKid");
    }

    /**
     * Returns configured JWKS size limit.
     *
     * @return Size limit for JWKS
     */
    public int getOBIdnRetrieverJWKSSizeLimit() {

        // Defaults to 51200. The value is not trimmed, so a non-numeric value or one with
        // surrounding whitespace throws NumberFormatException.
        String value = (String) getConfigElementFromKey("OBIdentityRetriever.JWKS-Retriever.SizeLimit",
                "51200");
        return Integer.parseInt(value);
    }

    /**
     * Returns configured JWKS connection timeout.
     *
     * @return connection timeout for JWKS
     */
    public int getOBIdnRetrieverJWKSConnectionTimeout() {

        // Defaults to 2000. A non-numeric or padded value throws NumberFormatException.
        String value = (String) getConfigElementFromKey("OBIdentityRetriever.JWKS-Retriever.ConnectionTimeout",
                "2000");
        return Integer.parseInt(value);
    }

    /**
     * Returns configured JWKS connection read timeout.
     *
     * @return connection read timeout for JWKS
     */
    public int getOBIdnRetrieverJWKReadTimeout() {

        // Defaults to 2000. A non-numeric or padded value throws NumberFormatException.
        String value = (String) getConfigElementFromKey("OBIdentityRetriever.JWKS-Retriever.ReadTimeout",
                "2000");
        return Integer.parseInt(value);
    }

    /**
     * Returns the expiry duration Time after last modification in minutes.
     *
     * @return expiry duration
     */
    public int getOBIdnRetrieverCacheModifiedExpiryDuration() {

        // Defaults to 15 minutes. A non-numeric or padded value throws NumberFormatException.
        String value = (String) getConfigElementFromKey("OBIdentityRetriever.Cache.ModifiedExpiryMinutes",
                "15");
        return Integer.parseInt(value);
    }

    /**
     * Returns the expiry duration Time after last access in minutes.
     *
     * @return expiry duration
     */
    public int getOBIdnRetrieverCacheAccessedExpiryDuration() {

        // Defaults to 15 minutes. A non-numeric or padded value throws NumberFormatException.
        String value = (String) getConfigElementFromKey("OBIdentityRetriever.Cache.AccessedExpiryMinutes",
                "15");
        return Integer.parseInt(value);
    }

    /**
     * Returns the header that contains mutual authentication client certificate.
     *
     * @return header name
     */
    public String getMTLSAuthenitcatorCertificateHeader() {

        // The configured header is returned untrimmed.
        return (String) getConfigElementFromKey("MTLS.ClientAuthenticationHeader",
                "x-wso2-mutual-auth-cert");
    }

    /**
     * Returns an initialized Properties object with the Open Banking properties file.
     *
     * @return Properties object
     */
    public static Properties getOpenBankingProperties() {

        // The file is read from disk on every call and the result is not cached. It is separate
        // from open-banking.xml, so setConfigFilePath does not affect it.
        Properties openBankingProperties = new Properties();
        String direcotryPath = Paths.get(CarbonUtils.getCarbonConfigDirPath(), "finance").toString();
        File openBankingPropertiesFile = new File(direcotryPath, "open-banking.properties");

        // A missing file fails as an IOException and is wrapped in OpenBankingRuntimeException.
        try (InputStream input = new FileInputStream(openBankingPropertiesFile)) {
            openBankingProperties.load(input);
        } catch (IOException e) {
            throw OpenBankingRuntimeException.error("Error occurred while reading open banking properties file", e);
        }

        return openBankingProperties;
    }
}
