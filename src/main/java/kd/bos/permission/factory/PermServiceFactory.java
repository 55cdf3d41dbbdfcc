package kd.bos.permission.factory;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Gives the module's services by name: "BusiRoleService" is kd.bos.permission.service.BusiRoleService,
 * one instance each.
 */
public class PermServiceFactory {

    private static final Map<String, Object> SERVICES = new ConcurrentHashMap<>();

    private PermServiceFactory() {
    }

    /** The service of that name (a class of kd.bos.permission.service). */
    public static Object getService(String name) {
        return SERVICES.computeIfAbsent(name, n -> {
            try {
                return Class.forName("kd.bos.permission.service." + n).getDeclaredConstructor().newInstance();
            } catch (ReflectiveOperationException e) {
                throw new IllegalArgumentException("no permission service " + n, e);
            }
        });
    }
}
