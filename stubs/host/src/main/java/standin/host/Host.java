/*
 * Stand-in for the identity server and API gateway (the host) that loaded the project's OSGi
 * bundles: the project's start.
 */
package standin.host;

import com.miverex.finance.open.banking.common.config.CommonConfigParser;
import com.miverex.finance.open.banking.common.internal.OpenbankingCommonServiceComponent;
import com.mysql.cj.jdbc.MysqlDataSource;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.felix.framework.Felix;
import org.bouncycastle.jce.provider.BouncyCastleProvider;
import org.osgi.framework.BundleContext;
import org.osgi.framework.ServiceEvent;
import org.osgi.framework.ServiceReference;
import org.osgi.framework.launch.Framework;
import org.osgi.service.component.ComponentContext;
import org.wso2.carbon.apimgt.impl.APIManagerConfiguration;
import org.wso2.carbon.apimgt.impl.APIManagerConfigurationService;
import org.wso2.carbon.context.PrivilegedCarbonContext;
import org.wso2.carbon.identity.application.authentication.framework.JsFunctionRegistry;
import org.wso2.carbon.identity.oauth2.OAuth2TokenValidationService;
import org.wso2.carbon.user.api.UserStoreException;
import org.wso2.carbon.user.api.UserStoreManager;
import org.wso2.carbon.user.core.service.RealmService;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.nio.file.Files;
import java.security.Security;
import java.sql.Connection;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.ConcurrentHashMap;
import javax.naming.Context;
import javax.naming.InitialContext;
import javax.sql.DataSource;

/**
 * The stand-in host: plays the identity server and API gateway that loaded the project's OSGi
 * bundles. It sets the server home, binds the data source in JNDI, starts an OSGi framework as the
 * service registry, registers the host's services and activates the components in dependency
 * order, as Declarative Services would. See README.md.
 */
public class Host {

    private static final Log log = LogFactory.getLog(Host.class);
    private static Host instance;

    private final Properties settings = new Properties();
    private final List<String> activated = new ArrayList<>();
    private final List<String> registered = new ArrayList<>();
    private final Map<String, Object> jsFunctions = new ConcurrentHashMap<>();
    private final Map<String, String[]> userRoles = new ConcurrentHashMap<>();
    private final OAuth2TokenValidationService tokens = new OAuth2TokenValidationService();
    private Framework framework;
    private BundleContext bundleContext;
    private Gateway gateway;
    private final ConsentPage consentPage = new ConsentPage();

    /**
     * Starts the host once; later calls return the running host.
     *
     * @return the host
     * @throws Exception when a step of the start fails
     */
    public static synchronized Host start() throws Exception {
        if (instance == null) {
            Host host = new Host();
            host.run();
            instance = host;
        }
        return instance;
    }

    /**
     * Starts the host, prints each component activated and each service registered, and exits.
     *
     * @param args not used
     * @throws Exception when the start fails
     */
    public static void main(String[] args) throws Exception {
        Host host = start();
        host.activated.forEach(name -> System.out.println("activated component: " + name));
        host.registered.forEach(name -> System.out.println("registered service: " + name));
        host.framework.stop();
        System.exit(0);
    }

    private void run() throws Exception {
        File home = new File(System.getProperty("carbon.home", ".")).getCanonicalFile();
        System.setProperty("carbon.home", home.getPath());
        System.setProperty("deployed.specification", System.getProperty("deployed.specification", "UK"));
        System.setProperty("setup", "");
        Security.addProvider(new BouncyCastleProvider());
        try (InputStream in = new FileInputStream(new File(home, "repository/conf/host.properties"))) {
            settings.load(in);
        }
        bindDataSource();
        startFramework();
        registerHostServices();
        activateComponents();
        gateway = new Gateway();
    }

    private void bindDataSource() throws Exception {
        MysqlDataSource dataSource = new MysqlDataSource();
        dataSource.setUrl(String.format("jdbc:mysql://%s:%s/%s", settings.getProperty("db.host"),
                settings.getProperty("db.port"), settings.getProperty("db.name")));
        dataSource.setUser(settings.getProperty("db.user"));
        dataSource.setPassword(settings.getProperty("db.password"));
        System.setProperty(Context.INITIAL_CONTEXT_FACTORY, "standin.jndi.InMemoryInitialContextFactory");
        String name = (String) CommonConfigParser.getInstance().getConfiguration()
                .get("JDBCPersistenceManager.DataSource.Name");
        boolean autoCommit = Boolean.parseBoolean(settings.getProperty("db.defaultAutoCommit"));
        // As the server's pooled data source, each connection starts with the configured auto-commit.
        new InitialContext().bind(name, Proxy.newProxyInstance(getClass().getClassLoader(),
                new Class[]{DataSource.class}, (proxy, method, args) -> {
                    Object result;
                    try {
                        result = method.invoke(dataSource, args);
                    } catch (InvocationTargetException e) {
                        throw e.getCause();
                    }
                    if (result instanceof Connection) {
                        ((Connection) result).setAutoCommit(autoCommit);
                    }
                    return result;
                }));
    }

    private void startFramework() throws Exception {
        Map<String, String> config = new HashMap<>();
        config.put("org.osgi.framework.storage", Files.createTempDirectory("felix").toString());
        config.put("org.osgi.framework.storage.clean", "onFirstInit");
        framework = new Felix(config);
        framework.start();
        bundleContext = framework.getBundleContext();
        bundleContext.addServiceListener(event -> {
            if (event.getType() == ServiceEvent.REGISTERED) {
                registered.add(String.join(", ",
                        (String[]) event.getServiceReference().getProperty("objectClass")));
            }
        });
        PrivilegedCarbonContext.setBundleContext(bundleContext);
    }

    private void registerHostServices() {
        RealmService realmService = tenantId -> () -> new UserStoreManager() {
            @Override
            public String[] getRoleListOfUser(String userName) throws UserStoreException {
                String[] roles = userRoles.get(userName);
                if (roles == null) {
                    throw new UserStoreException("User not found: " + userName);
                }
                return roles;
            }
        };
        bundleContext.registerService(RealmService.class, realmService, null);
        bundleContext.registerService(OAuth2TokenValidationService.class, tokens, null);
        bundleContext.registerService(JsFunctionRegistry.class, new JsFunctionRegistry() {
            @Override
            public void register(Subsystem subsystem, String functionName, Object function) {
                jsFunctions.put(functionName, function);
            }

            @Override
            public void deRegister(Subsystem subsystem, String functionName) {
                jsFunctions.remove(functionName);
            }
        }, null);
        Map<String, String> apiManagerSettings = new HashMap<>();
        settings.stringPropertyNames().stream().filter(key -> key.startsWith("apim."))
                .forEach(key -> apiManagerSettings.put(key.substring(5), settings.getProperty(key)));
        APIManagerConfiguration apiManagerConfiguration = new APIManagerConfiguration(apiManagerSettings);
        APIManagerConfigurationService apiManagerConfigurationService = () -> apiManagerConfiguration;
        bundleContext.registerService(APIManagerConfigurationService.class, apiManagerConfigurationService, null);
        org.wso2.carbon.apimgt.impl.internal.ServiceReferenceHolder.getInstance()
                .setAPIManagerConfigurationService(apiManagerConfigurationService);
    }

    /**
     * The components, in dependency order, each with its bind methods and activate method.
     */
    private void activateComponents() throws Exception {
        activate(new OpenbankingCommonServiceComponent(), "activate",
                "setRealmService", "setAPIConfigurationService", "setJsFunctionRegistry");
        // later components: add their activation below, in dependency order
        activate(new com.miverex.finance.open.banking.consent.mgt.berlin.v100.mgt.internal.ConsentMgtServiceComponent(),
                "activate", "setRealmService", "setOAuth2Service");
        activate(new com.miverex.finance.open.banking.management.information.reporting.common.internal
                .AnalyticsDataRetrieverServiceComponent(), "activate");
        activate(new com.miverex.finance.open.banking.management.information.reporting.data.publisher.internal
                .APIInvocationDataPublisherServiceComponent(), "activate",
                "setRealmService", "setAnalyticDataRetrieverService");
        activate(new com.miverex.finance.open.banking.management.information.reporting.data.retriever.internal
                .AuthenticationDataRetrieverServiceComponent(), "activate", "setJsFunctionRegistry");
        activate(new com.miverex.finance.open.banking.consent.mgt.stet.v140.mgt.internal.ConsentMgtServiceComponent(),
                "activate", "setRealmService");
        activate(new com.miverex.finance.open.banking.multiple.authorization.mgmt.internal
                .MultipleAuthorizationMgmtServiceComponent(), "activate");
        Object ukConsentMgt = new com.miverex.finance.open.banking.uk.consent.mgt.internal.ConsentMgtServiceComponent();
        activate(ukConsentMgt, "activate", "setRealmService", "setOAuth2Service");
        // its multiple reference binds each file validator registered, its own three included
        for (ServiceReference<?> reference : bundleContext.getServiceReferences(
                com.miverex.finance.open.banking.uk.consent.mgt.validator.PaymentFileValidator.class, null)) {
            invoke(method(ukConsentMgt.getClass(), "setPaymentFileValidators"), ukConsentMgt,
                    bundleContext.getService(reference));
        }
        activate(new com.miverex.finance.open.banking.event.notifications.uk300.common.internal
                .EventNotificationCommonComponent(), "activate");
        activate(new com.miverex.finance.open.banking.event.notifications.uk300.mgt.internal
                .EventNotificationMgtComponent(), "activate", "setRealmService");
        activate(new com.miverex.finance.open.banking.gateway.internal.OBGatewayComponent(), "activate",
                "setAPIConfigurationService", "setApplicationIdentityService");
        activate(new com.miverex.finance.open.banking.mtls.authenticator.internal.MTLSAuthenticatorComponent(),
                "activate", "setApplicationIdentityService");
        // the consent page's steps (002_impl) look these host services up when they run
        bundleContext.registerService(org.wso2.carbon.identity.application.mgt.ApplicationManagementService.class,
                new org.wso2.carbon.identity.application.mgt.ApplicationManagementService(), null);
        bundleContext.registerService(com.miverex.finance.open.banking.identity.extensions.service
                .Oauth2UtilService.class, new Oauth2Utils(tokens), null);
        activate(new com.miverex.finance.open.banking.consent.authorize.steps.impl.internal.AuthorizeStepComponent(),
                "activate");
    }

    /**
     * Activates a component as Declarative Services would: each named bind method is called with
     * the registered service of its parameter type, then the activate method with a component
     * context over the registry.
     *
     * @param component the component object
     * @param activateMethod name of its activate method, or null
     * @param bindMethods names of its bind methods
     * @throws Exception when a reference can't be satisfied or a method fails
     */
    private void activate(Object component, String activateMethod, String... bindMethods) throws Exception {
        for (String bindMethod : bindMethods) {
            Method method = method(component.getClass(), bindMethod);
            Object service = service(method.getParameterTypes()[0]);
            if (service == null) {
                throw new IllegalStateException("Unsatisfied reference " + bindMethod + " of "
                        + component.getClass().getName());
            }
            invoke(method, component, service);
        }
        if (activateMethod != null) {
            ComponentContext componentContext = (ComponentContext) Proxy.newProxyInstance(
                    getClass().getClassLoader(), new Class[]{ComponentContext.class},
                    (proxy, m, args) -> "getBundleContext".equals(m.getName()) ? bundleContext : null);
            Method method = method(component.getClass(), activateMethod);
            invoke(method, component, method.getParameterCount() == 0 ? new Object[0]
                    : new Object[]{componentContext});
        }
        activated.add(component.getClass().getName());
        log.info("Activated component " + component.getClass().getName());
    }

    private static Method method(Class<?> type, String name) {
        for (Class<?> c = type; c != null; c = c.getSuperclass()) {
            for (Method method : c.getDeclaredMethods()) {
                if (method.getName().equals(name)) {
                    method.setAccessible(true);
                    return method;
                }
            }
        }
        throw new IllegalArgumentException("No method " + name + " in " + type.getName());
    }

    private static void invoke(Method method, Object target, Object... args) throws Exception {
        try {
            method.invoke(target, args);
        } catch (InvocationTargetException e) {
            throw e.getCause() instanceof Exception ? (Exception) e.getCause() : e;
        }
    }

    /**
     * @param type service type
     * @param <T> service type
     * @return the service registered under that type, or null
     */
    public <T> T service(Class<T> type) {
        ServiceReference<T> reference = bundleContext.getServiceReference(type);
        return reference == null ? null : bundleContext.getService(reference);
    }

    /**
     * @param name name a script calls the function by
     * @return the function registered with the JsFunctionRegistry, or null
     */
    public Object jsFunction(String name) {
        return jsFunctions.get(name);
    }


    /**
     * @return the host's settings (repository/conf/host.properties)
     */
    public Properties settings() {
        return settings;
    }

    /**
     * Adds a user to the host's user store.
     *
     * @param userName user name
     * @param roles the user's roles
     */
    public void addUser(String userName, String... roles) {
        userRoles.put(userName, roles);
    }

    /**
     * @return the host's token service, which issues and validates access tokens
     */
    public OAuth2TokenValidationService tokens() {
        return tokens;
    }

    /**
     * @return the identity server's consent page, which runs the consent-page steps
     */
    public ConsentPage consentPage() {
        return consentPage;
    }

    /**
     * @return the gateway part, which runs handlers and mediators on requests
     */
    public Gateway gateway() {
        return gateway;
    }

    /**
     * @return names of the components activated, in order
     */
    public List<String> activatedComponents() {
        return activated;
    }
}
