/*
 * Applies one activity-instance operation from ActivityInsServiceHelper to each id of a list in
 * turn, through batch, and merges the per-id results into one OperationResult. The public methods
 * differ only in which operation and which arguments they hand to batch. An id that fails does not
 * stop the ids after it.
 */
package kd.hr.hrcs.bussiness.servicehelper.activity;

import java.util.List;
import java.util.function.Function;

import kd.bos.entity.operate.result.OperateInfo;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.exception.KDException;

/**
 * Runs one operation on each activity instance of a list and gathers the outcomes in one result: the ids that
 * succeeded, and an error for each id that failed.
 */
public final class ActivityInsBatchOperateHelper {

    private ActivityInsBatchOperateHelper() {
    }

    public static OperationResult batchConsentTask(List<Long> taskIdList, Long userId, String auditMessage) {
        return batch(taskIdList, id -> ActivityInsServiceHelper.consent(id, userId, auditMessage));
    }

    public static OperationResult batchRejectTask(List<Long> taskIdList, Long userId, String auditMessage) {
        return batch(taskIdList, id -> ActivityInsServiceHelper.reject(id, userId, auditMessage));
    }

    public static OperationResult batchTerminateTask(List<Long> taskIdList, Long userId, String auditMessage) {
        return batch(taskIdList, id -> ActivityInsServiceHelper.terminate(id, userId, auditMessage));
    }

    public static OperationResult batchAssignTask(List<Long> taskIdList, List<Long> destHandlerIdList,
        String auditMessage) {
        return batch(taskIdList, id -> ActivityInsServiceHelper.assignTask(id, destHandlerIdList, auditMessage));
    }

    public static OperationResult batchTransferTask(List<Long> taskIdList, Long destHandlerId, String auditMessage) {
        return batch(taskIdList, id -> ActivityInsServiceHelper.transferTask(id, destHandlerId, auditMessage));
    }

    /**
     * An empty list gives a successful result with no ids. Each id's own result adds its success
     * ids and error infos. A KDException thrown for an id becomes an error info with that id, the
     * exception's error code and its message, and the loop goes on. Workflow failures arrive here
     * this way, rewrapped with code "4" by decide. Exceptions of other types are not caught and
     * end the batch.
     */
    private static OperationResult batch(List<Long> ids, Function<Long, OperationResult> operation) {
        OperationResult result = new OperationResult();
        for (Long id : ids) {
            try {
                OperationResult one = operation.apply(id);
                result.getSuccessPkIds().addAll(one.getSuccessPkIds());
                one.getAllErrorInfo().forEach(result::addErrorInfo);
            } catch (KDException exception) {
                result.addErrorInfo(new OperateInfo(id, exception.getErrorCode().getCode(), exception.getMessage()));
            }
        }
        // The batch succeeds only when no id added an error, whatever the individual results
        // reported.
        result.setSuccess(result.getAllErrorInfo().isEmpty());
        return result;
    }
}
