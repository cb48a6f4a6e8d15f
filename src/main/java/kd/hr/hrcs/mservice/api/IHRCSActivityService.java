/*
 * Declares the activity task-instance operations that other applications call by name. These cover
 * decisions on a task (consent, reject, reject to a node, terminate), handler changes (transfer,
 * assign) and their batch forms. They also cover revocation by business bill, binding a business
 * bill, invocation hooks, shared-service notifications and scheme lookup from a bill's workflow.
 * Most single and batch decisions come in pairs, with and without a userId. The tests show that
 * the form without one acts as the request context's current user.
 */
package kd.hr.hrcs.mservice.api;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.operate.result.OperationResult;

/**
 * 活动任务单微服务
 */
public interface IHRCSActivityService {

    OperationResult transferTask(Long activityInsId, Long newHandlerId, String auditMessage);

    OperationResult rejectTask(Long activityInsId, String auditMessage);

    OperationResult rejectTask(Long activityInsId, Long userId, String auditMessage);

    /**
     * With rejectBackToNode true the workflow decision is still recorded as a plain reject. Only
     * rejectToNode records a jump, writing nextNodeId as the workflow task's next node.
     */
    OperationResult rejectTask(Long activityInsId, Long userId, String auditMessage, boolean rejectBackToNode);

    OperationResult consentTask(Long activityInsId, String auditMessage);

    OperationResult consentTask(Long activityInsId, Long userId, String auditMessage);

    OperationResult terminateTask(Long activityInsId, String auditMessage);

    OperationResult terminateTask(Long activityInsId, Long userId, String auditMessage);

    OperationResult assignTask(Long activityInsId, List<Long> newHandlerId, String auditMessage);

    void updateTaskBindBillInfo(Long taskId, Object bindBizBillId, String bindBizNum);

    OperationResult batchConsentTask(List<Long> taskIdList, String auditMessage);

    OperationResult batchConsentTask(List<Long> taskIdList, Long userId, String auditMessage);

    OperationResult batchRejectTask(List<Long> taskIdList, String auditMessage);

    OperationResult batchRejectTask(List<Long> taskIdList, Long userId, String auditMessage);

    OperationResult batchTerminateTask(List<Long> taskIdList, String auditMessage);

    OperationResult batchTerminateTask(List<Long> taskIdList, Long userId, String auditMessage);

    OperationResult batchAssignTask(List<Long> taskIdList, List<Long> destHandlerIdList, String auditMessage);

    OperationResult batchTransferTask(List<Long> taskIdList, Long destHandlerId, String auditMessage);

    /**
     * Takes business bill ids rather than task ids. An id with no task adds one error entry to the
     * result, while a bill that has a task is still revoked.
     */
    OperationResult batchRevocation(List<String> bizBillIds, Long userId);

    OperationResult rejectToNode(Long taskId, Long userId, String auditMessage, String nextNodeId,
        boolean rejectBackToNode);

    DynamicObject beforeInvoke(HashMap<String, Object> param);

    DynamicObject afterInvoke(HashMap<String, Object> param);

    Map<String, Object> sscNotify(Map<String, Object> paramMap);

    Map<String, Object> getActivitySchemeFromWorkflow(DynamicObject bill, String selectProperties);
}
