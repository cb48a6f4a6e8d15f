package kd.hr.hrcs.bussiness.servicehelper.activity;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;

/**
 * Activity schemes (hrcs_activityscheme): number, version and the entries actschemeentry, each with its activity,
 * its taskswitch, its flowparam and its domain parameters (domainparamentry).
 */
public final class ActivitySchemeServiceHelper {

    private static final HRBaseServiceHelper SCHEME = new HRBaseServiceHelper("hrcs_activityscheme");

    private ActivitySchemeServiceHelper() {
    }

    public static DynamicObject getByNumberAndVersion(String selectProperties, String number, String version) {
        return SCHEME.queryOne(selectProperties,
            new QFilter("number", QCP.equals, number).and("version", QCP.equals, version).toArray());
    }

    public static DynamicObject getByID(String selectProperties, Long schemeId) {
        return SCHEME.queryOne(selectProperties, schemeId);
    }

    /** The scheme of that number with the highest version, or null. */
    public static DynamicObject getLatestByNumber(String selectProperties, String number) {
        DynamicObject[] schemes =
            SCHEME.query(selectProperties, new QFilter("number", QCP.equals, number).toArray(), "version desc", 1);
        return schemes.length == 0 ? null : schemes[0];
    }

    /** The domain parameters of the activity in the scheme; empty when either is missing. */
    public static List<DynamicObject> getDomainParamByIdAndActivityId(Long schemeId, Long activityId) {
        DynamicObject entry = entry(getByID("actschemeentry", schemeId), activityId);
        return entry == null ? new ArrayList<>() : entry.getDynamicObjectCollection("domainparamentry");
    }

    /** The scheme entry of the activity, or null. */
    public static DynamicObject getByNumberAndVersionAndActivityId(String selectProperties, String number,
        String version, Long activityId) {
        return entry(getByNumberAndVersion(selectProperties, number, version), activityId);
    }

    static DynamicObject entry(DynamicObject scheme, Long activityId) {
        return scheme == null ? null : scheme.getDynamicObjectCollection("actschemeentry").stream()
            .filter(it -> Objects.equals(it.getLong("activity"), activityId)).findFirst().orElse(null);
    }
}
