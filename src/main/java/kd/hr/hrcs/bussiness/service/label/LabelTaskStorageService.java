package kd.hr.hrcs.bussiness.service.label;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.hr.hrcs.bussiness.servicehelper.label.LblHelperConstants;

/**
 * The stored results of one task run of a label policy.
 */
public class LabelTaskStorageService {

    private static final String LABELS = "labels.";

    private final Long policyId;

    private final String taskNumber;

    public LabelTaskStorageService(Long policyId, String taskNumber) {
        this.policyId = policyId;
        this.taskNumber = taskNumber;
    }

    /**
     * One page of the run's results in id order. Each "labels.x" field puts value x of every label row
     * of the result into the list under "labels".
     */
    public List<Map<String, Object>> getResultList(String[] fields, List<QFilter> filters, int start, int limit) {
        List<QFilter> all = new ArrayList<>(filters);
        all.add(new QFilter("policyId", QCP.equals, policyId));
        all.add(new QFilter("taskNumber", QCP.equals, taskNumber));
        String[] own = Arrays.stream(fields).filter(f -> !f.startsWith(LABELS)).toArray(String[]::new);
        String[] sub = Arrays.stream(fields).filter(f -> f.startsWith(LABELS)).map(f -> f.substring(LABELS.length()))
            .toArray(String[]::new);
        return APILabelServiceHelper.page(LblHelperConstants.lblResultServiceHelper, all, start, limit).map(result -> {
            Map<String, Object> map = APILabelServiceHelper.toMap(result, own);
            map.put("labels", result.getDynamicObjectCollection("labels").stream()
                .map(row -> APILabelServiceHelper.toMap(row, sub)).collect(Collectors.toList()));
            return map;
        }).collect(Collectors.toList());
    }
}
