package standin.jndi;

import java.util.Hashtable;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import javax.naming.Context;
import javax.naming.NameNotFoundException;
import javax.naming.NamingException;
import javax.naming.spi.InitialContextFactory;

/**
 * Stand-in for the host's JNDI: an in-memory naming context. The host binds its data sources here
 * and sets java.naming.factory.initial to this class.
 */
public class InMemoryInitialContextFactory implements InitialContextFactory {

    private static final Map<String, Object> BINDINGS = new ConcurrentHashMap<>();

    @Override
    public Context getInitialContext(Hashtable<?, ?> environment) {
        return (Context) java.lang.reflect.Proxy.newProxyInstance(Context.class.getClassLoader(),
                new Class[]{Context.class}, (proxy, method, args) -> {
                    String name = args != null && args.length > 0 ? String.valueOf(args[0]) : null;
                    // Only lookup, bind and close work; rebind, unbind and all other methods throw
                    // NamingException.
                    switch (method.getName()) {
                        case "lookup":
                            Object bound = BINDINGS.get(name);
                            if (bound == null) {
                                throw new NameNotFoundException(name);
                            }
                            return bound;
                        case "bind":
                            // Binding a name already bound overwrites it, unlike JNDI's bind,
                            // which throws NameAlreadyBoundException.
                            BINDINGS.put(name, args[1]);
                            return null;
                        case "close":
                            return null;
                        default:
                            throw new NamingException("Not supported by the stand-in: " + method.getName());
                    }
                });
    }
}
