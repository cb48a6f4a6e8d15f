/*
 * Resolves the id of the permission function registered for an app and an entity. It queries
 * hrcs_permfunc once per pair and keeps the id in a process-wide map for later calls.
 */
package kd.hr.hrcs.bussiness.service.perm.check.cache;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDException;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;

/**
 * The permission function (hrcs_permfunc: app, entitytype) of an app and an entity, kept once found.
 */
public final class DimServiceWithCache {

    private static final Map<String, Long> FUNC_CACHE = new ConcurrentHashMap<>();

    private DimServiceWithCache() {
    }

    public static Long getCheckFuncIdWithCache(String appId, String entityNumber) {
        // The key joins app id and entity number with "#". computeIfAbsent records nothing when
        // the lookup throws, so a pair without a function is queried again on the next call rather
        // than cached as missing.
        return FUNC_CACHE.computeIfAbsent(appId + "#" + entityNumber, key -> {
            DynamicObject func = new HRBaseServiceHelper("hrcs_permfunc").queryOne("id",
                new QFilter("app", "=", appId).and("entitytype", "=", entityNumber).toArray());
            if (func == null) {
                throw new KDException(String.format(ResManager.loadKDString(
                    "app:%s entity:%s has no permission function.", "DimServiceWithCache_0", "hrmp-hrcs-mservice"),
                    appId, entityNumber));
            }
            return func.getLong("id");
        });
    }
}
