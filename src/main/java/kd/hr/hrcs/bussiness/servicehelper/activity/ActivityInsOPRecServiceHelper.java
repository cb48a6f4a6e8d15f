/*
 * Writes and reads the operation records of activity instances through one shared store for
 * hrcs_activityinsoprec. ActivityInsServiceHelper calls saveOPRec after each change it saves. Each
 * record stores the instance, the operation name, the operator, the opinion and the time. The
 * query methods read records back by instance or by any filter.
 */
package kd.hr.hrcs.bussiness.servicehelper.activity;

import java.util.Date;
import java.util.List;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;

/**
 * Operation records (hrcs_activityinsoprec): one for each operation on an activity instance.
 */
public final class ActivityInsOPRecServiceHelper {

    private static final HRBaseServiceHelper OP_REC = new HRBaseServiceHelper("hrcs_activityinsoprec");
    private static final String FIELDS = "id,activityins,operation,operator,opinion,createtime";

    private ActivityInsOPRecServiceHelper() {
    }

    static void saveOPRec(DynamicObject activityIns, String operation, Long operatorId, String opinion) {
        DynamicObject opRec = OP_REC.generateEmptyDynamicObject();
        opRec.set("activityins", activityIns);
        opRec.set("operation", operation);
        // The operator is set as the bos_user object loaded by its id, not as the raw id.
        opRec.set("operator", new HRBaseServiceHelper("bos_user").loadSingle(operatorId));
        opRec.set("opinion", opinion);
        opRec.set("createtime", new Date());
        OP_REC.saveOne(opRec);
    }

    public static DynamicObjectCollection getActivityInsOPRecByInsId(Long actInsId) {
        // Sorted by createtime and then by id, so records written in the same instant keep a
        // stable order.
        return getActivityInsOPRecColl(FIELDS, new QFilter("activityins.id", QCP.equals, actInsId), "createtime,id",
            -1);
    }

    public static DynamicObjectCollection getActivityInsOPRecColl(String selectProperties, QFilter filters,
        String orderBy, int top) {
        return OP_REC.queryOriginalCollection(selectProperties, new QFilter[] {filters}, orderBy, top);
    }

    public static DynamicObject[] getActivityInsOPRecArr(String selectProperties, QFilter filters, String orderBy,
        int top) {
        return OP_REC.query(selectProperties, new QFilter[] {filters}, orderBy, top);
    }

    public static List<Long> getActivityInsOPRecIdsByInsId(Long actInsId) {
        // Keeps the same createtime-then-id order as the record query, returning only the ids.
        return getActivityInsOPRecByInsId(actInsId).stream().map(it -> it.getLong("id")).collect(Collectors.toList());
    }
}
