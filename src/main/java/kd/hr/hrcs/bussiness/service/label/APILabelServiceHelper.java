/*
 * Serves the label microservice over the stores of label results, scenes, label objects and
 * labels. Each label result belongs to one label object and one business object (labelObjectId,
 * topBizId) and carries a collection of label rows. Reads build their answers by copying named
 * fields into maps, and saves add or replace rows on a result. Paged reads go through page, which
 * sorts by id and skips an offset, and LabelTaskStorageService reuses page and toMap for its own
 * results. Every public method except getLabelResultCount answers through success or error.
 */
package kd.hr.hrcs.bussiness.service.label;

import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hbp.common.model.label.BaseLabelResult;
import kd.hr.hbp.common.model.label.LabelSceneInfo;
import kd.hr.hrcs.bussiness.servicehelper.label.LabelServiceHelper;
import kd.hr.hrcs.bussiness.servicehelper.label.LblHelperConstants;

/**
 * The label jobs behind the microservice, over the label stores. Maps answer with "responseCode"
 * ("200" or "417"), "responseDesc" and the data under a named key.
 */
public final class APILabelServiceHelper {

    private static final Log LOGGER = LogFactory.getLog(APILabelServiceHelper.class);

    /**
     * Resource project under which the localized error texts are looked up.
     */
    private static final String CURRENT_MODULE = "hrmp-hrcs-mservice";

    /**
     * Fields copied from each label row of a result into the answers of queryResults and
     * getLabelResult.
     */
    private static final String[] LABEL_FIELDS = {"labelId", "labelValueId", "labelValueName", "labelBizValue", "from"};

    /**
     * Fields copied from a result's own header into the answer of getLabelResult.
     */
    private static final String[] RESULT_FIELDS = {"id", "labelObjectId", "policyId", "taskNumber", "topBizId", "createTime"};

    /**
     * Result store shared by every method that reads, saves, counts or deletes results.
     */
    private static final HRBaseServiceHelper RESULT_HELPER = LblHelperConstants.lblResultServiceHelper;

    private APILabelServiceHelper() {
    }

    /**
     * The labels that the business object "id" carries among the labels of scene "sceneId", under "labels".
     */
    public static Map<String, Object> queryResults(Map<String, Object> paramMap) {
        LOGGER.info("Enter queryResults, params: {}", paramMap);
        // A null parameter map leaves the scene null, so it gets the same error as an unknown
        // scene id; toInfo also turns a missing scene row into null.
        LabelSceneInfo scene = paramMap == null ? null
            : LabelSceneServiceHelper.toInfo(LblHelperConstants.lblSceneServiceHelper.loadSingle(paramMap.get("sceneId")));
        if (scene == null) {
            return error(ResManager.loadKDString("标签场景不存在", "APILabelServiceHelper_0", CURRENT_MODULE));
        }
        // Selects the results of this business object under the scene's label object.
        QFilter filter = new QFilter("labelObjectId", QCP.equals, scene.getLabelObjectId())
            .and("topBizId", QCP.equals, paramMap.get("id"));
        // Label rows of all matching results are flattened and only those whose label belongs to
        // the scene are kept; with scene labels 5 and 7, rows of labels 5, 6 and 7 give two maps.
        List<Map<String, Object>> labels = Arrays.stream(RESULT_HELPER.query("labels", filter.toArray()))
            .flatMap(result -> result.getDynamicObjectCollection("labels").stream())
            .filter(row -> scene.getLabelIds().contains(row.getLong("labelId")))
            .map(row -> toMap(row, LABEL_FIELDS)).collect(Collectors.toList());
        // An object without matching labels still answers success, with an empty list.
        return success("labels", labels);
    }

    /**
     * Saves the given labels on the result row of each business object under the scene's label
     * object. With isReplace the object's earlier labels are dropped, otherwise they are kept.
     */
    public static Map<String, Object> batchSaveLabels(String sceneNumber, Long creator, List<BaseLabelResult> labelResultList,
        boolean isReplace) {
        LOGGER.info("Enter batchSaveLabels, sceneNumber: {}, isReplace: {}", sceneNumber, isReplace);
        // The scene is looked up by number, not by id as in queryResults.
        LabelSceneInfo scene = LabelSceneServiceHelper.getLabelSceneInfo(sceneNumber);
        if (scene == null) {
            return error(ResManager.loadKDString("标签场景不存在", "APILabelServiceHelper_0", CURRENT_MODULE));
        }
        // Groups the labels by business object, keeping the order in which objects first appear;
        // labels of objects 3, 9, 3 give two groups, 3 with two labels and then 9.
        Map<Long, List<BaseLabelResult>> byBizId = labelResultList.stream()
            .collect(Collectors.groupingBy(BaseLabelResult::getBizId, LinkedHashMap::new, Collectors.toList()));
        List<Object> resultIds = byBizId.entrySet().stream().map(entry -> {
            // Each group is saved on the existing result of that business object under the scene's
            // label object, if there is one.
            DynamicObject result = RESULT_HELPER.queryOne("", new QFilter("labelObjectId", QCP.equals,
                scene.getLabelObjectId()).and("topBizId", QCP.equals, entry.getKey()));
            // With no result yet, a new one is made and bound to the label object and the business
            // object.
            if (result == null) {
                result = RESULT_HELPER.generateEmptyDynamicObject();
                result.set("labelObjectId", scene.getLabelObjectId());
                result.set("topBizId", entry.getKey());
            }
            DynamicObjectCollection rows = result.getDynamicObjectCollection("labels");
            // When not replacing, the new rows are appended after the rows already on the result.
            if (isReplace) {
                rows.clear();
            }
            for (BaseLabelResult label : entry.getValue()) {
                DynamicObject row = rows.addNew();
                row.set("labelId", label.getLabelId());
                row.set("labelValueId", label.getLabelValueId());
                row.set("labelValueName", label.getLabelValueName());
                row.set("labelBizValue", label.getLabelBizValue());
                // Rows saved through this path are marked with "api" as their source.
                row.set("from", "api");
            }
            // Creator and time are set on every save, so an existing result takes on the latest
            // caller and time.
            result.set("creator", creator);
            result.set("createTime", new Date());
            // One save per business object; its primary key is collected.
            return RESULT_HELPER.saveOne(result).getPkValue();
        }).collect(Collectors.toList());
        // One result id per distinct business object, in the grouping order.
        return success("resultIds", resultIds);
    }

    /**
     * Deletes the results whose fields match every entry of the parameters; the count goes under "deleteCount".
     */
    public static Map<String, Object> deleteResults(Map<String, Object> paramMap) {
        LOGGER.info("Enter deleteResults, params: {}", paramMap);
        // A null or empty map is refused before any filter is built, so the delete never runs
        // without a condition.
        if (paramMap == null || paramMap.isEmpty()) {
            return error(ResManager.loadKDString("请求参数不能为空", "APILabelServiceHelper_1", CURRENT_MODULE));
        }
        // The parameters are turned into filters by LabelServiceHelper.toFilters.
        QFilter[] filters = LabelServiceHelper.toFilters(paramMap).toArray(new QFilter[0]);
        // The count is taken before the delete, since the matching rows are gone afterwards.
        int count = RESULT_HELPER.count(filters);
        RESULT_HELPER.deleteByFilter(filters);
        return success("deleteCount", count);
    }

    public static Map<String, Object> queryLabelObjectsByEntityNumber(String mainEntityNumber) {
        LOGGER.info("Enter queryLabelObjectsByEntityNumber, mainEntityNumber: {}", mainEntityNumber);
        // Label objects whose main entity has this number, ordered by id.
        DynamicObject[] objects = LblHelperConstants.lblObjectServiceHelper.query("id,number,name",
            new QFilter("mainentity", QCP.equals, mainEntityNumber).toArray(), "id");
        return success("labelObjects",
            Arrays.stream(objects).map(obj -> toMap(obj, "id", "number", "name")).collect(Collectors.toList()));
    }

    public static Map<String, Object> getLabels(String enable, String status, Map<String, Object> filters, int start, int pageSize) {
        LOGGER.info("Enter getLabels, start: {}, pageSize: {}", start, pageSize);
        // Label filters come from LabelServiceHelper.labelFilters and the page is cut by page.
        return success("labels", page(LblHelperConstants.labelServiceHelper, LabelServiceHelper.labelFilters(enable, status, filters),
            start, pageSize).map(label -> toMap(label, "id", "number", "name", "enable", "status")).collect(Collectors.toList()));
    }

    public static int getLabelResultCount(Long labelObjectId, Long labelId, Map<String, Object> filters) {
        // Uses the same filters as getLabelResult, so the count matches the rows it pages through.
        return RESULT_HELPER.count(resultFilters(labelObjectId, labelId, filters).toArray(new QFilter[0]));
    }

    public static Map<String, Object> getLabelResult(Long labelObjectId, Long labelId, Map<String, Object> filters, int start,
        int pageSize) {
        // Without sort values, paging is by start offset.
        return getLabelResult(labelObjectId, labelId, filters, start, pageSize, null);
    }

    /**
     * A page of the results that carry the label, in id order, under "results". Sort values name the
     * last row already read (its id): the page then starts right after that row.
     */
    public static Map<String, Object> getLabelResult(Long labelObjectId, Long labelId, Map<String, Object> filters, int start,
        int pageSize, Object[] objSortValues) {
        LOGGER.info("Enter getLabelResult, labelObjectId: {}, labelId: {}", labelObjectId, labelId);
        List<QFilter> list = resultFilters(labelObjectId, labelId, filters);
        int from = start;
        // With sort values, only ids above the last read id are fetched and the offset is reset to
        // 0; after id 1050 with page size 20 the next 20 results with larger ids come back and
        // start is ignored.
        if (objSortValues != null && objSortValues.length > 0) {
            list.add(new QFilter("id", QCP.large_than, objSortValues[0]));
            from = 0;
        }
        // Each result map carries all of the result's label rows, not only the row of the asked
        // label.
        return success("results", page(RESULT_HELPER, list, from, pageSize).map(result -> {
            Map<String, Object> map = toMap(result, RESULT_FIELDS);
            map.put("labels", result.getDynamicObjectCollection("labels").stream().map(row -> toMap(row, LABEL_FIELDS))
                .collect(Collectors.toList()));
            return map;
        }).collect(Collectors.toList()));
    }

    /**
     * The caller's filters are extended with the label object and the label id; the caller's list
     * is not touched, since toFilters builds the list that is changed here.
     */
    private static List<QFilter> resultFilters(Long labelObjectId, Long labelId, Map<String, Object> filters) {
        List<QFilter> list = LabelServiceHelper.toFilters(filters);
        list.add(new QFilter("labelObjectId", QCP.equals, labelObjectId));
        list.add(new QFilter("labels.labelId", QCP.equals, labelId));
        return list;
    }

    static Stream<DynamicObject> page(HRBaseServiceHelper helper, List<QFilter> filters, int start, int limit) {
        // Fetches the first start + limit rows in id order and drops the first start; start 40 and
        // limit 20 read 60 rows and yield rows 41 to 60.
        return Arrays.stream(helper.query("", filters.toArray(new QFilter[0]), "id", start + limit)).skip(start);
    }

    static Map<String, Object> toMap(DynamicObject obj, String... fields) {
        // A HashMap, so the fields keep no order in the answer.
        Map<String, Object> map = new HashMap<>(16);
        for (String field : fields) {
            map.put(field, obj.get(field));
        }
        return map;
    }

    private static Map<String, Object> success(String key, Object data) {
        Map<String, Object> result = new HashMap<>(4);
        result.put("responseCode", "200");
        result.put("responseDesc", "success");
        result.put(key, data);
        return result;
    }

    private static Map<String, Object> error(String errMsg) {
        Map<String, Object> result = new HashMap<>(2);
        // An error map has no data key, only the code "417" and the message.
        result.put("responseCode", "417");
        result.put("responseDesc", errMsg);
        return result;
    }
}
