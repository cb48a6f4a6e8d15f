/*
 * Reads an entity's hrcs_entityctrl rows, sorted by propkey, and turns each row's dimension
 * reference into a small map of id, number and name. One method keeps every row of a single
 * property. The other keys the rows by property and keeps the first row of each.
 */
package kd.hr.hrcs.bussiness.servicehelper.perm.dimension;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;

/**
 * The controlled properties of an entity (hrcs_entityctrl: entitytype, propkey, dimension) and their dimensions
 * (hrcs_dimension: id, number, name).
 */
public final class EntityCtrlServiceHelper {

    private EntityCtrlServiceHelper() {
    }

    /** The dimensions that control the property of the entity. */
    public static List<Map<String, Object>> getCtrlDimensionByEntity(String entityNumber, String propKey) {
        List<Map<String, Object>> result = new ArrayList<>();
        for (DynamicObject ctrl : queryCtrl(new QFilter("entitytype", "=", entityNumber).and("propkey", "=", propKey))) {
            result.add(dimension(ctrl));
        }
        return result;
    }

    /** Each controlled property of the entity with its dimension. */
    public static Map<String, Map<String, Object>> getPropDimensionMappingByEntity(String entityNumber) {
        Map<String, Map<String, Object>> result = new LinkedHashMap<>();
        for (DynamicObject ctrl : queryCtrl(new QFilter("entitytype", "=", entityNumber))) {
            // putIfAbsent keeps the first row per propkey, so a property controlled by two
            // dimensions shows one here, while getCtrlDimensionByEntity returns both.
            // LinkedHashMap keeps the query's propkey order.
            result.putIfAbsent(ctrl.getString("propkey"), dimension(ctrl));
        }
        return result;
    }

    private static DynamicObject[] queryCtrl(QFilter filter) {
        return new HRBaseServiceHelper("hrcs_entityctrl").query("propkey,dimension", filter.toArray(), "propkey");
    }

    private static Map<String, Object> dimension(DynamicObject ctrl) {
        Map<String, Object> dim = new HashMap<>(4);
        // The id is read from the dimension reference column, and number and name through the
        // dimension.* paths.
        dim.put("id", ctrl.getLong("dimension"));
        dim.put("number", ctrl.getString("dimension.number"));
        dim.put("name", ctrl.getString("dimension.name"));
        return dim;
    }
}
