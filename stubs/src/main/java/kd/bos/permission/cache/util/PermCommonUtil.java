// Stand-in for the host platform's PermCommonUtil: an app number becomes that app's id, read from the store; an id passes through.
package kd.bos.permission.cache.util;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;

public final class PermCommonUtil {

    /** The store's entity of the platform's applications: id and number. */
    public static final String APP_ENTITY = "bos_devportal_bizapp";

    private PermCommonUtil() {
    }

    public static String getAppIdFromSuspectedAppNum(String appIdOrNumber) {
        DynamicObject app = new HRBaseServiceHelper(APP_ENTITY).queryOne("id",
            new QFilter[] {new QFilter("number", "=", appIdOrNumber)});
        return app == null ? appIdOrNumber : app.getString("id");
    }
}
