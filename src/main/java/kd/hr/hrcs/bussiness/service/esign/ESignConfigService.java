package kd.hr.hrcs.bussiness.service.esign;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;

/**
 * E-sign settings of an org: the law entity that signs contracts for it.
 */
public class ESignConfigService {

    /** The id of the org's law entity, or null when the org has none. */
    public Long getLawEntityId(Long org) {
        DynamicObject lawEntity = new HRBaseServiceHelper("hrcs_lawentity").queryOne("id",
            new QFilter("org.id", QCP.equals, org));
        return lawEntity == null ? null : lawEntity.getLong("id");
    }
}
