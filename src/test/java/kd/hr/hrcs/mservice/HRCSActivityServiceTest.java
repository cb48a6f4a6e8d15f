/*
 * Exercises the activity task service end to end through the by-name microservice call, against
 * the store behind HRBaseServiceHelper. Each test starts from the same seed: three users, one
 * activity, two versions of scheme S1, and three workflow processes set up so that scheme lookup
 * succeeds once and fails in two ways. Most tests first generate an instance with gen, then drive
 * decisions, handler changes or notifications. They then read back the instance, workflow task,
 * operation records or error rows. The request context's user id is the acting user, and some
 * tests switch it to act as a non-handler or as a newly assigned handler.
 */
package kd.hr.hrcs.mservice;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.Map;

import kd.bos.context.OperationContext;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hbp.business.servicehelper.HRMServiceHelper;

import org.apache.commons.lang3.tuple.Pair;
import org.junit.Before;
import org.junit.Test;

public class HRCSActivityServiceTest {

    @Before
    public void setUp() {
        HRBaseServiceHelper.clearAll();
        // The operation context is reset here because activityAppContextWritesNoRows sets one with
        // an app id.
        OperationContext.set(null);
        RequestContext.set(new RequestContext());
        // User 1 is both the applier and a handler of every instance gen creates, so calls without
        // a userId act as a handler by default.
        RequestContext.get().setCurrUserId(1L);
        for (long id = 1; id <= 3; id++) {
            row("bos_user", "id", id, "name", "u" + id);
        }
        DynamicObject act = row("hrcs_activity", "id", 10L, "name", "Onboard");
        // Both versions carry the same entry for activity 10. Latest-version lookups therefore
        // return version 2, while flowparam 7 and the single domain param are the same in either.
        for (String version : new String[] {"1", "2"}) {
            DynamicObject scheme = put(new DynamicObject("hrcs_activityscheme"), "number", "S1", "version", version);
            DynamicObject entry = put(scheme.getDynamicObjectCollection("actschemeentry").addNew(), "activity", act,
                "taskswitch", "2", "flowparam", 7);
            entry.getDynamicObjectCollection("domainparamentry").addNew().set("param", "p");
            save(scheme);
        }
        // hr_bill names scheme S1 version 1 and activity 10. hr_bill2 names scheme X version 9,
        // which was never saved. hr_bill3 names S1 version 1 but activity 99, which the scheme
        // lacks.
        process("hr_bill", "S1$$1", "10");
        process("hr_bill2", "X$$9", "10");
        process("hr_bill3", "S1$$1", "99");
    }

    private static void process(String entity, String scheme, String activityId) {
        DynamicObject process = put(new DynamicObject("wf_process"), "entitynumber", entity, "name", "P");
        // The default value packs scheme number and version as number$$version;
        // getSchemeFromWorkflow splits S1$$1 into the pair (S1, 1).
        put(process.getDynamicObjectCollection("variables").addNew(), "name", "hr_scheme", "defaultvalue", scheme);
        put(process.getDynamicObjectCollection("elements").addNew(), "id", "n1", "type", "HRActivity", "activityid",
            activityId);
        save(process);
    }

    private static Object call(String method, Object... args) {
        // Method name and argument types are resolved by name at run time, so nothing checks an
        // overload or its arity at compile time.
        return HRMServiceHelper.invokeBizService("hr", "hrcs", "IHRCSActivityService", method, args);
    }

    private static OperationResult op(String method, Object... args) {
        return (OperationResult) call(method, args);
    }

    private static DynamicObject obj(String method, Object... args) {
        return (DynamicObject) call(method, args);
    }

    private static boolean handles(Object... args) {
        return (Boolean) call("isCurrentHandler", args);
    }

    private static int n(Object o) {
        // Counts an array or a collection result; any other type throws ClassCastException.
        return o instanceof Object[] ? ((Object[]) o).length : ((Collection<?>) o).size();
    }

    private static DynamicObject put(DynamicObject obj, Object... kv) {
        // Arguments are read as key, value pairs; an odd-length list throws
        // ArrayIndexOutOfBoundsException on the last key.
        for (int i = 0; i < kv.length; i += 2) {
            obj.set((String) kv[i], kv[i + 1]);
        }
        return obj;
    }

    private static DynamicObject save(DynamicObject obj) {
        return new HRBaseServiceHelper(obj.getEntityNumber()).saveOne(obj);
    }

    private static DynamicObject row(String entity, Object... kv) {
        return save(put(new DynamicObject(entity), kv));
    }

    private static DynamicObject[] rows(String entity) {
        // An empty select string and a null filter read every row of the entity.
        return new HRBaseServiceHelper(entity).query("", null);
    }

    private static DynamicObject load(String entity, Object id) {
        return new HRBaseServiceHelper(entity).loadSingle(id);
    }

    private static Long gen(long wfTask) {
        // Each instance needs its own open wf_task row under the id passed in, because decisions
        // are written to that row and assertions load it back by the same id.
        row("wf_task", "id", wfTask, "status", "open");
        // Generates an instance for bill B1 numbered N1 of hr_bill, bound to hr_bind bill 77. It
        // is applied by user 1 under scheme S1 version 1 and activity 10, with users 1 and 2 as
        // handlers. 40 is the process definition id that createsFollowUpTaskBySwitch configures.
        return (Long) op("generateActivityTask", 1L, "B1", "N1", "hr_bill", "77", "BN", "hr_bind", "", 40L, 41L,
            wfTask, "S1", "1", 10L, new Long[] {1L, 2L}).getSuccessPkIds().get(0);
    }

    private static DynamicObject ins(Long id) {
        return load("hrcs_activityins", id);
    }

    @Test
    public void generatesOrFailsOnUnknownScheme() {
        DynamicObject ins = ins(gen(30));
        assertEquals("Onboard", ins.getString("activity.name"));
        assertEquals(1L, ins.getLong("applier.id"));
        assertEquals(2, ins.getDynamicObjectCollection("handlers").size());
        // This overload takes applier, activity and scheme from fields of a bill object, plus a
        // handler array.
        DynamicObject bill = put(new DynamicObject("x"), "applier", 1L, "activity", 10L, "schemenumber", "S1",
            "schemeversion", "1");
        assertTrue(op("generateActivityTask", bill, new Long[] {3L}).isSuccess());
        // Activity 11 is not in scheme S1, and with version 9 the scheme itself is missing. Both
        // calls fail with different messages and neither saves an instance, so the count stays at
        // 2.
        bill.set("activity", 11L);
        OperationResult noActivity = op("generateActivityTask", bill, new Long[] {3L});
        bill.set("schemeversion", "9");
        OperationResult noScheme = op("generateActivityTask", bill, new Long[] {3L});
        assertFalse(noActivity.isSuccess() || noScheme.isSuccess());
        assertFalse(noActivity.getMessage().equals(noScheme.getMessage()));
        assertEquals(2, rows("hrcs_activityins").length);
    }

    @Test
    public void queriesInstances() {
        Long id = gen(30);
        assertEquals(1, n(call("getActivityTasksByUser", 2L)));
        assertEquals(1, n(call("getActivityTasks", "id", new QFilter("biznum", "=", "N1"))));
        assertEquals(1, n(call("getActivityTasks", "id", "hr_bill", 2L, false)));
        assertEquals(0, n(call("getActivityTasks", "id", "hr_bill", "y", 2L, true)));
        // The latest instance is found by business bill id B1 and activity 10.
        assertEquals(id, obj("getLatestActivityTask", "B1", 10L).getPkValue());
        assertEquals(1, n(call("getActivityInsByBizBillId", "id", "B1")));
        assertEquals("N1", obj("getActivityInsById", "id", id).getString("biznum"));
        assertEquals("S1", obj("getActivitySchemeByBindBizBillId", 77L).getString("number"));
        // The flow parameter 7 comes from the scheme entry for activity 10.
        assertEquals(7, call("getFlowParam", id));
    }

    @Test
    public void tellsCurrentHandler() {
        Long id = gen(30);
        // Without a user argument the check uses current user 1, and user 3 was never a handler.
        // After termination no user, including user 1, is the current handler.
        assertTrue(handles(id) && handles(id, 2L) && !handles(id, 3L));
        op("terminateTask", id, "m");
        assertFalse(handles(id));
    }

    @Test
    public void decidesThroughWorkflow() {
        // gen(31) to gen(38) save wf_task rows 31 to 38 in the same order as ids, which the loop
        // relies on when it loads 31 + i.
        Long[] ids = {gen(31), gen(32), gen(33), gen(34), gen(35), gen(36), gen(37), gen(38)};
        op("consentTask", ids[0], "m");
        op("consentTask", ids[1], 2L, "m");
        op("rejectTask", ids[2], "m");
        op("rejectTask", ids[3], 2L, "m");
        op("rejectTask", ids[4], 2L, "m", true);
        op("rejectToNode", ids[5], 2L, "m", "n0", false);
        op("terminateTask", ids[6], "m");
        op("terminateTask", ids[7], 2L, "m");
        // Consent gives status 2, every reject form gives 3, and terminate gives 4. For example, i
        // = 5 is rejectToNode: it is recorded as rejecttonode with status 3 and next node n0 on
        // wf_task 36.
        String[] decisions = "consent,consent,reject,reject,reject,rejecttonode,terminate,terminate".split(",");
        for (int i = 0; i < ids.length; i++) {
            assertEquals(decisions[i], load("wf_task", 31L + i).getString("decision"));
            assertEquals("22333344".substring(i, i + 1), ins(ids[i]).getString("taskstatus"));
        }
        assertEquals("n0", load("wf_task", 36L).getString("nextnode"));
    }

    @Test
    public void transfersAndAssignsWithRecords() {
        Long id = gen(30);
        // A transfer by current user 1 hands the task to user 3 and drops user 1. The following
        // assign to user 1 in turn drops user 3.
        assertTrue(op("transferTask", id, 3L, "m").isSuccess());
        assertTrue(handles(id, 3L) && !handles(id));
        assertTrue(op("assignTask", id, Arrays.asList(1L), "m").isSuccess());
        assertFalse(handles(id, 3L));
        DynamicObjectCollection recs = (DynamicObjectCollection) call("getActivityInsOPRecByInsId", id);
        // Records come back in operation order, the transfer first and then the assign, both made
        // by u1.
        assertEquals("transfer", recs.get(0).getString("operation"));
        assertEquals("u1", recs.get(1).getString("operator.name"));
        assertEquals(2, n(call("getActivityInsOPRecIdsByInsId", id)));
        QFilter assign = new QFilter("operation", "=", "assign");
        // Both query forms take a select list, a filter, an order field and a limit of 5; only the
        // assign record matches.
        assertEquals(1, n(call("getActivityInsOPRecColl", "id", assign, "id", 5)));
        assertEquals(1, n(call("getActivityInsOPRecArr", "id", assign, "id", 5)));
    }

    @Test
    public void batchOperationsGatherErrors() {
        String[] methods = {"batchConsentTask", "batchRejectTask", "batchTerminateTask"};
        for (int i = 0; i < methods.length; i++) {
            // Instance 999 does not exist, so each batch fails and reports an error keyed by 999.
            // Each failing method writes one error-parameter row naming it, in loop order.
            OperationResult result = op(methods[i], Arrays.asList(gen(30 + i), 999L), 1L, "m");
            assertFalse(result.isSuccess());
            assertEquals(999L, result.getAllErrorInfo().get(0).getPkValue());
            assertTrue(rows("hrcs_activityerrparam")[i].getString("param").contains(methods[i]));
            assertTrue(op(methods[i], Arrays.asList(gen(40 + i)), "m").isSuccess());
        }
        Long id = gen(50);
        assertTrue(op("batchAssignTask", Arrays.asList(id), Arrays.asList(3L), "m").isSuccess());
        // After the assignment user 3 is the only handler, so the transfer without a user argument
        // is made as user 3.
        RequestContext.get().setCurrUserId(3L);
        assertTrue(op("batchTransferTask", Arrays.asList(id), 2L, "m").isSuccess());
        assertTrue(handles(id, 2L));
    }

    @Test
    public void revokesApplierTasks() {
        Long id = gen(30);
        // B1 is the bill id gen uses, and its instance moves to status 5. B9 has no task and gives
        // the single error.
        OperationResult result = op("batchRevocation", Arrays.asList("B1", "B9"), 1L);
        assertTrue(!result.isSuccess() && result.getAllErrorInfo().size() == 1);
        assertEquals("5", ins(id).getString("taskstatus"));
    }

    @Test
    public void createsFollowUpTaskBySwitch() {
        // Configures the follow-up task for process definition 40, node n1. The hr_bind bill fills
        // the theme placeholder {name}, and ssc_bill is the shared-service bill.
        row("hrcs_activitytaskcfg", "processdefinitionid", 40L, "nodeid", "n1", "taskbill", "hr_bind",
            "theme", "Onboard {name}", "sscbill", "ssc_bill", "tasklevel", "1");
        row("hr_bind", "id", 77L, "name", "Ann");
        Long id = gen(30);
        // With the scheme's taskswitch 2, the update stores the bind bill number and creates a
        // workflow business task. Its subject fills {name} from bind bill 77, so Onboard {name}
        // becomes Onboard Ann.
        call("updateTaskBindBillInfo", id, 77L, "BN2");
        DynamicObject ins = ins(id);
        assertEquals("BN2", ins.getString("bindbiznum"));
        assertEquals("Onboard Ann", load("wf_biztask", ins.get("wftaskid")).getString("subject"));
        // Setting taskswitch 3 on the instance makes the same update create a shared-service task
        // of entity ssc_bill instead.
        save(put(ins, "taskswitch", "3"));
        call("updateTaskBindBillInfo", id, 77L, "BN2");
        assertEquals("ssc_bill", load("ssc_task", ins(id).get("ssctaskid")).getString("entitynumber"));
    }

    @Test
    public void sscNotifyAssignsAndRecycles() {
        Long id = gen(30);
        // The notification finds the instance through ssctaskid, so the instance must carry 500
        // before sscNotify is called.
        save(put(ins(id), "ssctaskid", 500L));
        Map<String, Object> param = new HashMap<>();
        param.put("eventType", "MANUAL_GET");
        param.put("taskId", 500L);
        param.put("personId", 3L);
        // MANUAL_GET makes person 3 a handler. RECYCLE with the same map then removes person 3 and
        // leaves generated handler 2 as current handler.
        call("sscNotify", param);
        assertTrue(handles(id, 3L));
        param.put("eventType", "RECYCLE");
        call("sscNotify", param);
        assertTrue(handles(id, 2L) && !handles(id, 3L));
    }

    @Test
    public void readsSchemes() {
        DynamicObject v1 = obj("getActivitySchemeByNumberAndVersion", "S1", "1");
        assertEquals("1", obj("getActivitySchemeByNumberAndVersion", "id", "S1", "1").getString("version"));
        assertEquals(v1.getPkValue(), obj("getActivitySchemeByID", "id", v1.getPkValue()).getPkValue());
        assertEquals("2", obj("getLatestActivitySchemeByNumber", "S1").getString("version"));
        assertEquals("2", obj("getLatestActivitySchemeByNumber", "id", "S1").getString("version"));
        assertEquals(1, n(call("getActivitySchemeDomainParams", v1.getPkValue(), 10L)));
        assertEquals(7, obj("getByNumberAndVersionAndActivityId", "id", "S1", "1", 10L).getInt("flowparam"));
    }

    @Test
    public void readsSchemeFromWorkflow() {
        // The hr_bill process's S1$$1 comes back as (S1, 1); an entity with no process gives null.
        assertEquals(Pair.of("S1", "1"), call("getSchemeFromWorkflow", new DynamicObject("hr_bill")));
        assertNull(call("getSchemeFromWorkflow", new DynamicObject("none")));
        Map<?, ?> found = (Map<?, ?>) call("getActivitySchemeFromWorkflow", new DynamicObject("hr_bill"), "id");
        assertEquals(1, ((DynamicObject) found.get("data")).getDynamicObjectCollection("actschemeentry").size());
        // The codes run in order: none has no process (_1), hr_bill2's scheme X version 9 does not
        // exist (_2), and hr_bill3's activity 99 is not in S1 (_3).
        String[] bills = {"none", "hr_bill2", "hr_bill3"};
        for (int i = 0; i < 3; i++) {
            Map<?, ?> map = (Map<?, ?>) call("getActivitySchemeFromWorkflow", new DynamicObject(bills[i]), null);
            assertEquals("HRCSActivityTargetService_" + (i + 1), map.get("errorCode"));
        }
    }

    @Test
    public void invokeHooks() {
        HashMap<String, Object> param = new HashMap<>();
        param.put("businessObject", new DynamicObject("x"));
        // Both hooks receive one parameter map holding the business object, and the bill number is
        // read from what afterInvoke returns.
        call("beforeInvoke", param);
        assertEquals("111111222222", obj("afterInvoke", param).getString("billno"));
    }

    @Test
    public void recordsFailedResultAndWorkflowError() {
        Long id = gen(30);
        // User 3 is not a handler, so consent fails. It leaves an exception of type 3 on the
        // instance and an error-parameter row that points at that exception and names consentTask.
        RequestContext.get().setCurrUserId(3L);
        assertFalse(op("consentTask", id, "m").isSuccess());
        DynamicObject exception = rows("hrcs_activityexception")[0];
        assertEquals("3", exception.getString("exceptiontype"));
        assertEquals(id, exception.get("activityins"));
        DynamicObject param = rows("hrcs_activityerrparam")[0];
        assertEquals(exception.getPkValue(), param.get("exceptionid"));
        assertTrue(param.getString("param").contains("consentTask"));
        Long noWfTask = gen(31);
        // Re-saving wf_task 31 without the open status makes the workflow step fail. This gives
        // exception type 4 and a second error-parameter row, while the instance keeps status 1.
        row("wf_task", "id", 31L);
        assertFalse(op("rejectTask", noWfTask, 1L, "m").isSuccess());
        assertEquals("4", rows("hrcs_activityexception")[1].getString("exceptiontype"));
        assertEquals(2, rows("hrcs_activityerrparam").length);
        assertEquals("1", ins(noWfTask).getString("taskstatus"));
    }

    @Test
    public void activityAppContextWritesNoRows() {
        Long id = gen(31);
        row("wf_task", "id", 31L);
        // With operation context app id hrcs_activity, three calls fail without writing any
        // exception or error-parameter row: the workflow failure, the non-handler consent and a
        // batch given a null list.
        OperationContext.set(new OperationContext());
        OperationContext.get().setAppId("hrcs_activity");
        assertFalse(op("consentTask", id, "m").isSuccess());
        RequestContext.get().setCurrUserId(3L);
        OperationResult result = op("consentTask", id, "m");
        // The non-handler failure is still reported in the result, keyed by the instance id.
        assertEquals(id, result.getAllErrorInfo().get(0).getPkValue());
        assertFalse(op("batchConsentTask", null, "m").isSuccess());
        assertEquals(0, rows("hrcs_activityexception").length + rows("hrcs_activityerrparam").length);
    }
}
