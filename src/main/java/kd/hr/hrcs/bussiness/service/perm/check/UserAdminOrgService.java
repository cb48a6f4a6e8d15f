package kd.hr.hrcs.bussiness.service.perm.check;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;

/**
 * Looks up a role in the platform (perm_role: number, enable) and the HR role pointing at it (hrcs_role: role).
 */
public final class UserAdminOrgService {

    private UserAdminOrgService() {
    }

    /** The enabled platform role of that number, else null. */
    public static DynamicObject getSysRoleDyna(String roleNumber) {
        return new HRBaseServiceHelper("perm_role").queryOne("id,number,enable",
            new QFilter("number", "=", roleNumber).and("enable", "=", "1").toArray());
    }

    /** The HR role pointing at the platform role of that id, else null. */
    public static DynamicObject getHmpRoleDyna(String roleId) {
        return new HRBaseServiceHelper("hrcs_role").queryOne("id,role", new QFilter("role.id", "=", roleId).toArray());
    }
}
