/*
 * Exposes activity task operations (create, query, consent, reject, transfer, assign, terminate,
 * revoke) and activity scheme lookups, mostly by logging entry and handing the call to static
 * helpers such as ActivityInsServiceHelper, ActivitySchemeServiceHelper,
 * ActivityInsOPRecServiceHelper and ActivityInsBatchOperateHelper. Overloads without a user id
 * pass null for it. Some methods hold their own logic. isCurrentHandler with a user id checks
 * handler membership itself. getSchemeFromWorkflow and getActivitySchemeFromWorkflow read the
 * hr_scheme variable of the bill's submit workflow as number$$version, and the second loads that
 * scheme and trims its entries to the flow's activities. sscNotify turns shared-service
 * notifications into a revert or an assignment, and revocation gathers per-bill errors into one
 * result.
 */
package kd.hr.hrcs.mservice;

import com.google.common.collect.Lists;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.concurrent.atomic.AtomicReference;
import java.util.stream.Collectors;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.operate.result.OperateInfo;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.workflow.WorkflowServiceHelper;
import kd.bos.workflow.engine.dynprocess.freeflow.WFAuditTask;
import kd.bos.workflow.engine.dynprocess.freeflow.WFFlowElement;
import kd.bos.workflow.engine.dynprocess.freeflow.WFProcess;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hrcs.bussiness.servicehelper.activity.ActivityInsBatchOperateHelper;
import kd.hr.hrcs.bussiness.servicehelper.activity.ActivityInsOPRecServiceHelper;
import kd.hr.hrcs.bussiness.servicehelper.activity.ActivityInsServiceHelper;
import kd.hr.hrcs.bussiness.servicehelper.activity.ActivitySchemeServiceHelper;
import kd.hr.hrcs.mservice.api.IHRCSActivityService;
import kd.hr.hrcs.mservice.enums.NotifyEventTypeEnum;

import org.apache.commons.lang3.tuple.Pair;

/**
 * 活动任务单微服务接口的目标服务实现
 *
 */
public class HRCSActivityTargetService extends AbstractActivityService implements IHRCSActivityService {

    /**
     * Handed to the base class through the getLogger override, so inherited code logs under this
     * class's name.
     */
    private static final Log LOGGER = LogFactory.getLog(HRCSActivityTargetService.class);

    // 活动任务单扩展元素类型
    private static final String ACTIVITY_TYPE = "HRActivity";
    /**
     * Key names of the map built by getActivitySchemeFromWorkflow; sscNotify writes the same keys
     * as literals, but with the strings "true" and "false" instead of Boolean values.
     */
    private static final String SUCCESS = "success";
    private static final String ERROR_CODE = "errorCode";
    private static final String ERROR_MSG = "errorMsg";
    private static final String DATA = "data";

    /**
     * Each error code is also the resource key that ResManager.loadKDString uses for the matching
     * message, so code and message text stay paired.
     */
    private static final String ERROR_CODE_WF_NOT_FOUND = "HRCSActivityTargetService_1";
    private static final String ERROR_CODE_SCHEME_NOT_FOUND = "HRCSActivityTargetService_2";
    private static final String ERROR_CODE_ACTIVITY_NOT_FOUND = "HRCSActivityTargetService_3";

    @Override
    Log getLogger() {
        return LOGGER;
    }

    /**
     * Passes every argument on unchanged and returns the helper's OperationResult as is; the other
     * overload funnels into this one.
     */
    public OperationResult generateActivityTask(Long bizBillCreatorId, String bizBillId, String bizNum, String bizKey, String bindBizBillId, String bindBizNum, String bindBizKey, String bindinglayoutid, Long wfProDefId, Long wfProInsId, Long wfCurTaskId, String activitySchemeNumber, String activitySchemeVersion, Long activityId, Long[] wfNodeParticipantIds) {
        LOGGER.info("Enter generateActivityTask.");
        return ActivityInsServiceHelper.generateActivityTask("", bizBillCreatorId, bizBillId, bizNum, bizKey, bindBizBillId, bindBizNum, bindBizKey, bindinglayoutid, wfProDefId, wfProInsId, wfCurTaskId, activitySchemeNumber, activitySchemeVersion, activityId, wfNodeParticipantIds);
    }

    /**
     * Reads each argument of the long overload from a field of dyObj; for example the creator
     * comes from applier, the scheme number from schemenumber and the activity id from activity;
     * dyObj must not be null.
     */
    public OperationResult generateActivityTask(DynamicObject dyObj, Long[] wfNodeParticipantIds) {
        LOGGER.info("Enter generateActivityTask2.");
        Long bizBillCreatorId = dyObj.getLong("applier");
        String bizBillId = dyObj.getString("bizbillid");
        String bizNum = dyObj.getString("biznum");
        String bizKey = dyObj.getString("bizkey");

        Long wfProDefId = dyObj.getLong("wfprocessdefinitionid");
        Long wfProInsId = dyObj.getLong("wfprocessinsid");
        Long wfCurTaskId = dyObj.getLong("wfcurtaskid");
        String actSchemeNumber = dyObj.getString("schemenumber");
        Long activityId = dyObj.getLong("activity");
        String actSchemeVersion = dyObj.getString("schemeversion");
        String bindBizBillId = dyObj.getString("bindbizbillid");
        String bindBizNum = dyObj.getString("bindbiznum");
        String bindBizKey = dyObj.getString("bindbizkey");
        String bindinglayoutid = dyObj.getString("bindinglayoutid");

        return this.generateActivityTask(bizBillCreatorId, bizBillId, bizNum, bizKey, bindBizBillId, bindBizNum, bindBizKey, bindinglayoutid, wfProDefId, wfProInsId, wfCurTaskId, actSchemeNumber, actSchemeVersion, activityId, wfNodeParticipantIds);
    }

    public DynamicObjectCollection getActivityTasksByUser(Long userId) {
        LOGGER.info("Enter getActivityTasksByUser.");
        return ActivityInsServiceHelper.getActivityTasksByUser(userId);
    }

    public DynamicObjectCollection getActivityTasks(String selectProperties, QFilter filters) {
        LOGGER.info("Enter getActivityTasks.");
        return ActivityInsServiceHelper.getActivityTasks(selectProperties, filters);
    }

    /**
     * isQueryAll and userID are passed through untouched; the three-argument overload below
     * differs only by also filtering on bindBizKey.
     */
    public DynamicObjectCollection getActivityTasks(String selectProperties, String bizKey, Long userID, boolean isQueryAll) {
        LOGGER.info("Enter getActivityTasks2.");
        return ActivityInsServiceHelper.getActivityTasks(selectProperties, bizKey, userID, isQueryAll);
    }

    public DynamicObjectCollection getActivityTasks(String selectProperties, String bizKey, String bindBizKey, Long userID, boolean isQueryAll) {
        LOGGER.info("Enter getActivityTasks3.");
        return ActivityInsServiceHelper.getActivityTasks(selectProperties, bizKey, bindBizKey, userID, isQueryAll);
    }

    public DynamicObject getLatestActivityTask(Object bizBillId, Long activityId) {
        LOGGER.info("Enter getLatestActivityTask.");
        return ActivityInsServiceHelper.getLatestActivityTask(bizBillId, activityId);
    }

    /**
     * Overrides the interface method; the handler change and audit message are handled entirely by
     * the helper.
     */
    @Override
    public OperationResult transferTask(Long activityInsId, Long newHandlerId, String auditMessage) {
        LOGGER.info("Enter transferTask.");
        return ActivityInsServiceHelper.transferTask(activityInsId, newHandlerId, auditMessage);
    }

    /**
     * The reject, consent and terminate overloads without a user id pass null as the user to the
     * helper; the others forward the caller's id.
     */
    public OperationResult rejectTask(Long activityInsId, String auditMessage) {
        LOGGER.info("Enter rejectTask.");
        return ActivityInsServiceHelper.reject(activityInsId, null, auditMessage);
    }

    public OperationResult rejectTask(Long activityInsId, Long userId, String auditMessage) {
        LOGGER.info("Enter rejectTask.");
        return ActivityInsServiceHelper.reject(activityInsId, userId, auditMessage);
    }


    /**
     * rejectBackToNode is forwarded as is; the helper decides what it means for the target node.
     */
    public OperationResult rejectTask(Long activityInsId, Long userId, String auditMessage, boolean rejectBackToNode){
        LOGGER.info("Enter rejectTask.");
        return ActivityInsServiceHelper.reject(activityInsId, userId, auditMessage, rejectBackToNode);
    }

    public OperationResult consentTask(Long activityInsId, String auditMessage) {
        LOGGER.info("Enter consentTask.");
        return ActivityInsServiceHelper.consent(activityInsId, null, auditMessage);
    }

    public OperationResult consentTask(Long activityInsId, Long userId, String auditMessage) {
        LOGGER.info("Enter consentTask.");
        return ActivityInsServiceHelper.consent(activityInsId, userId, auditMessage);
    }

    public OperationResult terminateTask(Long activityInsId, String auditMessage) {
        LOGGER.info("Enter terminateTask.");
        return ActivityInsServiceHelper.terminate(activityInsId, null, auditMessage);
    }

    public OperationResult terminateTask(Long activityInsId, Long userId, String auditMessage) {
        LOGGER.info("Enter terminateTask.");
        return ActivityInsServiceHelper.terminate(activityInsId, userId, auditMessage);
    }

    /**
     * Loads only the handlers and taskstatus fields, which is all validateCanHandleByCurUser gets;
     * a null id or a missing task returns false without calling it.
     */
    public boolean isCurrentHandler(Long activityInsId) {
        LOGGER.info("Enter isCurrentHandler.");
        if (activityInsId == null) {
            return false;
        }
        DynamicObject taskInsInfo = ActivityInsServiceHelper.getActivityInsById("handlers,taskstatus", activityInsId);
        if (taskInsInfo == null) {
            //活动任务单不存在
            return false;
        }

        return ActivityInsServiceHelper.validateCanHandleByCurUser(taskInsInfo);
    }

    /**
     * Unlike the one-argument overload, this checks only whether userId is among the handlers and
     * never looks at taskstatus, although that field is loaded.
     */
    public boolean isCurrentHandler(Long activityInsId, Long userId) {
        LOGGER.info("Enter isCurrentHandler2.");
        if (userId == null || activityInsId == null) {
            return false;
        }

        DynamicObject taskInsInfo = ActivityInsServiceHelper.getActivityInsById("handlers,taskstatus", activityInsId);
        if (taskInsInfo == null) {
            //活动任务单不存在
            return false;
        }
        DynamicObjectCollection handlerColl = taskInsInfo.getDynamicObjectCollection("handlers");
        // An empty handler collection makes anyMatch return false. compareTo compares the values,
        // so two different Long objects with the same id still match, where == would compare
        // references.
        return handlerColl.stream().anyMatch(dynamicObject -> {
            // Each handler entry holds a base-data reference under fbasedataid; its primary key is
            // read as the user id.
            Long dbHandlerId = (Long) ((DynamicObject) dynamicObject.get("fbasedataid")).getPkValue();
            return userId.compareTo(dbHandlerId) == 0;
        });
    }

    public DynamicObject getActivitySchemeByNumberAndVersion(String selectProperties, String number, String version) {
        LOGGER.info("Enter getActivitySchemeByNumberAndVersion.");
        return ActivitySchemeServiceHelper.getByNumberAndVersion(selectProperties, number, version);
    }

    public DynamicObject getActivitySchemeByID(String selectProperties, Long schemeID) {
        LOGGER.info("Enter getActivitySchemeByID.");
        return ActivitySchemeServiceHelper.getByID(selectProperties, schemeID);
    }

    /**
     * Defaults the field list to actschemeentry.activity, so the returned scheme carries the
     * activity of each entry.
     */
    public DynamicObject getActivitySchemeByNumberAndVersion(String number, String version) {
        LOGGER.info("Enter getActivitySchemeByNumberAndVersion2.");
        return this.getActivitySchemeByNumberAndVersion("actschemeentry.activity", number, version);
    }

    public DynamicObject getLatestActivitySchemeByNumber(String selectProperties, String number) {
        LOGGER.info("Enter getLatestActivitySchemeByNumber.");
        return ActivitySchemeServiceHelper.getLatestByNumber(selectProperties, number);
    }

    /**
     * Same default field list as the number-and-version overload, applied to the latest version of
     * the numbered scheme.
     */
    public DynamicObject getLatestActivitySchemeByNumber(String number) {
        LOGGER.info("Enter getLatestActivitySchemeByNumber2.");
        return this.getLatestActivitySchemeByNumber("actschemeentry.activity", number);
    }

    public List<DynamicObject> getActivitySchemeDomainParams(Long activitySchemeId, Long activityId) {
        LOGGER.info("Enter getActivitySchemeDomainParams.");
        return ActivitySchemeServiceHelper.getDomainParamByIdAndActivityId(activitySchemeId, activityId);
    }

    /**
     * 任务分配
     *
     * @param activityInsId
     * @param newHandlerId
     * @param auditMessage
     * @return
     */
    public OperationResult assignTask(Long activityInsId, List<Long> newHandlerId, String auditMessage) {
        LOGGER.info("Enter assignTask.");
        return ActivityInsServiceHelper.assignTask(activityInsId, newHandlerId, auditMessage);
    }

    /**
     * 更新活动任务单的绑定单据信息
     *
     * @param taskId
     * @param bindBizBillId
     */
    public void updateTaskBindBillInfo(Long taskId, Object bindBizBillId, String bindBizNum) {
        LOGGER.info("Enter updateTaskBindBillInfo.");
        // saveTask comes from the base class and runs first; the key and value of the Pair it
        // returns go to the helper with the new bind info, so the helper update depends on that
        // call's result.
        Pair<String, Long> taskInfo = this.saveTask(taskId, null, bindBizBillId, bindBizNum);
        ActivityInsServiceHelper.updateTaskBindBillInfo(taskId, null, bindBizBillId, bindBizNum, taskInfo.getKey(), taskInfo.getValue());
    }

    /**
     * 根据绑定的业务单据ID获取一个方案
     *
     * @param bindBizBillId
     * @return
     */
    public DynamicObject getActivitySchemeByBindBizBillId(Object bindBizBillId) {
        LOGGER.info("Enter getActivitySchemeByBindBizBillId.");
        return ActivityInsServiceHelper.getActivitySchemeByBindBizBillId(bindBizBillId);
    }

    /**
     * 批量同意
     *
     * @param taskIdList
     * @param auditMessage
     * @return
     */
    public OperationResult batchConsentTask(List<Long> taskIdList, String auditMessage) {
        LOGGER.info("Enter batchConsentTask.");
        // Passes null as the user; the overload below forwards a given user id.
        return ActivityInsBatchOperateHelper.batchConsentTask(taskIdList, null, auditMessage);
    }

    public OperationResult batchConsentTask(List<Long> taskIdList, Long userId, String auditMessage) {
        LOGGER.info("Enter batchConsentTask.");
        return ActivityInsBatchOperateHelper.batchConsentTask(taskIdList, userId, auditMessage);
    }

    /**
     * 批量驳回
     *
     * @param taskIdList
     * @param auditMessage
     * @return
     */
    public OperationResult batchRejectTask(List<Long> taskIdList, String auditMessage) {
        LOGGER.info("Enter batchRejectTask.");
        return ActivityInsBatchOperateHelper.batchRejectTask(taskIdList, null, auditMessage);
    }

    public OperationResult batchRejectTask(List<Long> taskIdList, Long userId, String auditMessage) {
        LOGGER.info("Enter batchRejectTask.");
        return ActivityInsBatchOperateHelper.batchRejectTask(taskIdList, userId, auditMessage);
    }

    /**
     * 批量终止
     *
     * @param taskIdList
     * @param auditMessage
     * @return
     */
    public OperationResult batchTerminateTask(List<Long> taskIdList, String auditMessage) {
        LOGGER.info("Enter batchTerminateTask.");
        // Elapsed milliseconds around the helper call are logged, so slow batch terminations show
        // in the log; the other overload does the same.
        long start = System.currentTimeMillis();
        OperationResult result = ActivityInsBatchOperateHelper.batchTerminateTask(taskIdList, null, auditMessage);
        long end = System.currentTimeMillis();
        LOGGER.info("batchTerminateTask task coast: {}.", end - start);
        return result;
    }

    public OperationResult batchTerminateTask(List<Long> taskIdList, Long userId, String auditMessage) {
        LOGGER.info("Enter batchTerminateTask.");
        long start = System.currentTimeMillis();
        OperationResult result = ActivityInsBatchOperateHelper.batchTerminateTask(taskIdList, userId, auditMessage);
        long end = System.currentTimeMillis();
        LOGGER.info("batchTerminateTask task coast: {}.", end - start);
        return result;
    }

    /**
     * Takes a list of destination handlers, unlike batchTransferTask, which takes one id.
     */
    public OperationResult batchAssignTask(List<Long> taskIdList, List<Long> destHandlerIdList, String auditMessage) {
        LOGGER.info("Enter batchAssignTask.");
        return ActivityInsBatchOperateHelper.batchAssignTask(taskIdList, destHandlerIdList, auditMessage);
    }

    /**
     * Every task goes to the one handler destHandlerId.
     */
    public OperationResult batchTransferTask(List<Long> taskIdList, Long destHandlerId, String auditMessage) {
        LOGGER.info("Enter batchTransferTask.");
        return ActivityInsBatchOperateHelper.batchTransferTask(taskIdList, destHandlerId, auditMessage);
    }

    /**
     * 从工作流中获取借工作流客户化属性透出的方案编号和方案版本参数
     *
     * @param bill 参与审批的业务单据
     * @return 方案编号和方案版本；如果找不到流程、流程中没有hr_scheme变量，
     * 或变量值不是以$$分隔的编号和版本，返回null
     */
    public Pair<String, String> getSchemeFromWorkflow(DynamicObject bill) {
        // An AtomicReference holds the result because the ifPresent lambda must set it, and a
        // local captured by a lambda must be effectively final.
        AtomicReference<Pair<String, String>> scheme = new AtomicReference<>();
        // 获取到本单据所在的流程进度信息
        WFProcess process = WorkflowServiceHelper.getProcessInfo(bill, "submit");
        if (null != process) {
            LOGGER.info("Got process[name:[{}], entraBillName:[{}], entraBill:[{}], entraBillId:[{}], processType:[{}] ] from workflow.",
                    process.getName(), process.getEntraBillName(), process.getEntraBill(), process.getEntraBillId(), process.getProcessType());
            if (null != process) {
                // 获取流程中hr_scheme变量
                process.getVariables().stream()
                        .filter(it -> {
                            // The stream is lazy and findFirst stops at the first match, so only
                            // the variables up to and including hr_scheme are logged.
                            LOGGER.info("Got process variable: [name:[{}], description:[{}], type:[{}], defaultValue:[{}]].",
                                    it.getName(), it.getDescription(), it.getType(), it.getDefaultValue());
                            return it.getName().equalsIgnoreCase("hr_scheme");
                        })
                        .findFirst()
                        .ifPresent(it -> {
                            LOGGER.info("Got process default value: [{}].", it.getDefaultValue());
                            // The regex escapes each $, since a bare $ is an end anchor. For
                            // example "S001$$V2" gives ["S001","V2"] and the pair (S001, V2).
                            // "S001" alone gives length 1, and "S001$$" also gives length 1
                            // because split drops trailing empty strings, so both leave the result
                            // null.
                            String[] schemeInfos = it.getDefaultValue().toString().split("\\$\\$");
                            // Only exactly two parts count, so "A$$B$$C" (three parts) is also
                            // rejected.
                            if (schemeInfos.length == 2) {
                                scheme.set(Pair.of(schemeInfos[0], schemeInfos[1]));
                            }
                        });
            }
        } else {
            LOGGER.info("Can not find process by bill[{}].", bill.getPkValue());
        }
        return scheme.get();
    }

    /**
     * 根据方案编号、版本、活动ID获取方案中的相应活动配置
     *
     * @param selectProperties 查询字段
     * @param number           方案编号
     * @param version          方案版本
     * @param activityId       活动ID
     * @return 方案中的相应活动配置
     */
    public DynamicObject getByNumberAndVersionAndActivityId(String selectProperties, String number,
                                                            String version, Long activityId) {
        LOGGER.info("Enter getByNumberAndVersionAndActivityId.");
        return ActivitySchemeServiceHelper.getByNumberAndVersionAndActivityId(selectProperties, number, version, activityId);
    }

    public DynamicObjectCollection getActivityInsOPRecByInsId(Long actInsId) {
        LOGGER.info("Enter getActivityInsOPRecByInsId.");
        return ActivityInsOPRecServiceHelper.getActivityInsOPRecByInsId(actInsId);
    }

    public DynamicObjectCollection getActivityInsOPRecColl(String selectProperties, QFilter filters, String orderBy, int top) {
        LOGGER.info("Enter getActivityInsOPRecColl.");
        return ActivityInsOPRecServiceHelper.getActivityInsOPRecColl(selectProperties, filters, orderBy, top);
    }

    public DynamicObject[] getActivityInsOPRecArr(String selectProperties, QFilter filters, String orderBy, int top) {
        LOGGER.info("Enter getActivityInsOPRecArr.");
        return ActivityInsOPRecServiceHelper.getActivityInsOPRecArr(selectProperties, filters, orderBy, top);
    }

    public List<Long> getActivityInsOPRecIdsByInsId(Long actInsId) {
        LOGGER.info("Enter getActivityInsOPRecIdsByInsId.");
        return ActivityInsOPRecServiceHelper.getActivityInsOPRecIdsByInsId(actInsId);
    }

    public DynamicObject[] getActivityInsByBizBillId(String selectProperties, String bizBillId) {
        LOGGER.info("Enter getActivityInsByBizBillId.");
        return ActivityInsServiceHelper.getActivityInsByBizId(selectProperties, bizBillId);
    }

    public DynamicObject getActivityInsById(String selectProperties, Long actId) {
        LOGGER.info("Enter getActivityInsByBizBillId.");
        return ActivityInsServiceHelper.getActivityInsById(selectProperties, actId);
    }

    public Integer getFlowParam(Long actInsId) {
        LOGGER.info("Enter getFlowParam.");
        return ActivityInsServiceHelper.getFlowParam(actInsId);
    }

    /**
     * 从工作流中获取流程的活动方案（不仅包含方案基础信息，还包含方案分录中活动信息）相关信息
     *
     * @param bill             参与审批的业务单据
     * @param selectProperties 查询字段
     * @return 如果找不到流程、方案或方案中未配置活动，返回map：
     * success: false
     * errorCode: HRCSActivityTargetService_1/HRCSActivityTargetService_2/HRCSActivityTargetService_3
     * errorMsg: 错误信息
     * 如果从工作流中找到的方案（一条活动方案配置记录）存在，返回map：
     * success: true
     * data: DynamicObject(活动方案)
     */
    @Override
    public Map<String, Object> getActivitySchemeFromWorkflow(DynamicObject bill, String selectProperties) {
        // A null field list defaults to the id only. The activity entry field is added later in
        // any case, with the scheme number.
        if (null == selectProperties) {
            selectProperties = "id";
        }

        Map<String, Object> map = new HashMap<>();

        // 获取到本单据所在的流程进度信息
        WFProcess process = WorkflowServiceHelper.getProcessInfo(bill, "submit");
        List<WFFlowElement> elements = WorkflowServiceHelper.getProcessElements(bill, "submit");
        if (null != process && null != elements && !elements.isEmpty()) {
            // Collects the activity ids placed in the flow. Each element of type HRActivity is
            // cast to WFAuditTask, and the id of its first custom parameter is parsed as a long;
            // for example ids "101" and "205" give {101, 205}, and duplicates merge in the set.
            Set<Long> activityIds = elements.stream()
                    .filter(x -> x.getType().equals(ACTIVITY_TYPE))
                    .map(x -> Long.parseLong(((WFAuditTask) x).getCustomParams().get(0).getId()))
                    .collect(Collectors.toSet());
            // The copy exists because selectProperties is reassigned above, so the lambda below
            // cannot capture it directly.
            String finalSelectProperties = selectProperties;
            // The filter checks both the name and the two-part shape, so a malformed hr_scheme
            // variable is skipped and a later well-formed one can still be used. If none
            // qualifies, the Optional is empty and lastScheme becomes null.
            DynamicObject lastScheme = process.getVariables().stream()
                    .filter(x -> "hr_scheme".equalsIgnoreCase(x.getName()) && x.getDefaultValue().toString().split("\\$\\$").length == 2)
                    .findFirst()
                    .map(x -> {
                        String scheme = x.getDefaultValue().toString();
                        String schemeNumber = scheme.split("\\$\\$")[0];
                        String schemeVersion = scheme.split("\\$\\$")[1];
                        // Queries the hrcs_activityscheme entity for one record matching both
                        // number and version taken from the variable.
                        HRBaseServiceHelper helper = new HRBaseServiceHelper("hrcs_activityscheme");
                        // actschemeentry.activity is always appended to the caller's fields so
                        // that the entry filter below can read activity.id, and number so that a
                        // scheme with no matching activity can be named.
                        DynamicObject activityScheme = helper.queryOne(finalSelectProperties +
                                        ", actschemeentry.activity, number",
                                new QFilter[]{new QFilter("number", "=", schemeNumber),
                                        new QFilter("version", "=", schemeVersion)});
                        // A scheme missing for that number and version also yields null, so it is
                        // reported the same way as a missing hr_scheme variable.
                        if (null == activityScheme) {
                            return null;
                        }
                        // Removes, in memory only, the entries whose activity is not in the flow.
                        // For example entries for activities 101, 102 and 205 against flow ids
                        // {101, 205} keep 101 and 205. Nothing here saves the trimmed scheme.
                        activityScheme.getDynamicObjectCollection("actschemeentry").removeIf(entry -> !activityIds.contains(entry.getLong("activity.id")));
                        return activityScheme;
                    })
                    .orElse(null);
            // Error code _2 covers both a missing or malformed variable and a scheme not found in
            // the database.
            if (null == lastScheme) {
                // 未找到方案
                map.put(SUCCESS, false);
                map.put(ERROR_CODE, ERROR_CODE_SCHEME_NOT_FOUND);
                // The process name fills both placeholders, once to name the workflow and once as
                // the design-centre path segment.
                map.put(ERROR_MSG, String.format(ResManager.loadKDString("该单据的工作流“%1$s”中，未配置活动方案，请按路径检查：工作流服务>设计中心>%2$s>流程变量。",
                        ERROR_CODE_SCHEME_NOT_FOUND, "hrmp-hrcs-mservice"), process.getName().getLocaleValue(), process.getName().getLocaleValue()));
            } else {
                // An empty entry list after trimming means that none of the scheme's activities
                // appear in the flow, so code _3 is returned with the scheme number, which the
                // query added to the field list.
                if (lastScheme.getDynamicObjectCollection("actschemeentry").size() == 0) {
                    // 找到方案，但是方案中未配置活动
                    map.put(SUCCESS, false);
                    map.put(ERROR_CODE, ERROR_CODE_ACTIVITY_NOT_FOUND);
                    map.put(ERROR_MSG, String.format(ResManager.loadKDString("该单据的活动方案“%1$s”中，未配置活动，请按路径检查：HR通用服务>活动编排>活动方案。",
                            ERROR_CODE_ACTIVITY_NOT_FOUND, "hrmp-hrcs-mservice"), lastScheme.getString("number")));
                } else {
                    // Only this branch sets data; every failure branch leaves it absent, so
                    // callers must check success first.
                    map.put(SUCCESS, true);
                    map.put(DATA, lastScheme);
                }
            }
        } else {
            // 找不到流程的情况
            map.put(SUCCESS, false);
            map.put(ERROR_CODE, ERROR_CODE_WF_NOT_FOUND);
            map.put(ERROR_MSG, ResManager.loadKDString("该单据未匹配到工作流，请确认是否有配置工作流并检查其启动条件。",
                    ERROR_CODE_WF_NOT_FOUND, "hrmp-hrcs-mservice"));
        }
        return map;
    }

    /**
     * Delegates to the private revocation below, which falls back to the current user when userId
     * is null.
     */
    public OperationResult batchRevocation(List<String> bizBillIds, Long userId) {
        LOGGER.info("Enter revocation.");
        return this.revocation(bizBillIds, userId);
    }
    
    /**
     * nextNodeId and rejectBackToNode go to the helper unchanged to pick where the rejected task
     * returns.
     */
    public OperationResult rejectToNode(Long activityInsId, Long userId, String auditMessage, String nextNodeId, boolean rejectBackToNode) {
        LOGGER.info("Enter rejectTask.");
        return ActivityInsServiceHelper.rejectToNode(activityInsId, userId, auditMessage, nextNodeId, rejectBackToNode);
    }

    public DynamicObject beforeInvoke(HashMap<String, Object> param){
        // The object under the businessObject key is changed in place and the same instance is
        // returned; a missing key leaves it null and set then throws NullPointerException.
        DynamicObject businessObject = (DynamicObject) param.get("businessObject");
        businessObject.set("billno", "111111");
        return businessObject;
    }

    public DynamicObject afterInvoke(HashMap<String, Object> param){
        DynamicObject businessObject = (DynamicObject) param.get("businessObject");
        // The suffix is appended to whatever billno already holds, so running this after
        // beforeInvoke stacks both values.
        String billno = businessObject.getString("billno");
        businessObject.set("billno", billno + "222222");
        return businessObject;
    }

    /**
     * 接收共享系统的通知函数
     * 
     * @param paramMap 通知参数
     *               <pre>
     * taskId 任务ID
     * serviceCatalogName 服务目录名称 ALL 全员服务
     * eventType 消息类型 MANUAL_DIS-手动分配; AUTO_DIS-自动分配; RECYCLE-取回; MANUAL_GET-抢单
     * serviceName 服务名称
     * executionTime 启动时间
     * personId 人员id
     * serviceId 服务id
     * executionUserName  拉单人的名字 自动分配时没有
     * executionUserId 拉单人的id 自动分配时没有
     * serviceCatalogId 服务目录id serviceId 下的唯一的；服务名称
     * @return 通知结果，异常时success为false并带有errorCode和msg
     * </pre>
     **/
    public Map<String, Object> sscNotify(Map<String, Object> paramMap) {
        getLogger().info("Got ssc notify with params: {}.", paramMap);

        // The result starts as success with an empty data map; only a failed assignment or a
        // caught exception sets it to "false".
        Map<String, Object> result = new HashMap<>();
        result.put("success", "true");
        result.put("data", new HashMap<>());
        try {
            // If fromValue returns null, the switch on a null enum throws NullPointerException,
            // which the catch below turns into an exceptionCode result.
            NotifyEventTypeEnum eventTypeEnum = NotifyEventTypeEnum.fromValue((String)paramMap.get("eventType"));
            getLogger().info("Got event type enum: {}.", eventTypeEnum);
            switch (eventTypeEnum) {
                case RECYCLE:
                    getLogger().info("SSC notify: recycle.");
                    // taskId must arrive as a Long; any other boxed type fails the cast with
                    // ClassCastException, which the catch also handles.
                    Long sscTaskId = (Long) paramMap.get("taskId");
                    Long activityInsId = ActivityInsServiceHelper.getActivityInsIdBySSCTaskId(sscTaskId);
                    // RECYCLE passes the looked-up activity instance id straight to revert, with
                    // no check on the id.
                    ActivityInsServiceHelper.revert(activityInsId);
                    break;
                case AUTO_DIS:
                case MANUAL_DIS:
                case MANUAL_GET:
                    getLogger().info("SSC notify: assignTask.");
                    sscTaskId = (Long) paramMap.get("taskId");
                    // The single personId becomes the only new handler in the list passed to
                    // assignTask.
                    List<Long> newHandlers = Lists.newArrayList((Long) paramMap.get("personId"));
                    activityInsId = ActivityInsServiceHelper.getActivityInsIdBySSCTaskId(sscTaskId);
                    // A null or zero id means that no activity instance is linked to the
                    // shared-service task; this is only logged and the result stays successful.
                    if (null != activityInsId && 0L != activityInsId) {
                        OperationResult operationResult = this.assignTask(activityInsId, newHandlers, ResManager.loadKDString("共享任务中心分配",
                                "HRCSActivityTargetService_4", "hrmp-hrcs-mservice"));
                        getLogger().info("Got assign task result: {} from ssc.", operationResult);
                        if (!operationResult.isSuccess()) {
                            result.put("success", "false");
                            result.put("errorCode", "processCode");
                            // Non-null error entries are joined with ";", so errors "A" and "B"
                            // give "A;B".
                            result.put("msg", operationResult.getAllErrorInfo().stream()
                                .filter(Objects::nonNull).map(OperateInfo::getMessage).collect(Collectors.joining(";")));
                        }
                    } else {
                        getLogger().info("Got empty activity ins id with ssc task id: {}.", sscTaskId);
                    }

                    break;
                default:
                    // Event types without a case here are logged and acknowledged as success.
                    getLogger().info("Ignore with eventType: {}.", eventTypeEnum);
                    break;
            }

        } catch (Exception exception) {
            getLogger().error("Got error.", exception);
            result.put("success", "false");
            result.put("errorCode", "exceptionCode");
            result.put("msg", exception.getMessage());
        }

        return result;
    }

    /**
     * 撤回
     *
     * @param bizBillIds 单据ID
     * @param userId     用户ID，为空时取当前用户
     */
    private OperationResult revocation(List<String> bizBillIds, Long userId) {
        // One OperationResult is shared by every per-bill call, so the helper adds errors from all
        // bills into the same result.
        OperationResult result = new OperationResult();
        if (userId == null) {
            userId = RequestContext.get().getCurrUserId();
        }
        // Bills are processed one by one, and a bill that fails does not stop the loop. A null
        // bizBillIds list would throw here.
        for (String bizBillId : bizBillIds) {
            ActivityInsServiceHelper.revocation(bizBillId, userId, "", result);
        }

        // Success is decided only after all bills run: any collected error marks the whole batch
        // failed, and an empty bill list yields success.
        if (result.getAllErrorInfo().size() > 0) {
            result.setSuccess(false);
        } else {
            result.setSuccess(true);
        }
        return result;
    }


}
