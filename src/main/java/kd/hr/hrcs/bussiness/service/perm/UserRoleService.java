package kd.hr.hrcs.bussiness.service.perm;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hbp.common.api.EnumResponseCode;
import kd.hr.hbp.common.api.HrApiResponse;
import kd.hr.hbp.common.model.perm.UserBucaPermDataParam;
import kd.hr.hbp.common.model.perm.UserRoleBatchAssignBean;
import kd.hr.hrcs.bussiness.service.perm.check.UserAdminOrgService;
import kd.hr.hrcs.bussiness.servicehelper.perm.dimension.EntityCtrlServiceHelper;

import org.apache.commons.lang3.tuple.Triple;

/**
 * User-role assignments (hrcs_userrole: userid, role, orgid, validstart, validend, iscustomdata, customdata rows of
 * dimension and dimvalue, creator), one row per user, role and business unit; and the permission data around them.
 */
public class UserRoleService {

    private static final Log LOGGER = LogFactory.getLog(UserRoleService.class);

    private static final HRBaseServiceHelper USER_ROLE = new HRBaseServiceHelper("hrcs_userrole");

    /** Each triple names the user id, the role number and the business unit id of an assignment. */
    public HrApiResponse batchDeleteUserRole(List<Triple<Long, String, Long>> userRoleList) {
        LOGGER.info("Enter batchDeleteUserRole.");
        int count = 0;
        for (Triple<Long, String, Long> userRole : userRoleList) {
            count += delete(new QFilter("userid", "=", userRole.getLeft()).and("role.number", "=", userRole.getMiddle())
                .and("orgid", "=", userRole.getRight()));
        }
        return HrApiResponse.success(count);
    }

    /** Nothing is assigned when a role of the batch is unknown or disabled. */
    public HrApiResponse batchUserAssignRole(List<UserRoleBatchAssignBean> permList) {
        LOGGER.info("Enter batchUserAssignRole.");
        List<DynamicObject> roles = new ArrayList<>();
        for (UserRoleBatchAssignBean bean : permList) {
            DynamicObject role = UserAdminOrgService.getSysRoleDyna(bean.getRoleNumber());
            if (role == null) {
                return HrApiResponse.fail(String.format(ResManager.loadKDString(
                    "role number:%s not exist in bos or disabled.", "UserRoleService_0", "hrmp-hrcs-mservice"),
                    bean.getRoleNumber()));
            }
            roles.add(role);
        }
        List<Object> ids = new ArrayList<>();
        for (int i = 0; i < permList.size(); i++) {
            ids.addAll(assign(roles.get(i), permList.get(i)));
        }
        return HrApiResponse.success(ids);
    }

    /** The role applies in each business unit of bucaPermData, with its custom data when isCustomData. */
    public HrApiResponse userAssignRole(Long userId, String roleNumber, Date validStart, Date validEnd,
        boolean isCustomData, Map<Long, UserBucaPermDataParam> bucaPermData, Long creatorId) {
        LOGGER.info("Enter userAssignRole.");
        return batchUserAssignRole(Collections.singletonList(new UserRoleBatchAssignBean(userId, roleNumber,
            validStart, validEnd, isCustomData, bucaPermData, creatorId)));
    }

    public HrApiResponse deleteUserRole(long userId, String roleNumber) {
        LOGGER.info("Enter deleteUserRole.");
        return HrApiResponse.success(delete(new QFilter("userid", "=", userId).and("role.number", "=", roleNumber)));
    }

    /** Property key to name, from the entity's metadata (bos_entityobject: number, props rows of key and name). */
    public static Map<String, String> getEntityProps(String entityNumber) {
        LOGGER.info("Enter getEntityProps.");
        Map<String, String> props = new LinkedHashMap<>();
        DynamicObject meta = new HRBaseServiceHelper("bos_entityobject").queryOne("number,props",
            new QFilter("number", "=", entityNumber).toArray());
        if (meta != null) {
            meta.getDynamicObjectCollection("props").forEach(p -> props.put(p.getString("key"), p.getString("name")));
        }
        return props;
    }

    /** The properties of the entity under permission control. */
    public static List<String> getPermConfigFields(String entityNum) {
        LOGGER.info("Enter getPermConfigFields.");
        return new ArrayList<>(EntityCtrlServiceHelper.getPropDimensionMappingByEntity(entityNum).keySet());
    }

    /**
     * Brings the permission files (hrcs_permfile: person, enable) in line with the people's labour relation: the files
     * of people with one of the given statuses are enabled, the others disabled. The data is the number changed.
     */
    public static HrApiResponse syncPermFiles(List<Long> laborrelStatusIds) {
        LOGGER.info("Enter syncPermFiles.");
        if (laborrelStatusIds == null || laborrelStatusIds.isEmpty()) {
            return HrApiResponse.fail(ResManager.loadKDString("laborrelStatusIds is empty.", "UserRoleService_1",
                "hrmp-hrcs-mservice"));
        }
        HRBaseServiceHelper helper = new HRBaseServiceHelper("hrcs_permfile");
        List<DynamicObject> changed = new ArrayList<>();
        for (DynamicObject file : helper.query("id,person,enable", null)) {
            String enable = laborrelStatusIds.contains(file.getLong("person.laborrelstatus")) ? "1" : "0";
            if (!enable.equals(file.getString("enable"))) {
                file.set("enable", enable);
                changed.add(file);
            }
        }
        helper.update(changed.toArray(new DynamicObject[0]));
        return HrApiResponse.success(changed.size());
    }

    /** The roles of one user in one business unit become the other user's in the other unit, valid on the dates given. */
    public static Map<String, Object> copyUserRole(long fromUserId, long fromOrgId, long toUserId, long toOrgId,
        Date startDate, Date endDate) {
        LOGGER.info("Enter copyUserRole.");
        List<String> roleNumbers = new ArrayList<>();
        for (DynamicObject row : USER_ROLE.query("*",
            new QFilter("userid", "=", fromUserId).and("orgid", "=", fromOrgId).toArray())) {
            row.set("id", null);
            row.set("userid", toUserId);
            row.set("orgid", toOrgId);
            row.set("validstart", startDate);
            row.set("validend", endDate);
            save(row);
            roleNumbers.add(row.getString("role.number"));
        }
        Map<String, Object> result = new HashMap<>(4);
        result.put("code", EnumResponseCode.SUCCESS.getCode());
        result.put("roleNumbers", roleNumbers);
        return result;
    }

    /** The dimension ids of the platform role for the permission function (hrcs_roledim: role, func, dimension). */
    public static List<Long> getRoleDim(Long funcId, String roleId) {
        List<Long> dims = new ArrayList<>();
        for (DynamicObject row : new HRBaseServiceHelper("hrcs_roledim").query("dimension",
            new QFilter("func.id", "=", funcId).and("role.id", "=", roleId).toArray())) {
            dims.add(row.getLong("dimension"));
        }
        return dims;
    }

    private static List<Object> assign(DynamicObject role, UserRoleBatchAssignBean bean) {
        Map<Long, UserBucaPermDataParam> data = bean.getBucaPermData() == null ? Collections.emptyMap()
            : bean.getBucaPermData();
        List<Object> ids = new ArrayList<>();
        for (Long orgId : data.isEmpty() ? Collections.singleton(0L) : data.keySet()) {
            DynamicObject row = USER_ROLE.generateEmptyDynamicObject();
            row.set("userid", bean.getUserId());
            row.set("role", role);
            row.set("orgid", orgId);
            row.set("validstart", bean.getValidStart());
            row.set("validend", bean.getValidEnd());
            row.set("iscustomdata", bean.isCustomData());
            row.set("creator", bean.getCreatorId());
            UserBucaPermDataParam param = data.get(orgId);
            if (bean.isCustomData() && param != null) {
                DynamicObjectCollection rows = row.getDynamicObjectCollection("customdata");
                param.getDimValues().forEach((dim, values) -> values.forEach(value -> {
                    DynamicObject custom = rows.addNew();
                    custom.set("dimension", dim);
                    custom.set("dimvalue", value);
                }));
            }
            ids.add(save(row));
        }
        return ids;
    }

    /** Saves the assignment in place of the one the user may already hold for that role and unit. */
    private static Object save(DynamicObject row) {
        delete(new QFilter("userid", "=", row.get("userid")).and("role.id", "=", row.getLong("role"))
            .and("orgid", "=", row.get("orgid")));
        return USER_ROLE.saveOne(row).getPkValue();
    }

    private static int delete(QFilter filter) {
        QFilter[] filters = filter.toArray();
        int count = USER_ROLE.count(filters);
        USER_ROLE.deleteByFilter(filters);
        return count;
    }
}
