/*
 * Creates and drives activity instances. generateActivityTask builds a pending instance from a
 * scheme entry and the workflow node's participants. The query methods find instances by id, bill
 * or handler. consent, reject, rejectToNode and terminate go through decide, which completes the
 * workflow task and sets the final status, while transferTask, assignTask and revert change the
 * handlers. These operations all pass through operate, which checks that the instance is pending
 * (and, for some, that the user is a handler), saves it and writes an operation record. revocation
 * withdraws a bill's pending instances directly.
 */
package kd.hr.hrcs.bussiness.servicehelper.activity;

import java.util.Arrays;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.function.BiConsumer;
import java.util.stream.Collectors;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.MulBasedataDynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.operate.result.OperateInfo;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.workflow.WorkflowServiceHelper;
import kd.bos.workflow.engine.dynprocess.freeflow.WFAuditTask;
import kd.bos.workflow.engine.dynprocess.freeflow.WFFlowElement;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;

/**
 * Activity instances (hrcs_activityins): created for an HRActivity node of a bill's workflow, handled by the users
 * in handlers while taskstatus is pending. Each operation on an instance writes an operation record.
 * taskstatus: 1 pending, 2 consented, 3 rejected, 4 terminated, 5 withdrawn.
 */
public final class ActivityInsServiceHelper {

    private static final Log LOGGER = LogFactory.getLog(ActivityInsServiceHelper.class);
    private static final String PROJECT = "hrmp-hrcs-mservice";
    /**
     * Only instances in this status can be operated on, and only these count as a user's open
     * tasks.
     */
    private static final String PENDING = "1";
    /**
     * Column list used by the user-task query, getLatestActivityTask and revocation.
     */
    private static final String FIELDS = "id,applier,activity,actscheme,handlers,taskstatus,taskswitch,bizbillid,"
        + "biznum,bizkey,bindbizbillid,bindbiznum,bindbizkey,wfprocessdefinitionid,wfprocessinsid,wfcurtaskid,wfnode";
    private static final HRBaseServiceHelper ACTIVITY_INS = new HRBaseServiceHelper("hrcs_activityins");
    /**
     * Loads bos_user objects for the applier, handler and original-handler references.
     */
    private static final HRBaseServiceHelper USER = new HRBaseServiceHelper("bos_user");

    private ActivityInsServiceHelper() {
    }

    /**
     * Creates a pending instance for the activity of the scheme (by number and version), with the node's
     * participants as handlers. The node is the HRActivity node of the activity in the bill's process.
     */
    public static OperationResult generateActivityTask(String actTheme, Long bizBillCreatorId, String bizBillId,
        String bizNum, String bizKey, String bindBizBillId, String bindBizNum, String bindBizKey,
        String bindingLayoutId, Long wfProDefId, Long wfProInsId, Long wfCurTaskId, String activitySchemeNumber,
        String activitySchemeVersion, Long activityId, Long[] wfNodeParticipantIds) {
        LOGGER.info("Enter generateActivityTask.");
        OperationResult result = new OperationResult();
        DynamicObject scheme =
            ActivitySchemeServiceHelper.getByNumberAndVersion("id", activitySchemeNumber, activitySchemeVersion);
        // entry returns null both when the scheme is missing and when the scheme has no entry for
        // the activity; the message below tells the two cases apart by testing scheme.
        DynamicObject entry = ActivitySchemeServiceHelper.entry(scheme, activityId);
        if (entry == null) {
            result.setSuccess(false);
            result.setMessage(scheme == null
                ? ResManager.loadKDString("活动方案不存在。", "ActivityInsServiceHelper_1", PROJECT)
                : ResManager.loadKDString("活动方案中未配置该活动。", "ActivityInsServiceHelper_2", PROJECT));
            // Returns before anything is saved, so no instance exists for a missing scheme or
            // activity.
            return result;
        }
        DynamicObject ins = ACTIVITY_INS.generateEmptyDynamicObject();
        ins.set("actthemestr", actTheme);
        ins.set("applier", USER.loadSingle(bizBillCreatorId));
        ins.set("activity", new HRBaseServiceHelper("hrcs_activity").loadSingle(activityId));
        ins.set("actscheme", scheme);
        // handlers changes when the instance is transferred or assigned, while orihandlers keeps
        // the node's first participants so revert can restore them. Participant ids that load no
        // user are dropped by users.
        ins.set("handlers", users(Arrays.asList(wfNodeParticipantIds)));
        ins.set("orihandlers", users(Arrays.asList(wfNodeParticipantIds)));
        ins.set("taskstatus", PENDING);
        // The task switch is copied from the scheme entry at creation, so later edits to the
        // scheme do not change this instance.
        ins.set("taskswitch", entry.getString("taskswitch"));
        ins.set("bizbillid", bizBillId);
        ins.set("biznum", bizNum);
        ins.set("bizkey", bizKey);
        ins.set("bindbizbillid", bindBizBillId);
        ins.set("bindbiznum", bindBizNum);
        ins.set("bindbizkey", bindBizKey);
        ins.set("bindinglayoutid", bindingLayoutId);
        ins.set("wfprocessdefinitionid", wfProDefId);
        ins.set("wfprocessinsid", wfProInsId);
        ins.set("wfcurtaskid", wfCurTaskId);
        // The id of the workflow node found by getWfNode, or null when none matches.
        ins.set("wfnode", getWfNode(bizKey, bizBillId, activityId));
        ins.set("createtime", new Date());
        ACTIVITY_INS.saveOne(ins);
        // The new instance's primary key is returned in the success ids.
        result.getSuccessPkIds().add(ins.getPkValue());
        return result;
    }

    /**
     * Builds a bill object holding only its type and id and asks the workflow for the elements of
     * its submit process. It returns the id of the first audit task whose first custom parameter
     * id equals the activity id as text. For example, activity 1001 matches a node whose first
     * custom parameter has id "1001". The result is null when the workflow returns no elements or
     * none match.
     */
    private static String getWfNode(String bizKey, String bizBillId, Long activityId) {
        DynamicObject bill = new DynamicObject(bizKey);
        bill.set("id", bizBillId);
        List<WFFlowElement> elements = WorkflowServiceHelper.getProcessElements(bill, "submit");
        return elements == null ? null : elements.stream().filter(it -> it instanceof WFAuditTask
            && String.valueOf(activityId).equals(((WFAuditTask) it).getCustomParams().get(0).getId()))
            .map(WFFlowElement::getId).findFirst().orElse(null);
    }

    /**
     * Loads each id as a bos_user and adds it as a reference to a multi-basedata collection, the
     * form the handler fields take. Ids that load as null are skipped.
     */
    private static MulBasedataDynamicObjectCollection users(Collection<Long> userIds) {
        MulBasedataDynamicObjectCollection users = new MulBasedataDynamicObjectCollection();
        userIds.stream().map(USER::loadSingle).filter(Objects::nonNull).forEach(users::addRef);
        return users;
    }

    public static DynamicObject getActivityInsById(String selectProperties, Long id) {
        return ACTIVITY_INS.queryOne(selectProperties, id);
    }

    public static DynamicObject[] getActivityInsByBizId(String selectProperties, String bizBillId) {
        return ACTIVITY_INS.query(selectProperties, new QFilter("bizbillid", QCP.equals, bizBillId).toArray());
    }

    /** The user's pending instances. */
    public static DynamicObjectCollection getActivityTasksByUser(Long userId) {
        // No bill-type filter and pending instances only, newest first.
        return getActivityTasks(FIELDS, null, null, userId, false);
    }

    public static DynamicObjectCollection getActivityTasks(String selectProperties, QFilter filters) {
        return ACTIVITY_INS.queryOriginalCollection(selectProperties, new QFilter[] {filters});
    }

    public static DynamicObjectCollection getActivityTasks(String selectProperties, String bizKey, Long userId,
        boolean isQueryAll) {
        return getActivityTasks(selectProperties, bizKey, null, userId, isQueryAll);
    }

    /** The user's instances of the bill types given; pending ones only unless isQueryAll. */
    public static DynamicObjectCollection getActivityTasks(String selectProperties, String bizKey, String bindBizKey,
        Long userId, boolean isQueryAll) {
        // Matching is on the current handlers, so a user stops seeing an instance once transferred
        // away from it. A null bizKey or bindBizKey skips that condition.
        QFilter filter = new QFilter("handlers.fbasedataid.id", QCP.equals, userId);
        if (bizKey != null) {
            filter.and("bizkey", QCP.equals, bizKey);
        }
        if (bindBizKey != null) {
            filter.and("bindbizkey", QCP.equals, bindBizKey);
        }
        if (!isQueryAll) {
            filter.and("taskstatus", QCP.equals, PENDING);
        }
        // Newest first, with id breaking ties.
        return ACTIVITY_INS.queryOriginalCollection(selectProperties, filter.toArray(), "createtime desc,id desc");
    }

    public static DynamicObject getLatestActivityTask(Object bizBillId, Long activityId) {
        // bizbillid holds text, so the bill id is compared as a string. Newest first with a top of
        // 1 picks the most recent instance. The result is null when the bill has none for that
        // activity.
        DynamicObject[] found = ACTIVITY_INS.query(FIELDS, new QFilter("bizbillid", QCP.equals,
            String.valueOf(bizBillId)).and("activity.id", QCP.equals, activityId).toArray(), "createtime desc,id desc", 1);
        return found.length == 0 ? null : found[0];
    }

    public static DynamicObject getActivitySchemeByBindBizBillId(Object bindBizBillId) {
        DynamicObject ins =
            ACTIVITY_INS.queryOne("actscheme", new QFilter("bindbizbillid", QCP.equals, String.valueOf(bindBizBillId)));
        // The scheme id comes from the instance bound to that bill, and the scheme is then read
        // with its entries. Null when no instance is bound to the bill.
        return ins == null ? null : ActivitySchemeServiceHelper.getByID("id,number,version,actschemeentry",
            ins.getLong("actscheme"));
    }

    /** The flowparam of the instance's activity in its scheme; null without either. */
    public static Integer getFlowParam(Long actInsId) {
        DynamicObject ins = getActivityInsById("actscheme,activity", actInsId);
        // entry also returns null for a null scheme, so a missing scheme, a missing entry or a
        // missing instance all give null.
        DynamicObject entry = ins == null ? null : ActivitySchemeServiceHelper.entry(
            ActivitySchemeServiceHelper.getByID("actschemeentry", ins.getLong("actscheme")), ins.getLong("activity"));
        return entry == null ? null : entry.getInt("flowparam");
    }

    /** The node's task configuration (hrcs_activitytaskcfg): taskbill, theme, sscbill, tasklevel; or null. */
    public static Map<String, String> getTaskConfig(Long processDefinitionId, String nodeId) {
        DynamicObject config = new HRBaseServiceHelper("hrcs_activitytaskcfg").queryOne("taskbill,theme,sscbill,tasklevel",
            new QFilter("processdefinitionid", QCP.equals, processDefinitionId).and("nodeid", QCP.equals, nodeId).toArray());
        if (config == null) {
            return null;
        }
        Map<String, String> taskConfig = new HashMap<>();
        // A new map is built on each call, holding each of the four columns read as a string.
        Arrays.asList("taskbill", "theme", "sscbill", "tasklevel").forEach(it -> taskConfig.put(it, config.getString(it)));
        return taskConfig;
    }

    public static Long getActivityInsIdBySSCTaskId(Long sscTaskId) {
        // A null task id returns null without querying.
        DynamicObject ins =
            sscTaskId == null ? null : ACTIVITY_INS.queryOne("id", new QFilter("ssctaskid", QCP.equals, sscTaskId));
        return ins == null ? null : ins.getLong("id");
    }

    /** Keeps the bound bill and the follow-up task created for the task switch ("2" message centre, "3" SSC). */
    public static void updateTaskBindBillInfo(Long actInsId, String bindBizKey, Object bindBizBillId, String bindBizNum,
        String taskSwitch, Long taskId) {
        DynamicObject ins = ACTIVITY_INS.loadSingle(actInsId);
        // A missing instance is only logged; the caller gets no error.
        if (ins == null) {
            LOGGER.info("Can not get activity instance with id: {}.", actInsId);
            return;
        }
        // A null bindBizKey keeps the stored bill type, while the bill id and number are always
        // overwritten.
        if (bindBizKey != null) {
            ins.set("bindbizkey", bindBizKey);
        }
        ins.set("bindbizbillid", String.valueOf(bindBizBillId));
        ins.set("bindbiznum", bindBizNum);
        // Switch "2" stores the task id as wftaskid and "3" stores it as ssctaskid; any other
        // switch stores no task id. getActivityInsIdBySSCTaskId later finds the instance through
        // ssctaskid.
        if ("2".equals(taskSwitch) || "3".equals(taskSwitch)) {
            ins.set("2".equals(taskSwitch) ? "wftaskid" : "ssctaskid", taskId);
        }
        ACTIVITY_INS.saveOne(ins);
    }

    public static boolean validateCanHandleByCurUser(DynamicObject activityIns) {
        return canHandle(activityIns, RequestContext.get().getCurrUserId());
    }

    /**
     * True only for a pending instance whose handlers include the user; each handler entry holds
     * the user id in fbasedataid.
     */
    private static boolean canHandle(DynamicObject activityIns, long userId) {
        return PENDING.equals(activityIns.getString("taskstatus")) && activityIns.getDynamicObjectCollection("handlers")
            .stream().anyMatch(it -> it.getLong("fbasedataid") == userId);
    }

    public static OperationResult consent(Long activityInsId, Long userId, String auditMessage) {
        // Status 2 is consented, with no next node and no reject-back flag.
        return decide(activityInsId, userId, auditMessage, "consent", null, "2", false);
    }

    public static OperationResult reject(Long activityInsId, Long userId, String auditMessage) {
        return reject(activityInsId, userId, auditMessage, false);
    }

    /** rejectBackToNode: on resubmission the process comes straight back to this node. */
    public static OperationResult reject(Long activityInsId, Long userId, String auditMessage,
        boolean rejectBackToNode) {
        return decide(activityInsId, userId, auditMessage, "reject", null, "3", rejectBackToNode);
    }

    public static OperationResult rejectToNode(Long activityInsId, Long userId, String auditMessage,
        String nextNodeId, boolean rejectBackToNode) {
        // Ends in status 3 like a plain reject, but the workflow is also given the node to go back
        // to.
        return decide(activityInsId, userId, auditMessage, "rejecttonode", nextNodeId, "3", rejectBackToNode);
    }

    public static OperationResult terminate(Long activityInsId, Long userId, String auditMessage) {
        // Status 4 is terminated.
        return decide(activityInsId, userId, auditMessage, "terminate", null, "4", false);
    }

    /** The current user hands the instance over to another user. */
    public static OperationResult transferTask(Long activityInsId, Long newHandlerId, String auditMessage) {
        // The current user must be a handler. That user is removed from the handler ids and the
        // new handler appended, so handlers [7, 8] transferred by 7 to 9 become [8, 9].
        return operate(activityInsId, null, "transfer", auditMessage, true, (ins, user) -> {
            List<Long> handlerIds = ins.getDynamicObjectCollection("handlers").stream()
                .map(it -> it.getLong("fbasedataid")).filter(id -> !user.equals(id)).collect(Collectors.toList());
            handlerIds.add(newHandlerId);
            ins.set("handlers", users(handlerIds));
        });
    }

    /** The new handlers replace the current ones; the assigner need not be a handler. */
    public static OperationResult assignTask(Long activityInsId, List<Long> newHandlerIds, String auditMessage) {
        // Because byHandler is false, any user may assign a pending instance; the operation record
        // names the current user.
        return operate(activityInsId, null, "assign", auditMessage, false,
            (ins, user) -> ins.set("handlers", users(newHandlerIds)));
    }

    /** Gives the instance back to the node's participants, as when its SSC task was recycled. */
    public static OperationResult revert(Long activityInsId) {
        // Copies orihandlers back into handlers, with an empty opinion and the current user named
        // in the record.
        return operate(activityInsId, null, "revert", "", false,
            (ins, user) -> ins.set("handlers", ins.getDynamicObjectCollection("orihandlers")));
    }

    /** Withdraws the user's pending instances of the bill, or records an error when there is none. */
    public static void revocation(String bizBillId, Long userId, String auditMessage, OperationResult result) {
        // Matches on the applier, not on the handlers, so only the bill's creator withdraws, and
        // only pending instances.
        DynamicObject[] instances = ACTIVITY_INS.query(FIELDS, new QFilter("bizbillid", QCP.equals, bizBillId)
            .and("applier.id", QCP.equals, userId).and("taskstatus", QCP.equals, PENDING).toArray());
        // With no match an error is added to the caller's result and the loop below does nothing;
        // setting success is left to the caller.
        if (instances.length == 0) {
            result.addErrorInfo(new OperateInfo(null, "ActivityInsServiceHelper_5", String.format(ResManager
                .loadKDString("单据%s没有可撤回的活动任务单。", "ActivityInsServiceHelper_5", PROJECT), bizBillId)));
        }
        for (DynamicObject ins : instances) {
            // Status 5 is withdrawn. Each instance is saved and recorded on its own, and the
            // workflow is not called.
            ins.set("taskstatus", "5");
            ACTIVITY_INS.saveOne(ins);
            ActivityInsOPRecServiceHelper.saveOPRec(ins, "revocation", userId, auditMessage);
            result.getSuccessPkIds().add(ins.getPkValue());
        }
    }

    private static OperationResult decide(Long activityInsId, Long userId, String auditMessage, String decision,
        String nextNodeId, String taskStatus, boolean rejectBackToNode) {
        // The workflow task is completed first. If that throws, the status is never set and
        // operate saves nothing for this instance.
        return operate(activityInsId, userId, decision, auditMessage, true, (ins, user) -> {
            try {
                WorkflowServiceHelper.completeTask(ins.getLong("wfcurtaskid"), user, decision, auditMessage,
                    nextNodeId);
            } catch (KDException exception) {
                // Rewrapped with error code "4" and the workflow's message, which the batch helper
                // turns into an error info.
                throw new KDException(new ErrorCode("4", exception.getMessage()));
            }
            ins.set("taskstatus", taskStatus);
            // rejectbacktonode is written on every decision, and is false for consent and
            // terminate.
            ins.set("rejectbacktonode", rejectBackToNode);
        });
    }

    /**
     * Applies the change to a pending instance that the user (the current user when null) may handle, or that is
     * only pending when byHandler is false, saves it and writes the operation record.
     */
    private static OperationResult operate(Long activityInsId, Long userId, String operation, String auditMessage,
        boolean byHandler, BiConsumer<DynamicObject, Long> change) {
        LOGGER.info("Enter {} of activity instance {}.", operation, activityInsId);
        // With userId null the request's current user is used; the same user is checked, passed to
        // the change and named in the record.
        long user = userId == null ? RequestContext.get().getCurrUserId() : userId;
        OperationResult result = new OperationResult();
        DynamicObject ins = ACTIVITY_INS.loadSingle(activityInsId);
        // The status check comes first for every operation, so an instance no longer pending fails
        // even when byHandler is false.
        if (ins == null || !PENDING.equals(ins.getString("taskstatus"))) {
            result.addErrorInfo(new OperateInfo(activityInsId, "ActivityInsServiceHelper_3",
                ResManager.loadKDString("活动任务单不存在或不是待处理状态。", "ActivityInsServiceHelper_3", PROJECT)));
        } else if (byHandler && !canHandle(ins, user)) {
            result.addErrorInfo(new OperateInfo(activityInsId, "ActivityInsServiceHelper_4",
                ResManager.loadKDString("当前用户不能处理该活动任务单。", "ActivityInsServiceHelper_4", PROJECT)));
        } else {
            // Change, save and record run in this order; a change that throws leaves the instance
            // unsaved and writes no record.
            change.accept(ins, user);
            ACTIVITY_INS.saveOne(ins);
            ActivityInsOPRecServiceHelper.saveOPRec(ins, operation, user, auditMessage);
            result.getSuccessPkIds().add(activityInsId);
        }
        // Succeeds exactly when neither check added an error.
        result.setSuccess(result.getAllErrorInfo().isEmpty());
        return result;
    }
}
