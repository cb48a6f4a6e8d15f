// Stand-in for the shared-service task centre (cloud ssc, app task): its ITaskService stores a task for a bill in
// ssc_task and answers its taskId.
package kd.ssc.task.mservice;

import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;

public final class ServiceFactory {

    private ServiceFactory() {
    }

    public static Object getService(String serviceName) {
        return "ITaskService".equals(serviceName) ? new TaskService() : null;
    }

    /** Public, so that the dispatcher may call it by reflection (a lambda's class is not accessible). */
    public static final class TaskService implements ITaskService {
        @Override
        public Map<String, Object> createTask4HRActivity(Map<String, Object> params) {
            return createTask(params);
        }
    }

    private static Map<String, Object> createTask(Map<String, Object> params) {
        Map<String, Object> result = new HashMap<>();
        if (params.get("entityNumber") == null || params.get("billId") == null) {
            result.put("success", "false");
            result.put("msg", "entityNumber and billId are required.");
            return result;
        }
        HRBaseServiceHelper helper = new HRBaseServiceHelper("ssc_task");
        DynamicObject task = helper.generateEmptyDynamicObject();
        params.forEach((key, value) -> task.set(key.toLowerCase(), value));
        helper.saveOne(task);
        result.put("success", "true");
        result.put("taskId", task.getLong("id"));
        return result;
    }
}
