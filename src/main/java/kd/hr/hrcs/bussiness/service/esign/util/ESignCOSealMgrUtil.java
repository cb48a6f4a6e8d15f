package kd.hr.hrcs.bussiness.service.esign.util;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;

/**
 * Company seals (hrcs_cosealmgr) kept at a provider: esignsp, lawentity, sealtype and the
 * provider's sealid.
 */
public final class ESignCOSealMgrUtil {

    private ESignCOSealMgrUtil() {
    }

    /** The law entity's seal of this type at this provider, or null. */
    public static DynamicObject querySealBySealType(long spId, Long lawEntityId, long sealTypeId) {
        return new HRBaseServiceHelper("hrcs_cosealmgr").queryOne("sealid", new QFilter("esignsp.id", QCP.equals, spId)
            .and("lawentity.id", QCP.equals, lawEntityId).and("sealtype.id", QCP.equals, sealTypeId));
    }
}
