// Stand-in for the host platform's WorkflowServiceHelper: answers from the processes (wf_process) and workflow tasks
// (wf_task) seeded in the store.
package kd.bos.servicehelper.workflow;

import java.util.Collections;
import java.util.List;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.exception.KDException;
import kd.bos.orm.query.QFilter;
import kd.bos.workflow.engine.dynprocess.freeflow.WFAuditTask;
import kd.bos.workflow.engine.dynprocess.freeflow.WFCustomParam;
import kd.bos.workflow.engine.dynprocess.freeflow.WFFlowElement;
import kd.bos.workflow.engine.dynprocess.freeflow.WFProcess;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;

public final class WorkflowServiceHelper {

    private static final HRBaseServiceHelper PROCESSES = new HRBaseServiceHelper("wf_process");
    private static final HRBaseServiceHelper TASKS = new HRBaseServiceHelper("wf_task");

    private WorkflowServiceHelper() {
    }

    private static DynamicObject process(DynamicObject bill) {
        return PROCESSES.queryOne("", new QFilter("entitynumber", "=", bill.getEntityNumber()));
    }

    /** The process that the bill's entity runs through, or null. */
    public static WFProcess getProcessInfo(DynamicObject bill, String operation) {
        DynamicObject process = process(bill);
        return process == null ? null : new WFProcess(process, bill);
    }

    /** The nodes of the bill's process; an HRActivity node carries its activity id as first custom param. */
    public static List<WFFlowElement> getProcessElements(DynamicObject bill, String operation) {
        DynamicObject process = process(bill);
        if (process == null) {
            return null;
        }
        return process.getDynamicObjectCollection("elements").stream()
            .map(e -> "HRActivity".equals(e.getString("type"))
                ? new WFAuditTask(e.getString("id"), e.getString("type"),
                    Collections.singletonList(new WFCustomParam(e.getString("activityid"))))
                : new WFFlowElement(e.getString("id"), e.getString("type")))
            .collect(Collectors.toList());
    }

    /** Hands a decision on to an open workflow task; a missing or closed task throws. */
    public static void completeTask(Long taskId, Long userId, String decision, String auditMessage,
        String nextNodeId) {
        DynamicObject task = TASKS.loadSingle(taskId);
        if (task == null || !"open".equals(task.getString("status"))) {
            throw new KDException("Workflow task " + taskId + " does not exist or is not open.");
        }
        task.set("status", "completed");
        task.set("decision", decision);
        task.set("auditor", userId);
        task.set("auditmessage", auditMessage);
        task.set("nextnode", nextNodeId);
        TASKS.updateOne(task);
    }
}
