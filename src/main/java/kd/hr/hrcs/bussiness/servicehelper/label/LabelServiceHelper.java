package kd.hr.hrcs.bussiness.servicehelper.label;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;

import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.bos.util.StringUtils;

public class LabelServiceHelper {

    public int getLabelsCount(String enable, String status, Map<String, Object> filters) {
        return LblHelperConstants.labelServiceHelper.count(labelFilters(enable, status, filters).toArray(new QFilter[0]));
    }

    /**
     * Labels of the given enable and status, each applied only when given, narrowed by the filters.
     */
    public static List<QFilter> labelFilters(String enable, String status, Map<String, Object> filters) {
        List<QFilter> list = toFilters(filters);
        if (StringUtils.isNotEmpty(enable)) {
            list.add(new QFilter("enable", QCP.equals, enable));
        }
        if (StringUtils.isNotEmpty(status)) {
            list.add(new QFilter("status", QCP.equals, status));
        }
        return list;
    }

    /**
     * Each entry names a field path and its value; a collection or array value means any of its values.
     */
    public static List<QFilter> toFilters(Map<String, Object> filters) {
        List<QFilter> list = new ArrayList<>();
        if (filters != null) {
            filters.forEach((path, value) -> list.add(new QFilter(path,
                value instanceof Collection || value instanceof Object[] ? QCP.in : QCP.equals, value)));
        }
        return list;
    }
}
