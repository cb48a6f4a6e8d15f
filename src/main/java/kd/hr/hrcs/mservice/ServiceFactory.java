package kd.hr.hrcs.mservice;

import java.util.HashMap;
import java.util.Map;

/**
 * Registers the microservices of this application by their interface names, so that other
 * applications reach them by service name through the platform's dispatcher.
 */
public class ServiceFactory {

    private static final Map<String, String> SERVICE_MAP = new HashMap<>();

    static {
        SERVICE_MAP.put("IHRCSActivityService", "kd.hr.hrcs.mservice.HRCSActivityService");
        SERVICE_MAP.put("IHRCSLabelService", "kd.hr.hrcs.mservice.HRCSLabelService");
        SERVICE_MAP.put("IHRCSPermManageService", "kd.hr.hrcs.mservice.HRCSPermManageService");
        SERVICE_MAP.put("IHRCSEContractService", "kd.hr.hrcs.mservice.HRCSESignService");
    }

    private ServiceFactory() {
    }

    /**
     * A service class with a static getInstance, as the activity service has, is served through
     * it; any other is created anew. An unknown name gives null.
     */
    public static Object getService(String serviceName) {
        String className = SERVICE_MAP.get(serviceName);
        if (className == null) {
            return null;
        }
        try {
            Class<?> type = Class.forName(className);
            try {
                return type.getMethod("getInstance").invoke(null);
            } catch (NoSuchMethodException e) {
                return type.getDeclaredConstructor().newInstance();
            }
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException("Can not create service " + serviceName + ".", e);
        }
    }
}
