/*
 * Creates a follow-up task for an activity instance once its workflow step needs one. saveTask
 * reads the instance's task switch and picks a path. Value "2" goes to saveWFTask, which builds a
 * message-center task from either the workflow node's task config or the first result of an
 * IActivityTaskExtService plugin. Value "3" goes to saveSSCTask, which calls the remote ssc task
 * service. Subclasses supply only the logger, and every result is returned as a (switch, task id)
 * pair.
 */
package kd.hr.hrcs.mservice;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.exception.KDException;
import kd.bos.logging.Log;
import kd.bos.servicehelper.workflow.MessageCenterServiceHelper;
import kd.bos.workflow.engine.ManagementService;
import kd.bos.workflow.engine.ProcessEngines;
import kd.bos.workflow.engine.TaskService;
import kd.bos.workflow.engine.delegate.VariableScope;
import kd.bos.workflow.engine.impl.ServiceImpl;
import kd.bos.workflow.engine.impl.TaskServiceImpl;
import kd.bos.workflow.engine.impl.cfg.ProcessEngineConfigurationImpl;
import kd.bos.workflow.engine.impl.cmd.startup.BusinessModelVariableScope;
import kd.bos.workflow.engine.msg.info.ParticipantInfo;
import kd.bos.workflow.engine.msg.info.TaskEntityInfo;
import kd.bos.workflow.engine.task.TaskInfo;
import kd.bos.workflow.service.WorkflowService;
import kd.bos.workflow.service.impl.ServiceFactory;
import kd.hr.hbp.business.extpoint.activity.ActivityTask;
import kd.hr.hbp.business.extpoint.activity.IActivityTaskExtService;
import kd.hr.hbp.business.service.diff.HRPluginProxy;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hbp.business.servicehelper.HRMServiceHelper;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.hr.hrcs.bussiness.servicehelper.activity.ActivityInsServiceHelper;

import org.apache.commons.lang3.tuple.Pair;

public abstract class AbstractActivityService {

    /**
     * Field names on the activity instance, joined into the select list in saveWFTask.
     */
    private static final String THEME = "actthemestr";
    private static final String APPLIER = "applier";
    private static final String ACTIVITY = "activity";
    private static final String BIND_BIZ_KEY = "bindbizkey";
    private static final String BIND_BIZ_NUM = "bindbiznum";
    private static final String HANDLERS = "handlers";
    private static final String WF_NODE_ID = "wfnode";
    private static final String WF_PROCESS_DEF_ID = "wfprocessdefinitionid";

    /**
     * Every method here logs through this subclass-provided logger.
     */
    abstract Log getLogger();

    protected Long saveWFTask(final Long actInsId, String bindBizKey, Object bindBillId,
        String bindBizNum) {
        // The list repeats "activity" and "handlers", which are already covered by the constants.
        String fields = THEME + "," + APPLIER + "," + ACTIVITY + "," + BIND_BIZ_KEY + "," + BIND_BIZ_NUM
            + "," + WF_NODE_ID + "," + WF_PROCESS_DEF_ID + ",actscheme,activity,handlers";
        DynamicObject activityIns = ActivityInsServiceHelper.getActivityInsById(fields, actInsId);
        getLogger().info("Got activity instance: {} with id: {}, bindBizKey: {}.", activityIns, actInsId,
            bindBizKey);
        if (null == activityIns) {
            getLogger().info("Got empty activity instance with id: {}.", actInsId);
            // 0 marks a missing instance, so callers can tell it apart from the -1 that a failed
            // task creation returns.
            return 0L;
        }
        // These reads expect the actscheme and activity references to be filled in on the
        // instance.
        long activitySchemeId = activityIns.getDynamicObject("actscheme").getLong("id");
        long activityId = activityIns.getDynamicObject("activity").getLong("id");

        String wfNodeId = activityIns.getString(WF_NODE_ID);
        long wfProcessDefId = activityIns.getLong(WF_PROCESS_DEF_ID);
        getLogger()
            .info(
                "Got task info activitySchemeId: {}, activityId: {}, wfNodeId: {}, wfProcessDefId: {} with id: {}.",
                activitySchemeId, activityId, wfNodeId, wfProcessDefId, actInsId);
        TaskEntityInfo taskEntityInfo = new TaskEntityInfo();
        // The branch below depends on whether any extension is registered for
        // IActivityTaskExtService. With none, the task is built from the node's task config;
        // otherwise the plugin supplies it.
        HRPluginProxy<IActivityTaskExtService> proxy =
            new HRPluginProxy<>(null, IActivityTaskExtService.class,
                "kd.hr.hbp.business.extpoint.activity.IActivityTaskExtService", null);
        if (null == proxy.getPluginList() || proxy.getPluginList().isEmpty()) {
            // The config is keyed by process definition and node, and it may be null.
            Map<String, String> taskConfig = ActivityInsServiceHelper.getTaskConfig(wfProcessDefId, wfNodeId);

            // If the config is null or has no "taskbill" entry, the map step yields empty and the
            // instance's bindbizkey is used. For example, {"taskbill":"x"} gives "x".
            String entityNumber = Optional.ofNullable(taskConfig).map(it -> it.get("taskbill"))
                .orElseGet(() -> activityIns.getString(BIND_BIZ_KEY));
            getLogger().info("Got task entity number: {}.", entityNumber);
            taskEntityInfo.setNumber("hrcs_activitymodel");
            taskEntityInfo.setName(activityIns.getDynamicObject("activity").getLocaleString("name"));
            // The subject is the config's theme expression resolved against the bound bill; see
            // getWFTaskTheme.
            taskEntityInfo.setSubject(new LocaleString(getWFTaskTheme(taskConfig, entityNumber, bindBillId)));
            taskEntityInfo.setDescription(new LocaleString(""));
            // This branch uses end type "all", while the plugin branch uses "pc".
            taskEntityInfo.setEndType("all");
            taskEntityInfo.setCategory("innerentitytask");
            // Both the desktop and mobile form keys point at the same entity, so the task opens
            // that bill.
            taskEntityInfo.setFormKey(entityNumber);
            taskEntityInfo.setMobileFormKey(entityNumber);
            taskEntityInfo.setDisplay(Boolean.TRUE);

            taskEntityInfo.setStarterId(activityIns.getDynamicObject(APPLIER).getLong("id"));

            taskEntityInfo.setBusinessKey(String.valueOf(bindBillId));
            taskEntityInfo.setBillNo(bindBizNum);
            taskEntityInfo.setEntityNumber(entityNumber);
            taskEntityInfo.setBillType(entityNumber);

            // Each handler's fbasedataid id becomes one participant, built with 0 as the second
            // argument.
            taskEntityInfo.setParticipantInfos(activityIns.getDynamicObjectCollection(HANDLERS).stream()
                .map(handler -> new ParticipantInfo(handler.getDynamicObject("fbasedataid").getLong("id"), 0))
                .collect(Collectors.toList()));
        }else {
            // callReplace runs the registered extensions, and findAny takes one ActivityTask from
            // the results. An empty result raises KDException. The extension receives an empty map
            // as its last argument.
            ActivityTask activityTask = proxy.callReplace(f -> f.getActivityTask(activitySchemeId, activityId,
                    actInsId, bindBillId, new HashMap<>())).stream()
                .findAny().orElseThrow(() -> new KDException("Can not get activity task from IActivityTaskExtService."));
            taskEntityInfo.setNumber("hrcs_activitymodel");
            taskEntityInfo.setEndType("pc");
            taskEntityInfo.setCategory("innerentitytask");
            taskEntityInfo.setDisplay(Boolean.TRUE);

            taskEntityInfo.setStarterId(activityIns.getDynamicObject(APPLIER).getLong("id"));
            taskEntityInfo.setParticipantInfos(activityIns.getDynamicObjectCollection(HANDLERS).stream()
                .map(handler -> new ParticipantInfo(handler.getDynamicObject("fbasedataid").getLong("id"), 0))
                .collect(Collectors.toList()));

            taskEntityInfo.setName(activityTask.getName());
            taskEntityInfo.setSubject(activityTask.getSubject());
            taskEntityInfo.setDescription(activityTask.getDescription());

            // The business key still comes from bindBillId, but the bill number and entity number
            // come from the plugin, so bindBizNum is not used on this path.
            taskEntityInfo.setBusinessKey(String.valueOf(bindBillId));
            taskEntityInfo.setBillNo(activityTask.getBillNo());
            taskEntityInfo.setEntityNumber(activityTask.getEntityNumber());
            taskEntityInfo.setBillType(activityTask.getEntityNumber());
        }

        TaskInfo taskInfo = MessageCenterServiceHelper.createBizTask(taskEntityInfo);
        // A null TaskInfo maps to -1.
        Long taskId = Optional.ofNullable(taskInfo).map(TaskInfo::getId).orElse(-1L);
        getLogger().info("Got task:{}.", taskId);
        return taskId;
    }

    protected Long saveSSCTask(Object bindBillId, Long procDefId, Long wfProcInsId, Long wfTaskId, String currentNodeId) {
        // The config must contain "tasklevel" as an integer string, and bindBillId's text must
        // parse as a long. Otherwise the parse calls below throw.
        Map<String, String> taskConfig = ActivityInsServiceHelper.getTaskConfig(procDefId, currentNodeId);
        String cloudId = "ssc";
        String appId = "task";
        String serviceName = "ITaskService";
        String methodName = "createTask4HRActivity";
        //发送跨环境请求
        Map<String, Object> params = new HashMap<>();
        params.put("entityNumber", taskConfig.get("sscbill"));
        // For example, a bindBillId of "123" becomes 123L.
        params.put("billId", Long.parseLong(bindBillId.toString()));
        params.put("taskLevel", Integer.parseInt(taskConfig.get("tasklevel")));
        params.put("wfDefinitionId", procDefId);
        // The workflow task id is sent as text, so a null id becomes "null".
        params.put("wfTaskId", String.valueOf(wfTaskId));

        Map<String, Object> map = new HashMap<>();
        try {
            //根据servicename找到接受型普通业务服务，并根据服务名称调用接受型普通业务服务
            map = (Map<String, Object>) HRMServiceHelper.invokeBizService(cloudId, appId,
                    serviceName, methodName, new Object[] { params });
        } catch (Exception e) {
            // The failure is logged and then rethrown, so saveTask's caller sees it.
            getLogger().error("Got failed message when create ssc task.", e);
            throw e;
        }
        // The call counts as successful if the reply has a "taskId" key or "success" equals
        // "true". In the second case with no "taskId", null is returned. The stored value must be
        // a Long for the cast.
        if (map.containsKey("taskId") || HRStringUtils.equals("true", (String) map.get("success"))) {
            getLogger().info("Got map: {}.", map);
            return (Long) (map.get("taskId"));
        }
        getLogger().info("Got failed message map [{}] when create ssc task.", map);
        // Any other reply is turned into a KDException carrying the reply's "msg".
        throw new KDException((String) map.get("msg"));
    }

    /**
     * Asks the workflow management service whether the "suspend" operation is allowed on the
     * process instance, and returns its message.
     */
    private String validate(Long wfProcInsId){
        ManagementService managementService =
                ((WorkflowService)ServiceFactory.getService(WorkflowService.class)).getManagementService();
        return managementService.validateApi(wfProcInsId, "suspend");
    }

    /**
     * Resolution has three outcomes. A null config gives "". A bill that can't be loaded gives the
     * raw theme expression. Otherwise the expression is parsed against the loaded bill.
     */
    private String getWFTaskTheme(Map<String, String> taskConfig, String entityNumber, Object id) {
        String wfTaskTheme = "";
        getLogger().info("Got taskConfig: {} with params entityNumber: {}, id: {}.", taskConfig, entityNumber, id);
        if(null == taskConfig) {
            return wfTaskTheme;
        }
        String wfTaskThemeExpr = taskConfig.get("theme");
        DynamicObject item = null;
        // Load errors are logged and swallowed, so a failed load falls back to the raw expression
        // just like a missing record.
        try {
            item = new HRBaseServiceHelper(entityNumber)
                .loadSingle(id);
        } catch (Exception e) {
            getLogger().error("Got exception when find data with entityNumber: " + entityNumber + " , id: " + id + ".", e);
            //ignore
        }
        if (null == item) {
            getLogger().info("Can not find data with entityNumber: {}, id: {}.", entityNumber, id);
            wfTaskTheme = wfTaskThemeExpr;
            return wfTaskTheme;
        }
        // Exposes the loaded bill's fields as variables for the theme expression.
        VariableScope scope = new BusinessModelVariableScope(item);

        // A TaskServiceImpl is built from the default engine's configuration and given its command
        // executor, so contentParser can be called here.
        ProcessEngineConfigurationImpl engineConfiguration = (ProcessEngineConfigurationImpl) ProcessEngines
            .getDefaultProcessEngine().getProcessEngineConfiguration();
        TaskService service = new TaskServiceImpl(engineConfiguration);
        ((ServiceImpl)service).setCommandExecutor(engineConfiguration.getCommandExecutor());
        return service.contentParser(wfTaskThemeExpr, item, scope, false);
    }

    protected Pair<String, Long> saveTask(Long actInsId, String bindBizKey, Object bindBillId, String bindBizNum) {
        // This default is returned when the instance is missing or its switch is neither "2" nor
        // "3".
        Pair<String, Long> result = Pair.of("1", 0L);
        HRBaseServiceHelper serviceHelper = new HRBaseServiceHelper("hrcs_activityins");
        // Loads only the workflow fields that the SSC path and the switch check need.
        DynamicObject activityIns = serviceHelper.queryOne("actscheme,activity,wfcurtaskid,wfprocessdefinitionid,wfprocessinsid,wfnode,taskswitch", actInsId);
        if (null == activityIns) {
            getLogger().info("Can not get activity instance with id: {}.", actInsId);
            return result;
        }
        String taskSwitch = activityIns.getString("taskswitch");
        // Switch "2" creates a workflow task through saveWFTask, which queries the instance again
        // with its own fields. Switch "3" pushes an SSC task using the instance's process
        // definition, current task and node.
        if (HRStringUtils.equals("2", taskSwitch)) {
            //创建流程审批后还需要填写业务单据
            Long taskId = saveWFTask(actInsId, bindBizKey, bindBillId, bindBizNum);
            result = Pair.of(taskSwitch, taskId);
        } else if (HRStringUtils.equals("3", taskSwitch)) {
            //需要提交并同步通知SSC业务中心
            Long taskId = saveSSCTask(bindBillId, activityIns.getLong("wfprocessdefinitionid"),
                    activityIns.getLong("wfprocessinsid"), activityIns.getLong("wfcurtaskid"),
                    activityIns.getString("wfnode"));
            result = Pair.of(taskSwitch, taskId);
        }
        return result;
    }
}
