// Stand-in for the host platform's service locator: the in-process implementations of the platform services.
package kd.bos.service;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.ConcurrentHashMap;

import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.product.ProductSettingService;

public class ServiceFactory {

    /** The edition's black lists are the rows of t_bas_stdblacklist (none: every form and app is available). */
    private static final ProductSettingService PRODUCT_SETTING = new ProductSettingService() {
        @Override
        public List<String> getFormBlackList() {
            return blackList("form", null);
        }

        @Override
        public List<String> getFormBlackListByAppId(String appId) {
            return blackList("form", appId);
        }

        @Override
        public List<String> getAppIdBlackList() {
            return blackList("app", null);
        }

        @Override
        public List<String> getCloudIdBlackList() {
            return blackList("cloud", null);
        }

        @Override
        public List<String> getFieldBlackListByFormId(String formId) {
            return blackList("field", formId);
        }
    };

    /** The black-listed numbers of that type (of that parent when one is given). */
    private static List<String> blackList(String type, String parent) {
        String sql = "SELECT fnumber FROM t_bas_stdblacklist WHERE ftype = ?" + (parent == null ? "" : " AND fparent = ?");
        Object[] params = parent == null ? new Object[]{type} : new Object[]{type, parent};
        return DB.query(DBRoute.base, sql, params, rs -> {
            List<String> numbers = new ArrayList<>();
            while (rs.next()) {
                numbers.add(rs.getString(1));
            }
            return numbers;
        });
    }

    /** Services looked up by name: "name=implementation class" in host-services.properties resources. */
    private static final Map<String, Object> NAMED = new ConcurrentHashMap<>();

    /**
     * The service registered under that name: the modules list their service implementations in
     * host-services.properties resources (name=class); one instance a name.
     */
    public static Object getService(String serviceName) {
        return NAMED.computeIfAbsent(serviceName, name -> {
            try {
                Enumeration<URL> files = ServiceFactory.class.getClassLoader().getResources("host-services.properties");
                while (files.hasMoreElements()) {
                    Properties registry = new Properties();
                    try (InputStream in = files.nextElement().openStream()) {
                        registry.load(in);
                    }
                    String className = registry.getProperty(name);
                    if (className != null) {
                        return Class.forName(className.trim()).getDeclaredConstructor().newInstance();
                    }
                }
            } catch (IOException | ReflectiveOperationException e) {
                throw new IllegalStateException("cannot create service " + name + ": " + e, e);
            }
            throw new IllegalArgumentException("no service " + name);
        });
    }

    @SuppressWarnings("unchecked")
    public static <T> T getService(Class<T> type) {
        if (type == ProductSettingService.class) {
            return (T) PRODUCT_SETTING;
        }
        throw new IllegalArgumentException("no service " + type.getName());
    }
}
