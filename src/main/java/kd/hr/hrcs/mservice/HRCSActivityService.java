/*
 * Wraps the workflow task operations inherited from HRCSActivityTargetService so that failures are
 * stored as rows of hrcs_activityexception, with the call's arguments serialized into linked
 * hrcs_activityerrparam rows. Each task override packs a label and its arguments into an Object
 * array, then passes a supplier that calls the super method to processIfHasExceptionWithParam.
 * That wrapper turns error entries in a returned OperationResult into exception rows; for a thrown
 * exception it writes one row typed from the KDException error code and returns a failed
 * OperationResult instead of rethrowing. When OperationContext carries the hrcs_activity app id,
 * saveException builds nothing, so no rows are written.
 */
package kd.hr.hrcs.mservice;

import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.function.Supplier;
import java.util.stream.Collectors;

import kd.bos.context.OperationContext;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.exception.KDException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.hr.hrcs.mservice.api.IHRCSActivityService;

/**
 * Adds failure recording around the inherited task calls; the business work itself is still done
 * by the superclass methods reached through super.
 */
public class HRCSActivityService extends HRCSActivityTargetService implements IHRCSActivityService {

    private static final Log LOGGER = LogFactory.getLog(HRCSActivityService.class);
    /**
     * Built once when the class loads and handed out by getInstance, so every caller shares this
     * object.
     */
    private static final HRCSActivityService INSTANCE = new HRCSActivityService();

    public static IHRCSActivityService getInstance() {
        return INSTANCE;
    }

    /**
     * These strings are written to the exceptiontype field and are also compared with KDException
     * error codes to choose which type a thrown failure is stored under.
     */
    private static final String EXCEPTION_TYPE_NOTIFY = "2"; // 消息通知
    private static final String EXCEPTION_TYPE_SEND_MQ = "2"; // 发送MQ
    private static final String EXCEPTION_TYPE_INVOKE_MP = "3"; // 调用HR业务平台
    private static final String EXCEPTION_TYPE_INVOKE_WF = "4"; // 中台调用工作流
    private static final String EXCEPTION_TYPE_UPDATE_STATUS = "5"; // 中台修改任务状态
    /***************************************** 异常处理 ********************************************************/
    private DynamicObject saveException(Long userId, Long activityInsId, String exceptionStackMessage, boolean save) {
        // Builds an exception row typed as the HR platform call code "3"; a null userId falls back
        // to the current request user, and save=false leaves the row unsaved so
        // processOperationResult can save a whole batch in one call.
        LOGGER.info("OperationContext is {}", OperationContext.get());
        OperationContext operationContext = OperationContext.get();
        // Under the hrcs_activity app context no exception row is built and null is returned; the
        // callers skip it, so the original error or result still reaches the caller.
        if (null != operationContext && HRStringUtils.equals("hrcs_activity", operationContext.getAppId())) {
            return null;
        }
        // A new helper is made on each call; it supplies both the empty object and the save.
        HRBaseServiceHelper serviceHelper = new HRBaseServiceHelper("hrcs_activityexception");
        DynamicObject exceptionItem = serviceHelper.generateEmptyDynamicObject();
        exceptionItem.set("creator", (null == userId) ? RequestContext.get().getCurrUserId() : userId);
        exceptionItem.set("createtime", new Date());
        exceptionItem.set("activityins", activityInsId);
        exceptionItem.set("exceptiontype", EXCEPTION_TYPE_INVOKE_MP);
        exceptionItem.set("exceptionstackmessage", exceptionStackMessage);
        // Every new row starts with result "0", whatever the cause.
        exceptionItem.set("result", "0");

        // When save is false the caller owns persistence, for example through saveExceptions.
        if (save) {
            serviceHelper.saveOne(exceptionItem);
        }
        return exceptionItem;
    }

    /**
     * Same as the overload above, but the caller supplies the exception type; the KDException
     * branches use it to store the code that matched.
     */
    private DynamicObject saveException(Long userId, Long activityInsId, String exceptionStackMessage, boolean save,
        String exceptionType) {
        LOGGER.info("OperationContext is {}", OperationContext.get());
        OperationContext operationContext = OperationContext.get();
        if (null != operationContext && HRStringUtils.equals("hrcs_activity", operationContext.getAppId())) {
            return null;
        }
        HRBaseServiceHelper serviceHelper = new HRBaseServiceHelper("hrcs_activityexception");
        DynamicObject exceptionItem = serviceHelper.generateEmptyDynamicObject();
        exceptionItem.set("creator", (null == userId) ? RequestContext.get().getCurrUserId() : userId);
        exceptionItem.set("createtime", new Date());
        exceptionItem.set("activityins", activityInsId);
        exceptionItem.set("exceptiontype", exceptionType);
        exceptionItem.set("exceptionstackmessage", exceptionStackMessage);
        exceptionItem.set("result", "0");

        if (save) {
            serviceHelper.saveOne(exceptionItem);
        }
        return exceptionItem;
    }

    /**
     * Saves all collected rows in one call; an empty list gives an empty array, and the returned
     * array is what saveActivityErrParam links argument rows to.
     */
    private DynamicObject[] saveExceptions(List<DynamicObject> items) {
        HRBaseServiceHelper serviceHelper = new HRBaseServiceHelper("hrcs_activityexception");
        return serviceHelper.save(items.toArray(new DynamicObject[0]));
    }

    /**
     * Prefixes the request trace id so a stored row can be matched to logs; a null message falls
     * back to toString, so a NullPointerException with no message is stored as "TraceId: t1" then
     * a line break then "java.lang.NullPointerException".
     */
    private String getExceptionStackMessage(Exception exception) {
        String traceId = RequestContext.get().getTraceId();
        String exceptionMessage = exception.getMessage() == null ? exception.toString() : exception.getMessage();
        return "TraceId: " + traceId + "\r\n" + exceptionMessage;
    }

    /**
     * Each error entry's pk value is used as the activity instance id and its error code as the
     * stored message; nulls from the hrcs_activity context are filtered out before the batch save.
     */
    private DynamicObject[] processOperationResult(Long userId, OperationResult operationResult) {
        List<DynamicObject> items =
            operationResult.getAllErrorInfo().stream().map(it -> saveException(userId,
                (Long)it.getPkValue(), it.getErrorCode(), false)).filter(Objects::nonNull).collect(Collectors.toList());
        return saveExceptions(items);
    }

    /**
     * Unlike processIfHasExceptionWithParam, this rethrows after recording, and it records only when an
     * activity instance id is known.
     */
    private OperationResult processIfHasException(Supplier<OperationResult> supplier, Long userId, Long activityInsId) {
        // Error entries in a returned result are recorded even when the call itself returns
        // normally.
        try {
            OperationResult operationResult = supplier.get();
            processOperationResult(userId, operationResult);
            return operationResult;
        } catch (Exception exception) {
            if (null != activityInsId) {
                saveException(userId, activityInsId, getExceptionStackMessage(exception), true);
            }
            // The original exception propagates to the caller after the optional record, so this
            // path never swallows failures.
            throw exception;
        }
    }

    private OperationResult processIfHasExceptionWithParam(Supplier<OperationResult> supplier, Long userId, Long activityInsId,
        Object[] param) {
        // Runs the supplier and records failures in two ways: error entries of a normal result
        // become exception rows linked to the serialized arguments, while a thrown exception is
        // logged, stored as one row and replaced by a new OperationResult with success false.
        LOGGER.info("OperationContext is {}", OperationContext.get());
        try {
            OperationResult operationResult = supplier.get();
            DynamicObject[] exceptionObjs = processOperationResult(userId, operationResult);
            // Each saved exception row gets its own argument row holding the same JSON of param.
            saveActivityErrParam(param, exceptionObjs);
            return operationResult;
        } catch (KDException exception) {
            LOGGER.info("OperationContext is {}", OperationContext.get());
            OperationContext operationContext = OperationContext.get();
            // Under the hrcs_activity app context saveException builds no row, so this branch only
            // logs and writes no exception or argument rows.
            if (null != operationContext && HRStringUtils.equals("hrcs_activity", operationContext.getAppId())) {
                // Only a generic RuntimeException is logged here, so the caught exception's own
                // message is not written to the log in this context.
                LOGGER.error("RuntimeException:", new RuntimeException("RuntimeException"));
            } else {
                // The error code of the thrown KDException decides the type; for example a code of
                // "4" stores a row of type "4" and logs the workflow failure text, while any code
                // matching no branch is stored as "3".
                if (EXCEPTION_TYPE_SEND_MQ.equals(exception.getErrorCode().getCode())) {
                    // 发送MQ
                    DynamicObject exceptionDy =
                        saveException(userId, activityInsId, getExceptionStackMessage(exception), true, EXCEPTION_TYPE_SEND_MQ);
                    // The argument row is written right after its exception row so the stored id
                    // can be read from the returned object.
                    saveActivityErrParam(param, new DynamicObject[] {exceptionDy});
                    LOGGER.error(
                        ResManager.loadKDString("发送MQ失败", "HRCSActivityWorkflowService_6", "hrmp-hrcs-mservice"),
                        exception);
                } else if (EXCEPTION_TYPE_INVOKE_WF.equals(exception.getErrorCode().getCode())) {
                    // 中台调用工作流
                    DynamicObject exceptionDy =
                        saveException(userId, activityInsId, getExceptionStackMessage(exception), true, EXCEPTION_TYPE_INVOKE_WF);
                    saveActivityErrParam(param, new DynamicObject[] {exceptionDy});
                    LOGGER.error(ResManager.loadKDString("中台调用工作流失败", "HRCSActivityWorkflowService_10", "hrmp-hrcs-mservice"), exception);
                } else if (EXCEPTION_TYPE_UPDATE_STATUS.equals(exception.getErrorCode().getCode())) {
                    // 中台修改任务状态
                    DynamicObject exceptionDy =
                        saveException(userId, activityInsId, getExceptionStackMessage(exception), true, EXCEPTION_TYPE_UPDATE_STATUS);
                    saveActivityErrParam(param, new DynamicObject[] {exceptionDy});
                    LOGGER.error(ResManager.loadKDString("中台修改任务状态失败", "HRCSActivityWorkflowService_8", "hrmp-hrcs-mservice"), exception);
                } else if ("2".equals(exception.getErrorCode().getCode())) {
                    // 工作流回调中台
                    DynamicObject exceptionDy =
                        saveException(userId, activityInsId, getExceptionStackMessage(exception), true, "2");
                    saveActivityErrParam(param, new DynamicObject[] {exceptionDy});
                    LOGGER.error(ResManager.loadKDString("工作流回调中台失败", "HRCSActivityWorkflowService_9", "hrmp-hrcs-mservice"), exception);
                } else {
                    // 通用异常
                    DynamicObject exceptionDy =
                        saveException(userId, activityInsId, getExceptionStackMessage(exception), true, EXCEPTION_TYPE_INVOKE_MP);
                    saveActivityErrParam(param, new DynamicObject[] {exceptionDy});
                    LOGGER.error(
                        ResManager.loadKDString("业务方调用HR业务平台失败。", "HRCSActivityWorkflowService_7", "hrmp-hrcs-mservice"),
                        exception);
                }
            }

        } catch (Exception exception) {
            // Exceptions that are not KDException have no error code to inspect, so they are
            // always stored under the HR platform call type through the first saveException
            // overload.
            DynamicObject exceptionDy = saveException(userId, activityInsId, getExceptionStackMessage(exception), true);
            saveActivityErrParam(param, new DynamicObject[] {exceptionDy});
            LOGGER.error("Exception:", exception);
        }
        LOGGER.info("processIfHasExceptionWithParam false.");
        // Reached only after one of the catch clauses; the caller gets a result with success false
        // rather than an exception, so it must check the result instead of relying on a throw.
        OperationResult operationResult = new OperationResult();
        operationResult.setSuccess(Boolean.FALSE);
        return operationResult;
    }

    private void saveActivityErrParam(Object[] param, DynamicObject[] exceptionObjs) {
        // Null rows, which saveException returns under the hrcs_activity context, are skipped, so
        // no argument row is written without an exception row to point at.
        Arrays.stream(exceptionObjs).filter(Objects::nonNull).forEach(exceptionObj -> {
            HRBaseServiceHelper helper = new HRBaseServiceHelper("hrcs_activityerrparam");
            DynamicObject errParamItem = helper.generateEmptyDynamicObject();
            // The whole argument array is serialized, label first; for example {"consentTask", 10,
            // "ok"} is stored as one JSON array string.
            errParamItem.set("param", SerializationUtils.toJsonString(param));
            // Links the argument row to its exception row through the exception's id field.
            errParamItem.set("exceptionid", exceptionObj.getLong("id"));
            helper.saveOne(errParamItem);
        });
    }

    @Override
    public OperationResult transferTask(Long activityInsId, Long newHandlerId, String auditMessage) {
        // The first element labels the call so the stored arguments can be told apart when read
        // back.
        Object[] params = new Object[] {"transferTask", activityInsId, newHandlerId, auditMessage};
        // A null userId is passed, so recorded rows take the current request user as creator.
        return processIfHasExceptionWithParam(() -> super.transferTask(activityInsId, newHandlerId, auditMessage), null,
            activityInsId, params);
    }

    @Override
    public OperationResult rejectTask(Long activityInsId, String auditMessage) {
        Object[] params = new Object[] {"rejectTask", activityInsId, auditMessage};
        return processIfHasExceptionWithParam(() -> super.rejectTask(activityInsId, auditMessage), null, activityInsId, params);
    }

    @Override
    public OperationResult rejectTask(Long activityInsId, Long userId, String auditMessage) {
        Object[] params = new Object[] {"rejectTask", activityInsId, userId, auditMessage};
        // Here the caller's userId is passed through, so recorded rows name that user as creator
        // instead of the current request user.
        return processIfHasExceptionWithParam(() -> super.rejectTask(activityInsId, userId, auditMessage), userId, activityInsId,
            params);
    }

    @Override
    public OperationResult rejectTask(Long activityInsId, Long userId, String auditMessage, boolean rejectBackToNode) {
        Object[] params = new Object[] {"rejectTask", activityInsId, userId, auditMessage};
        return processIfHasExceptionWithParam(
            () -> super.rejectTask(activityInsId, userId, auditMessage, rejectBackToNode), userId, activityInsId,
            params);
    }

    @Override
    public OperationResult consentTask(Long activityInsId, String auditMessage) {
        Object[] params = new Object[] {"consentTask", activityInsId, auditMessage};
        return processIfHasExceptionWithParam(() -> super.consentTask(activityInsId, auditMessage), null, activityInsId, params);
    }

    @Override
    public OperationResult consentTask(Long activityInsId, Long userId, String auditMessage) {
        Object[] params = new Object[] {"consentTask", activityInsId, userId, auditMessage};
        return processIfHasExceptionWithParam(() -> super.consentTask(activityInsId, userId, auditMessage), userId,
            activityInsId, params);
    }

    @Override
    public OperationResult terminateTask(Long activityInsId, String auditMessage) {
        Object[] params = new Object[] {"terminateTask", activityInsId, auditMessage};
        return processIfHasExceptionWithParam(() -> super.terminateTask(activityInsId, auditMessage), null, activityInsId,
            params);
    }

    @Override
    public OperationResult terminateTask(Long activityInsId, Long userId, String auditMessage) {
        Object[] params = new Object[] {"terminateTask", activityInsId, userId, auditMessage};
        return processIfHasExceptionWithParam(() -> super.terminateTask(activityInsId, userId, auditMessage), userId,
            activityInsId, params);
    }

    @Override
    public OperationResult assignTask(Long activityInsId, List<Long> newHandlerId, String auditMessage) {
        Object[] params = new Object[] {"assignTask", activityInsId, newHandlerId, auditMessage};
        // The whole handler id list is stored as one element of the argument array.
        return processIfHasExceptionWithParam(() -> super.assignTask(activityInsId, newHandlerId, auditMessage), null,
            activityInsId, params);
    }

    @Override
    public void updateTaskBindBillInfo(Long taskId, Object bindBizBillId, String bindBizNum) {
        // Unlike the other overrides, this one records the failure and then rethrows instead of
        // returning a failed result.
        try {
            super.updateTaskBindBillInfo(taskId, bindBizBillId, bindBizNum);
        } catch (Exception exception) {
            // The task id is stored in the activityins field of the exception row.
            DynamicObject dynamicObject = saveException(null, taskId, getExceptionStackMessage(exception), true);
            Object[] params =
                new Object[] {"updateTaskBindBillInfo", taskId, bindBizBillId, bindBizNum};
            saveActivityErrParam(params, new DynamicObject[] {dynamicObject});
            // Rethrowing after both rows are saved lets the caller still see the original failure.
            throw exception;
        }

    }

    @Override
    public OperationResult batchConsentTask(List<Long> taskIdList, String auditMessage) {
        Object[] params = new Object[] {"batchConsentTask", taskIdList, auditMessage};
        // Batch calls pass no activity instance id, so a thrown failure is stored with a null
        // activityins, while error entries in a returned result still carry their own pk values.
        return processIfHasExceptionWithParam(() -> super.batchConsentTask(taskIdList, auditMessage), null, null, params);
    }

    @Override
    public OperationResult batchConsentTask(List<Long> taskIdList, Long userId, String auditMessage) {
        Object[] params = new Object[] {"batchConsentTask", taskIdList, userId, auditMessage};
        // The same list and message reach both the super call and the stored arguments, so a
        // stored row reflects the exact input of the failed batch.
        return processIfHasExceptionWithParam(() -> super.batchConsentTask(taskIdList, userId, auditMessage), userId, null,
            params);
    }

    @Override
    public OperationResult batchRejectTask(List<Long> taskIdList, String auditMessage) {
        Object[] params = new Object[] {"batchRejectTask", taskIdList, auditMessage};
        return processIfHasExceptionWithParam(() -> super.batchRejectTask(taskIdList, auditMessage), null, null, params);
    }

    @Override
    public OperationResult batchRejectTask(List<Long> taskIdList, Long userId, String auditMessage) {
        Object[] params = new Object[] {"batchRejectTask", taskIdList, userId, auditMessage};
        return processIfHasExceptionWithParam(() -> super.batchRejectTask(taskIdList, userId, auditMessage), userId, null,
            params);
    }

    @Override
    public OperationResult batchTerminateTask(List<Long> taskIdList, String auditMessage) {
        Object[] params = new Object[] {"batchTerminateTask", taskIdList, auditMessage};
        // Terminate batches follow the same pattern: a null user falls back to the current request
        // user and no single activity instance is linked.
        return processIfHasExceptionWithParam(() -> super.batchTerminateTask(taskIdList, auditMessage), null, null, params);
    }

    @Override
    public OperationResult batchTerminateTask(List<Long> taskIdList, Long userId, String auditMessage) {
        Object[] params = new Object[] {"batchTerminateTask", taskIdList, userId, auditMessage};
        return processIfHasExceptionWithParam(() -> super.batchTerminateTask(taskIdList, userId, auditMessage), userId, null,
            params);
    }

    @Override
    public OperationResult batchAssignTask(List<Long> taskIdList, List<Long> destHandlerIdList, String auditMessage) {
        Object[] params = new Object[] {"batchAssignTask", taskIdList, destHandlerIdList, auditMessage};
        // Both the task list and the destination handler list are stored as single elements of the
        // argument array.
        return processIfHasExceptionWithParam(() -> super.batchAssignTask(taskIdList, destHandlerIdList, auditMessage), null,
            null, params);
    }

    @Override
    public OperationResult batchTransferTask(List<Long> taskIdList, Long destHandlerId, String auditMessage) {
        Object[] params = new Object[] {"batchTransferTask", taskIdList, destHandlerId, auditMessage};
        return processIfHasExceptionWithParam(() -> super.batchTransferTask(taskIdList, destHandlerId, auditMessage), null,
            null, params);
    }

    @Override
    public OperationResult batchRevocation(List<String> bizBillIds, Long userId) {
        // The stored label is "revocation", and the bill ids are stored as one list element.
        Object[] params = new Object[] {"revocation", bizBillIds, userId};
        return processIfHasExceptionWithParam(() -> super.batchRevocation(bizBillIds, userId), userId, null, params);
    }

    @Override
    public OperationResult rejectToNode(Long taskId, Long userId, String auditMessage, String nextNodeId,
        boolean rejectBackToNode) {
        // The stored label is "rejectToInnerNode"; the array holds the task id, user, message and
        // next node id.
        Object[] params = new Object[] {"rejectToInnerNode", taskId, userId, auditMessage, nextNodeId};
        return processIfHasExceptionWithParam(() -> super.rejectToNode(taskId, userId, auditMessage, nextNodeId, rejectBackToNode), userId, null, params);
    }

    @Override
    public DynamicObject beforeInvoke(HashMap<String, Object> param) {
        // Passes straight to the superclass with no recording, so failures here reach the caller
        // unchanged.
        return super.beforeInvoke(param);
    }

    @Override
    public DynamicObject afterInvoke(HashMap<String, Object> param) {
        // Passes straight to the superclass with no recording, like beforeInvoke.
        return super.afterInvoke(param);
    }

    @Override
    public Map<String, Object> sscNotify(Map<String, Object> paramMap) {
        // Returns the superclass result unchanged; nothing here catches or stores its failures.
        return super.sscNotify(paramMap);
    }

}
