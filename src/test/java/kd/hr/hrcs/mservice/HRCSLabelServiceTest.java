/*
 * Checks the label service by name against a seed of one app, two label objects, three labels (L3
 * disabled) and scene S1. The scene offers only L1 on object O1 and has two policies: P1 with one
 * strategy org and P2 without. Results are saved straight into hrcs_lblresult with a task number,
 * a top business id and label entries. They are then read back through the service's paging,
 * filtering and scene rules. Validation failures are expected in the returned map as responseCode
 * 417 with a message fragment, not as exceptions.
 */
package kd.hr.hrcs.mservice;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.Before;
import org.junit.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.MulBasedataDynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hbp.business.servicehelper.HRMServiceHelper;
import kd.hr.hbp.common.model.label.BaseLabelResult;
import kd.hr.hbp.common.model.label.LabelSceneInfo;

@SuppressWarnings("unchecked")
public class HRCSLabelServiceTest {

    /**
     * Reads and counts label results directly, without going through the service.
     */
    private static final HRBaseServiceHelper RESULTS = new HRBaseServiceHelper("hrcs_lblresult");

    private DynamicObject obj, l1, l2, scene, policy;

    @Before
    public void seed() {
        HRBaseServiceHelper.clearAll();
        DynamicObject app = save("bos_devportal_bizapp", "number", "hrcs");
        obj = save("hrcs_lblobject", "number", "O1", "mainentity", "hrpi_person");
        save("hrcs_lblobject", "number", "O2", "mainentity", "other");
        l1 = save("hrcs_label", "number", "L1", "enable", "1", "status", "C");
        l2 = save("hrcs_label", "number", "L2", "enable", "1", "status", "C");
        save("hrcs_label", "number", "L3", "enable", "0", "status", "C");
        // The scene offers only L1, which later filters L2 out of scene lookups even where a
        // result carries it.
        scene = save("hrcs_lblscene", "number", "S1", "bizappid", app, "labelobject", obj, "labels", refs(l1));
        // P1's single strategy org comes back as its one publishOrgs entry.
        policy = save("hrcs_lblpolicy", "number", "P1", "lblstrategyorg", refs(save("bos_org")), "labelscene", refs(scene));
        save("hrcs_lblpolicy", "number", "P2", "labelscene", refs(scene));
    }

    @Test
    public void policiesByIdSceneAndApp() {
        Object pid = policy.getPkValue();
        assertEquals("P1", policies(map("getLabelPolicyConfig", pid)).get(0).get("policyNumber"));
        assertEquals(2, policies(map("getLabelSceneConfig", scene.getPkValue())).size());
        // policyIds narrows the scene's two policies to P1. An unknown bizApp gives an empty list
        // rather than an error.
        List<Map<String, Object>> list = policies(map("listPoliciesByScene",
            params("bizApp", "hrcs", "sceneNumber", "S1", "policyIds", Collections.singletonList(pid))));
        assertEquals(1, list.size());
        assertEquals(1, ((List<?>) list.get(0).get("publishOrgs")).size());
        assertEquals(0, policies(map("listPoliciesByScene", params("bizApp", "x", "sceneNumber", "S1"))).size());
    }

    @Test
    public void batchGetLabelPagesTaskResults() {
        result("T1", 1L, l1);
        DynamicObject second = result("T1", 2L, l1, l2);
        result("T1", 3L, l1);
        result("T2", 4L, l1);
        // Of the three T1 results, start 1 and limit 1 skip the first and return the one for
        // business id 2, and T2's result is never included. policyId is passed as a string.
        List<Map<String, Object>> list = (List<Map<String, Object>>) map("batchGetLabel",
            params("policyId", policy.getPkValue().toString(), "taskNumber", "T1", "start", 1, "limit", 1)).get("resultList");
        assertEquals(1, list.size());
        assertEquals(second.getPkValue(), list.get(0).get("id"));
        // Label entries keep their saved order, so index 1 is l2.
        assertEquals(l2.getPkValue(), ((List<Map<String, Object>>) list.get(0).get("labels")).get(1).get("labelId"));
    }

    @Test
    public void batchSaveLabelsKeepsOrReplaces() {
        save(false, 7L, l1);
        save(false, 7L, l2);
        assertEquals(2, labelsOf(7L).size());
        save(true, 7L, l2);
        assertEquals(1, labelsOf(7L).size());
        assertEquals(l2.getPkValue(), labelsOf(7L).get(0).get("labelId"));
        // An unknown scene number is answered with 417 instead of a save.
        assertEquals("417", map("batchSaveLabels", "none", 1L, Collections.emptyList(), true).get("responseCode"));
    }

    @Test
    public void labelsOfOneBizObjectInScene() {
        result("T1", 5L, l1, l2);
        // The business id is passed as the string 5. Of the result's L1 and L2 only L1 comes back,
        // because the scene offers only L1, and queryResults returns the same list.
        Map<String, Object> params = params("sceneId", scene.getPkValue(), "id", "5");
        List<Map<String, Object>> labels = (List<Map<String, Object>>) map("getLabelBySceneIdAndBizObjId", params).get("labels");
        assertEquals(1, labels.size());
        assertEquals(l1.getPkValue(), labels.get(0).get("labelId"));
        assertEquals(labels, map("queryResults", params).get("labels"));
    }

    @Test
    public void deleteResultsByParams() {
        result("T1", 1L, l1);
        result("T2", 2L, l1);
        // Deletion by task number T1 removes one result and leaves T2's.
        assertEquals(1, map("deleteResults", params("taskNumber", "T1")).get("deleteCount"));
        assertEquals(1, RESULTS.count(null));
    }

    @Test
    public void sceneInfoByNumber() {
        LabelSceneInfo info = (LabelSceneInfo) call("getLabelSceneInfo", "S1");
        assertEquals(scene.getPkValue(), info.getSceneId());
        assertEquals(obj.getPkValue(), info.getLabelObjectId());
        assertEquals(Collections.singletonList(l1.getPkValue()), info.getLabelIds());
    }

    @Test
    public void labelObjectsOfMainEntity() {
        List<Map<String, Object>> list = (List<Map<String, Object>>) map("queryLabelObjectsByEntityNumber", "hrpi_person")
            .get("labelObjects");
        assertEquals(1, list.size());
        assertEquals("O1", list.get(0).get("number"));
    }

    @Test
    public void labelsCountAndPage() {
        // Enable 1 and status C match L1 and L2. The number filter L2, L3 then leaves only L2,
        // since L3 is disabled.
        assertEquals(2, call("getLabelsCount", "1", "C", null));
        assertEquals(1, call("getLabelsCount", "1", "C", params("number", Arrays.asList("L2", "L3"))));
        // Start 1 with page size 5 skips L1 and returns L2 alone.
        List<Map<String, Object>> page = (List<Map<String, Object>>) map("getLabels", "1", "C", null, 1, 5).get("labels");
        assertEquals(1, page.size());
        assertEquals("L2", page.get(0).get("number"));
    }

    @Test
    public void labelResultsCountAndPages() {
        Object first = result("T1", 1L, l1).getPkValue();
        result("T1", 2L, l2);
        result("T1", 3L, l1, l2);
        Object oid = obj.getPkValue(), lid = l1.getPkValue();
        // L1 is on business ids 1 and 3, so the count is 2. Start 1 returns business id 3, and so
        // does start 0 when positioned after the first result's sort value.
        assertEquals(2, call("getLabelResultCount", oid, lid, null));
        assertEquals(3L, results(map("getLabelResult", oid, lid, null, 1, 5)).get(0).get("topBizId"));
        assertEquals(3L, results(map("getLabelResult", oid, lid, null, 0, 5, new Object[] {first})).get(0).get("topBizId"));
    }

    @Test
    public void resultInfoAndDataAsWritten() {
        // Asserts the values the service returns here: a total of 500 and, with limit 3, three
        // rows.
        assertEquals(500L, map("getLabelResultInfo", 1L, null, null).get("total"));
        assertEquals(3, ((List<?>) call("getData", 1L, "T", 2, 3)).size());
    }

    @Test
    public void validationFailures() {
        // Each call must answer 417 with a message containing the fragment: null or empty params
        // give 不能为空 and a missing scene number gives 必输项.
        err("不能为空", map("listPoliciesByScene", (Object) null));
        err("必输项", map("listPoliciesByScene", params("bizApp", "hrcs")));
        err("应用标识类型", map("listPoliciesByScene", params("bizApp", 1, "sceneNumber", "S1")));
        err("场景编码类型", map("listPoliciesByScene", params("bizApp", "hrcs", "sceneNumber", 1)));
        err("空串", map("listPoliciesByScene", params("bizApp", "", "sceneNumber", "S1")));
        // A scene number of 51 characters is one past the 50 allowed, so the message names 50.
        err("50", map("listPoliciesByScene", params("bizApp", "hrcs", "sceneNumber", new String(new char[51]))));
        // policyIds must be a list, and a list of Integer rather than Long is refused as well.
        err("列表", map("listPoliciesByScene", params("bizApp", "hrcs", "sceneNumber", "S1", "policyIds", 1L)));
        err("长整", map("listPoliciesByScene", params("bizApp", "hrcs", "sceneNumber", "S1", "policyIds", Arrays.asList(1))));
        err("不能为空", map("batchGetLabel", new HashMap<>()));
        // A missing limit counts as a missing required field.
        err("必填项", map("batchGetLabel", params("policyId", 1L, "taskNumber", "T1", "start", 0)));
        err("不能为空", map("getLabelBySceneIdAndBizObjId", (Object) null));
        err("均为必填项", map("getLabelBySceneIdAndBizObjId", params("sceneId", 1L)));
    }

    private static void err(String part, Map<String, Object> result) {
        assertEquals("417", result.get("responseCode"));
        assertTrue(result.get("responseDesc").toString().contains(part));
    }

    /**
     * Every result belongs to label object O1 and policy P1, with one label entry per label in
     * argument order.
     */
    private DynamicObject result(String task, Long bizId, DynamicObject... labels) {
        DynamicObjectCollection rows = new DynamicObjectCollection();
        for (DynamicObject label : labels) {
            rows.addNew().set("labelId", label.getPkValue());
        }
        return save("hrcs_lblresult", "labelObjectId", obj.getPkValue(), "policyId", policy.getPkValue(),
            "taskNumber", task, "topBizId", bizId, "labels", rows);
    }

    private void save(boolean replace, Long bizId, DynamicObject label) {
        // Saves through scene S1 as creator 1; every save made here must return 200.
        BaseLabelResult one = new BaseLabelResult(bizId, (Long) label.getPkValue(), 9L, "v", "b");
        assertEquals("200", map("batchSaveLabels", "S1", 1L, Collections.singletonList(one), replace).get("responseCode"));
    }

    private static DynamicObjectCollection labelsOf(Long bizId) {
        // queryOne assumes one result row per business id, which holds for id 7 because each save
        // targets the same business object.
        return RESULTS.queryOne("", new QFilter("topBizId", "=", bizId)).getDynamicObjectCollection("labels");
    }

    private static List<Map<String, Object>> policies(Map<String, Object> result) {
        return (List<Map<String, Object>>) result.get("policies");
    }

    private static List<Map<String, Object>> results(Map<String, Object> result) {
        return (List<Map<String, Object>>) result.get("results");
    }

    private static Map<String, Object> params(Object... kv) {
        Map<String, Object> map = new HashMap<>();
        // Even-indexed arguments are keys; a key repeated later overwrites the earlier value.
        for (int i = 0; i < kv.length; i += 2) {
            map.put((String) kv[i], kv[i + 1]);
        }
        return map;
    }

    private static MulBasedataDynamicObjectCollection refs(DynamicObject obj) {
        MulBasedataDynamicObjectCollection refs = new MulBasedataDynamicObjectCollection();
        refs.addRef(obj);
        return refs;
    }

    private static DynamicObject save(String entity, Object... kv) {
        DynamicObject obj = new DynamicObject(entity);
        params(kv).forEach(obj::set);
        return new HRBaseServiceHelper(entity).saveOne(obj);
    }

    private static Object call(String method, Object... args) {
        return HRMServiceHelper.invokeBizService("hr", "hrcs", "IHRCSLabelService", method, args);
    }

    private static Map<String, Object> map(String method, Object... args) {
        return (Map<String, Object>) call(method, args);
    }
}
