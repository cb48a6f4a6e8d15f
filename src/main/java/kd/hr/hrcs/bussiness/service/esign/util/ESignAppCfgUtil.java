/*
 * Reads e-sign app configs and reduces each to an ESignAppInfo carrying only its provider id. A
 * config is found either by its own id or as the online config of a law entity, and a missing
 * config comes back as null rather than as an exception.
 */
package kd.hr.hrcs.bussiness.service.esign.util;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hrcs.bussiness.service.esign.bo.ESignAppInfo;

/**
 * E-sign app configs (hrcs_esignappcfg): provider (esignsp), law entity (lawentity), online.
 */
public final class ESignAppCfgUtil {

    /**
     * One helper bound to the config entity is shared by both lookups.
     */
    private static final HRBaseServiceHelper HELPER = new HRBaseServiceHelper("hrcs_esignappcfg");

    private ESignAppCfgUtil() {
    }

    /**
     * The config id is its primary key; null comes back when no row has it.
     */
    public static ESignAppInfo getESignAppInfo(Long cfgId) {
        return toInfo(HELPER.queryOne("esignsp", cfgId));
    }

    /** The law entity's online config, or null. */
    public static ESignAppInfo getOnlineAppInfoByCorpId(Long lawEntityId) {
        // Both conditions must hold, so a config of the law entity that is not online is never
        // returned.
        return toInfo(HELPER.queryOne("esignsp", new QFilter("lawentity.id", QCP.equals, lawEntityId)
            .and("online", QCP.equals, Boolean.TRUE)));
    }

    private static ESignAppInfo toInfo(DynamicObject cfg) {
        // The provider reference is read as a long and turned into text, so provider 7 gives the
        // spId "7".
        return cfg == null ? null : new ESignAppInfo(String.valueOf(cfg.getLong("esignsp.id")));
    }
}
