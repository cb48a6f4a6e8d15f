// Stand-in for the host platform's workflow ServiceFactory: the workflow service, whose management service allows an
// operation on a process instance that is stored in wf_processinstance and not yet ended.
package kd.bos.workflow.service.impl;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.workflow.service.WorkflowService;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;

public final class ServiceFactory {

    private ServiceFactory() {
    }

    /** validateApi answers null when the operation is allowed, and the reason otherwise. */
    public static Object getService(Class<?> type) {
        if (type != WorkflowService.class) {
            return null;
        }
        return (WorkflowService) () -> (processInstanceId, operation) -> {
            DynamicObject instance = new HRBaseServiceHelper("wf_processinstance").loadSingle(processInstanceId);
            if (instance == null) {
                return "Process instance " + processInstanceId + " does not exist.";
            }
            return "ended".equals(instance.getString("status")) ? "Process instance has ended." : null;
        };
    }
}
