// Stand-in for the shared-service task centre's task service.
package kd.ssc.task.mservice;

import java.util.Map;

public interface ITaskService {

    Map<String, Object> createTask4HRActivity(Map<String, Object> params);
}
