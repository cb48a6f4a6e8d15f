/*
 * Serves label requests: it checks request maps, looks up label policies and scenes through the
 * platform ORM helpers, and passes most label result, save, delete and count calls on to the label
 * business helpers. Each validator returns an empty map when the input is acceptable and a map
 * with responseCode 417 and a localized responseDesc when it is not, so every public caller checks
 * isEmpty before going on. Policy lookups by id, by scene id and by scene number with app all end
 * in getSuccessPolicies, which turns policy rows into maps under responseCode 200. The class has
 * no instance fields, so calls share no state.
 */
package kd.hr.hrcs.mservice;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.MulBasedataDynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.util.StringUtils;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hbp.common.model.label.BaseLabelResult;
import kd.hr.hbp.common.model.label.LabelSceneInfo;
import kd.hr.hrcs.bussiness.service.label.APILabelServiceHelper;
import kd.hr.hrcs.bussiness.service.label.LabelSceneServiceHelper;
import kd.hr.hrcs.bussiness.service.label.LabelTaskStorageService;
import kd.hr.hrcs.bussiness.servicehelper.label.LabelServiceHelper;
import kd.hr.hrcs.bussiness.servicehelper.label.LblHelperConstants;
import kd.hr.hrcs.mservice.api.IHRCSLabelService;

public class HRCSLabelService implements IHRCSLabelService {

    /**
     * Module name passed to ResManager.loadKDString so that each localized error message is
     * resolved from this module's resources.
     */
    private static final String CURRENT_MODULE = "hrmp-hrcs-mservice";

    private static final int QUERY_PAGE_SIZE = 1000;

    /**
     * Columns that batchGetLabel asks the task storage query for; the entries prefixed with
     * labels. read fields of the labels attached to each stored result.
     */
    private static String[] BATCH_GET_LABEL_SELECT_FIELDS=new String[]{"labelObjectId",
            "policyId", "taskNumber",    "labels.labelId", "createTime", "id", "topBizId",
            "labels.labelValueId",  "labels.labelValueName",    "labels.labelBizValue", "labels.from"};

    @Override
    public Map<String, Object> getLabelResultInfo(Long policyId, Long sceneId, String policyTaskNo) {
        Map<String, Object> resultMap = new HashMap<>();
        resultMap.put("policyId",policyId);
        resultMap.put("sceneId", sceneId == null ? 1L : sceneId);
        resultMap.put("total", 500L);
        resultMap.put("policyTaskNo", policyTaskNo == null ? "202212011111001" : policyTaskNo);
        return resultMap;
    }

    @Override
    public List<Map<String, Object>> getData(Long policyId, String policyTaskNo, int start, int limit) {
        List<Map<String, Object>> resultList = new ArrayList<>(10);
         for (int idx = start; idx < limit + start; idx++) {
            Map<String, Object> resultMap = new HashMap<>();
            resultMap.put("id", idx);
            resultMap.put("policyId", policyId);
            resultMap.put("sceneId",  1L);
            resultMap.put("policyTaskNo", 1L);
            resultMap.put("labelObjectId", 1L);
            resultMap.put("labelDimensionId", 1L);
            resultMap.put("labelId", 1L);
            resultMap.put("labelValueId", 1L);
            resultMap.put("lavelValueString", "Label Value " + idx);
            resultMap.put("labelObjId", idx);
            resultList.add(resultMap);
        }
        return resultList;
    }

    @Override
    public Map<String, Object> getLabelPolicyConfig(Long policyId) {
        if (null == policyId) {
            Map<String, Object> result = new HashMap<>(2);
            String errMsg = ResManager.loadKDString("请求参数不能为空", "HRCSLabelService_0", CURRENT_MODULE, new Object[] {});
            fillErrorResult(result, errMsg);
            return result;
        }
        QFilter[] filters = {new QFilter("id", QCP.equals, policyId)};
        return getSuccessPolicies(filters);
    }

    @Override
    public Map<String, Object> getLabelSceneConfig(Long sceneId) {
        if (null == sceneId) {
            Map<String, Object> result = new HashMap<>(16);
            String errMsg = ResManager.loadKDString("请求参数不能为空", "HRCSLabelService_0", CURRENT_MODULE, new Object[] {});
            fillErrorResult(result, errMsg);
            return result;
        }
        QFilter[] filters = {new QFilter("labelscene.fbasedataid.id", QCP.equals, sceneId)};
        return getSuccessPolicies(filters);
    }

    @Override
    public Map<String, Object> listPoliciesByScene(Map<String, Object> params) {
        Map<String, Object> result = validateListPoliciesBySceneParam(params);
        if(!result.isEmpty()) {
            return result;
        }

        // These two entries reach the caller only on the early returns below; the last path
        // returns the separate map built by getSuccessPolicies, which sets the same codes itself.
        result.put("responseCode", "200");
        result.put("responseDesc", "success");

        String sceneNumber = (String)params.get("sceneNumber");
        String bizApp = (String)params.get("bizApp");

        QFilter sceneFilter = new QFilter("number", QCP.equals, sceneNumber);
        // Only bizappid is loaded, because the app number is the only scene data compared below.
        DynamicObject[] sceneDys = LblHelperConstants.lblSceneServiceHelper.query("bizappid", new QFilter[] {sceneFilter});
        if(sceneDys == null || sceneDys.length == 0) {
            result.put("policies", new ArrayList<>());
            return result;
        }
        // If several scenes share the number, only the first returned row is used.
        DynamicObject sceneDy = sceneDys[0];
        String appNumber = sceneDy.getString("bizappid.number");

        // Example: bizApp A with a scene whose app number is B gives code 200 and an empty list. A
        // scene whose app has no number yields null here, which never equals bizApp, so it is
        // handled the same way.
        if(!bizApp.equals(appNumber)) {
            result.put("policies", new ArrayList<>());
            return result;
        }
        QFilter[] filters = new QFilter[1];
        QFilter policySceneFilter = new QFilter("labelscene.fbasedataid.id", QCP.equals, sceneDy.getPkValue());
        // Unchecked cast: validation only confirmed that the first element is a Long, so the list
        // is passed to the in filter as given.
        List<Long> policyIds = (List<Long>)params.get("policyIds");
        // A missing or empty policyIds list leaves the filter on the scene alone, returning all
        // policies of the scene.
        if(!CollectionUtils.isEmpty(policyIds)) {
            policySceneFilter.and(new QFilter("id", QCP.in, policyIds));
        }
        filters[0] = policySceneFilter;
        return getSuccessPolicies(filters);

    }

    /**
     * Queries policies with the given filters and maps each row to policyId, policyNumber,
     * startTime, endTime, publishType and publishOrgs. The response is always code 200; no
     * matching rows yields an empty policies list, not an error.
     */
    private Map<String, Object> getSuccessPolicies(QFilter[] filters) {
        Map<String, Object> result = new HashMap<>(4);
        result.put("responseCode", "200");
        result.put("responseDesc", "success");
        HRBaseServiceHelper policyServiceHelper = LblHelperConstants.lblPolicyServiceHelper;
        DynamicObject[] policyDys = policyServiceHelper.query("id,number,startdate,enddate,publishtype,lblstrategyorg", filters);
        if(policyDys == null || policyDys.length == 0) {
            result.put("policies", new ArrayList<>());
            return result;
        }
        int size = policyDys.length;
        List<Map<String, Object>> policies = new ArrayList<>(size);
        for(int i = 0; i < size; i++) {
            DynamicObject dy = policyDys[i];
            Map<String, Object> map = new HashMap<>(8);
            map.put("policyId", dy.getLong("id"));
            map.put("policyNumber", dy.getString("number"));
            map.put("startTime", dy.getDate("startdate"));
            map.put("endTime", dy.getDate("enddate"));
            String publishType = dy.getString("publishtype");
            map.put("publishType", publishType);
            // lblstrategyorg is a multi-basedata field: each entry wraps the referenced org under
            // fbasedataid, so the org id is read one level down. Example: orgs with ids 10 and 20
            // give publishOrgs [10, 20].
            MulBasedataDynamicObjectCollection publishOrgs = (MulBasedataDynamicObjectCollection)dy.get("lblstrategyorg");
            if(publishOrgs != null && publishOrgs.size() > 0) {

                List<Long> orgIds = publishOrgs.stream().map(item -> item.getDynamicObject("fbasedataid").getLong("id")).collect(Collectors.toList());
                map.put("publishOrgs", orgIds);
            } else {
                // An empty list instead of leaving the key out, so every policy map has a
                // publishOrgs list.
                map.put("publishOrgs", new ArrayList<>());
            }
            policies.add(map);
        }
        result.put("policies", policies);
        return result;
    }

    /**
     * Checks run in a fixed order and stop at the first failure: presence of params, presence of
     * bizApp and sceneNumber, that both are strings, that neither is empty, length, then the
     * policyIds shape. An empty returned map means valid.
     */
    private Map<String, Object> validateListPoliciesBySceneParam(Map<String, Object> params) {
        Map<String, Object> result = new HashMap<>(2);
        if (params == null || params.size() == 0) {
            String errMsg = ResManager.loadKDString("请求参数不能为空", "HRCSLabelService_0", CURRENT_MODULE, new Object[] {});
            fillErrorResult(result, errMsg);
            return result;
        }
        Object bizApp = params.get("bizApp");
        Object sceneNumber = params.get("sceneNumber");
        Object policyIds = params.get("policyIds");
        if (bizApp == null || sceneNumber == null) {
            String errMsg = ResManager.loadKDString("应用标识及场景编码，为必输项", "HRCSLabelService_1", CURRENT_MODULE, new Object[] {});
            fillErrorResult(result, errMsg);
            return result;
        }
        if (!(bizApp instanceof String)) {
            String errMsg = ResManager.loadKDString("应用标识类型错误，应为字符串类型。", "HRCSLabelService_2", CURRENT_MODULE, new Object[] {});
            fillErrorResult(result, errMsg);
            return result;
        }
        String bizAppStr = (String)bizApp;
        if (!(sceneNumber instanceof String)) {
            String errMsg = ResManager.loadKDString("场景编码类型错误，应为字符串类型。", "HRCSLabelService_3", CURRENT_MODULE, new Object[] {});
            fillErrorResult(result, errMsg);
            return result;
        }
        String sceneNumberStr = (String)sceneNumber;

        if (StringUtils.isEmpty(bizAppStr) || StringUtils.isEmpty(sceneNumberStr)) {
            String errMsg = ResManager.loadKDString("应用标识及场景编码，不允许为空串", "HRCSLabelService_4", CURRENT_MODULE, new Object[] {});
            fillErrorResult(result, errMsg);
            return result;
        }
        // Either code longer than 50 characters is rejected, e.g. a 51-character scene number
        // gives a 417 with the length message.
        if (bizAppStr.length() > 50 || sceneNumberStr.length() > 50) {
            String errMsg = ResManager.loadKDString("编码长度最长为50位", "HRCSLabelService_5", CURRENT_MODULE, new Object[] {});
            fillErrorResult(result, errMsg);
            return result;
        }
        // policyIds is optional; when present it must be a List, and an empty list passes.
        if(policyIds != null) {
            if(!(policyIds instanceof List)) {
                String errMsg = ResManager.loadKDString("策略ID集合应为列表类型，请检查。", "HRCSLabelService_6", CURRENT_MODULE, new Object[] {});
                fillErrorResult(result, errMsg);
                return result;
            }
            // Only the first element is checked for type Long; later elements are not inspected
            // here.
            List<Object> policyIdList = (List)policyIds;
            if(!CollectionUtils.isEmpty(policyIdList)) {
                Object policyId = policyIdList.get(0);
                if(!(policyId instanceof Long)) {
                    String errMsg = ResManager.loadKDString("单个策略ID应为长整类型，请检查。", "HRCSLabelService_7", CURRENT_MODULE, new Object[] {});
                    fillErrorResult(result, errMsg);
                    return result;
                }
            }
        }
        return result;
    }

    // 错误情况进行赋值
    private void fillErrorResult(Map<String, Object> result, String errMsg) {
        // Every validator relies on this call leaving the map non-empty, which is how callers tell
        // a failure from a pass.
        result.put("responseCode", "417");
        result.put("responseDesc", errMsg);
    }

    @Override
    public Map<String, Object> batchGetLabel(Map<String, Object> paramMap) {
        Map<String, Object> result = validateBatchGetLabelParam(paramMap);
        if(!result.isEmpty()) {
            return result;
        }
        // Values are parsed from their toString form, so both numbers and numeric strings are
        // accepted, e.g. "1001" and 1001L both give 1001. A non-numeric value throws
        // NumberFormatException out of this method, since validation checks presence only.
        Long policyId = Long.parseLong(paramMap.get("policyId").toString());
        String taskNumber = paramMap.get("taskNumber").toString();
        int start = Integer.parseInt(paramMap.get("start").toString()) ;
        int limit = Integer.parseInt(paramMap.get("limit").toString());
        LabelTaskStorageService taskStorageService = new LabelTaskStorageService(policyId, taskNumber);
        // No extra filters are added, so the storage service sees only the policy and task number
        // it was built with, plus the paging.
        List<QFilter> qFilters = new ArrayList<>();
        // start is the offset and limit the page size handed straight to the storage query; they
        // are not range-checked here.
        List<Map<String, Object>> resultList = taskStorageService.getResultList(BATCH_GET_LABEL_SELECT_FIELDS, qFilters, start, limit);
        result.put("responseCode", "200");
        result.put("responseDesc", "success");
        result.put("resultList", resultList);
        return result;
    }

    @Override
    public Map<String, Object> getLabelBySceneIdAndBizObjId(Map<String, Object> paramMap) {
        Map<String, Object> result = validateGetLabelBySceneIdAndBizObjId(paramMap);
        if(!result.isEmpty()) {
            return result;
        }
        return this.queryResults(paramMap);
    }

    @Override
    public Map<String, Object> queryResults(Map<String, Object> paramMap) {
        return APILabelServiceHelper.queryResults(paramMap);
    }

    private Map<String, Object> validateBatchGetLabelParam(Map<String, Object> params) {
        Map<String, Object> result = new HashMap<>(2);
        if (params == null || params.size() == 0) {
            String errMsg = ResManager.loadKDString("请求参数不能为空", "HRCSLabelService_0", CURRENT_MODULE, new Object[] {});
            fillErrorResult(result, errMsg);
            return result;
        }
        Object policyId = params.get("policyId");
        Object taskNumber = params.get("taskNumber");
        Object start = params.get("start");
        Object limit = params.get("limit");
        if(policyId == null || taskNumber == null || start == null || limit == null){
            String errMsg = ResManager.loadKDString("policyId,taskNumber,start,limit为必填项", "HRCSLabelService_11", CURRENT_MODULE, new Object[] {});
            fillErrorResult(result, errMsg);
            return result;
        }
        return result;
    }

    private Map<String, Object> validateGetLabelBySceneIdAndBizObjId(Map<String, Object> params) {
        Map<String, Object> result = new HashMap<>(2);
        if (params == null || params.size() == 0) {
            String errMsg = ResManager.loadKDString("请求参数不能为空", "HRCSLabelService_0", CURRENT_MODULE, new Object[] {});
            fillErrorResult(result, errMsg);
            return result;
        }
        Object sceneId = params.get("sceneId");
        Object bizObjId = params.get("id");
        if(sceneId == null || bizObjId == null){
            String errMsg = ResManager.loadKDString("场景id和主业务对象id均为必填项", "HRCSLabelService_12", CURRENT_MODULE, new Object[] {});
            fillErrorResult(result, errMsg);
            return result;
        }
        return result;
    }

    @Override
    public LabelSceneInfo getLabelSceneInfo(String sceneNumber) {
        return LabelSceneServiceHelper.getLabelSceneInfo(sceneNumber);
    }

    @Override
    public Map<String, Object> batchSaveLabels(String sceneNumber, Long creator, List<BaseLabelResult> labelResultList, boolean isReplace) {
        return APILabelServiceHelper.batchSaveLabels(sceneNumber, creator, labelResultList, isReplace);
    }

    @Override
    public Map<String, Object> deleteResults(Map<String, Object> paramMap) {
        return APILabelServiceHelper.deleteResults(paramMap);
    }

    @Override
    public Map<String, Object> queryLabelObjectsByEntityNumber(String mainEntityNumber) {
        return APILabelServiceHelper.queryLabelObjectsByEntityNumber(mainEntityNumber);
    }

    @Override
    public int getLabelsCount(String enable, String status, Map<String, Object> filters) {
        // A new LabelServiceHelper instance is created for each call, while the other label calls
        // here go through static helper methods.
        LabelServiceHelper labelServiceHelper = new LabelServiceHelper();
        return labelServiceHelper.getLabelsCount(enable, status, filters);
    }

    @Override
    public Map<String, Object> getLabels(String enable, String status, Map<String, Object> filters, int start, int pageSize) {
        return APILabelServiceHelper.getLabels(enable, status, filters, start, pageSize);
    }

    @Override
    public int getLabelResultCount(Long labelObjectId, Long labelId, Map<String, Object> filters) {
        return APILabelServiceHelper.getLabelResultCount(labelObjectId, labelId, filters);
    }

    @Override
    public Map<String, Object> getLabelResult(Long labelObjectId, Long labelId, Map<String, Object> filters, int start, int pageSize) {
        return APILabelServiceHelper.getLabelResult(labelObjectId, labelId, filters, start, pageSize);
    }

    @Override
    public Map<String, Object> getLabelResult(Long labelObjectId, Long labelId, Map<String, Object> filters, int start, int pageSize, Object[] objSortValues) {
        return APILabelServiceHelper.getLabelResult(labelObjectId, labelId, filters, start, pageSize, objSortValues);
    }
}
