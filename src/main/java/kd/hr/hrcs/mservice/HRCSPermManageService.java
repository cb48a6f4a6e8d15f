/*
 * Serves the permission-management interface by passing user-role assignment, deletion, copy,
 * entity property and file sync calls on to UserRoleService, and dimension lookups on to
 * EntityCtrlServiceHelper. The only logic of its own is in getRoleDims: it normalizes the app id,
 * resolves the checked function id, confirms that the role exists as a platform role and then as
 * an hmp role, and returns that role's dimension ids in a map under code and roleDim, or code and
 * msg on failure. There are no instance fields, and the methods that need a UserRoleService
 * instance create a new one for each call.
 */
package kd.hr.hrcs.mservice;

import com.google.common.collect.Maps;

import java.util.Date;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.permission.cache.util.PermCommonUtil;
import kd.hr.hbp.common.api.EnumResponseCode;
import kd.hr.hbp.common.api.HrApiResponse;
import kd.hr.hbp.common.model.perm.UserBucaPermDataParam;
import kd.hr.hbp.common.model.perm.UserRoleBatchAssignBean;
import kd.hr.hrcs.bussiness.service.perm.UserRoleService;
import kd.hr.hrcs.bussiness.service.perm.check.UserAdminOrgService;
import kd.hr.hrcs.bussiness.service.perm.check.cache.DimServiceWithCache;
import kd.hr.hrcs.bussiness.servicehelper.perm.dimension.EntityCtrlServiceHelper;
import kd.hr.hrcs.mservice.api.IHRCSPermManageService;

import org.apache.commons.lang3.tuple.Triple;

/**
 * 通用权限中心微服务实现类
 */
public class HRCSPermManageService implements IHRCSPermManageService {

    private static final Log LOGGER = LogFactory.getLog(HRCSPermManageService.class);

    @Override
    public HrApiResponse batchDeleteUserRole(List<Triple<Long, String, Long>> userRoleList) {
        return new UserRoleService().batchDeleteUserRole(userRoleList);
    }

    @Override
    public HrApiResponse batchUserAssignRole(List<UserRoleBatchAssignBean> permList) {
        return new UserRoleService().batchUserAssignRole(permList);
    }

    @Override
    public HrApiResponse userAssignRole(Long userId, String roleNumber, Date validStart, Date validEnd, boolean isCustomData, Map<Long, UserBucaPermDataParam> bucaPermData, Long creatorId) {
        return new UserRoleService().userAssignRole(userId, roleNumber, validStart, validEnd, isCustomData, bucaPermData, creatorId);
    }

    @Override
    public HrApiResponse deleteUserRole(final long userId, final String roleNumber) {
        return new UserRoleService().deleteUserRole(userId, roleNumber);
    }

    @Override
    public Map<String, String> getEntityProps(String entityNumber) {
        return UserRoleService.getEntityProps(entityNumber);
    }

    @Override
    public List<String> getPermConfigFields(String entityNum) {
        return UserRoleService.getPermConfigFields(entityNum);
    }

    @Override
    public HrApiResponse syncPermFiles(List<Long> laborrelStatusIds) {
        return UserRoleService.syncPermFiles(laborrelStatusIds);
    }

    @Override
    public Map<String, Object> copyUserRole(long fromUserId, long fromOrgId, long toUserId, long toOrgId, Date startDate, Date endDate) {
        return UserRoleService.copyUserRole(fromUserId, fromOrgId, toUserId, toOrgId, startDate, endDate);
    }

    @Override
    public Map<String, Object> getRoleDims(String roleNumber, String appId, String entityNumber) {
        LOGGER.info("HRCSPermManageService getRoleDims entry parameter, roleNumber:{},appId:{},entityNumber:{}", roleNumber, appId, entityNumber);
        try {
            final Map<String, Object> resultData = Maps.newHashMapWithExpectedSize(2);
            // 如果传递的是编码，顺便修正下appid
            appId = PermCommonUtil.getAppIdFromSuspectedAppNum(appId);
            final Long funcId = DimServiceWithCache.getCheckFuncIdWithCache(appId, entityNumber);
            final DynamicObject sysRoleDyn = UserAdminOrgService.getSysRoleDyna(roleNumber);
            // A role number that the platform role lookup does not return gives FAIL with a
            // message naming the number.
            if (sysRoleDyn == null) {
                final String msg = String.format("role number:%s not exist in bos or disabled.", roleNumber);
                resultData.put("code", EnumResponseCode.FAIL.getCode());
                resultData.put("msg", msg);
                return resultData;
            }
            final String roleId = sysRoleDyn.getString("id");
            // The role must also exist in the hmp role data, looked up by the platform role id,
            // before its dimensions are read.
            final DynamicObject hmpRoleDyn = UserAdminOrgService.getHmpRoleDyna(roleId);
            if (hmpRoleDyn == null) {
                final String msg = String.format("role number:%s not exist in hmp.", roleNumber);
                resultData.put("code", EnumResponseCode.FAIL.getCode());
                resultData.put("msg", msg);
                return resultData;
            }
            // Dimensions are read for the function resolved from appId and entityNumber and for
            // the platform role id.
            List<Long> roleDim = UserRoleService.getRoleDim(funcId, roleId);
            resultData.put("code", EnumResponseCode.SUCCESS.getCode());
            resultData.put("roleDim", roleDim);
            LOGGER.info("HRCSPermManageService getRoleDims result data:{}", roleDim);
            return resultData;
        } catch (Exception ex) {
            LOGGER.error("HRCSPermManageService microService getRoleDims error.", ex);
            final Map<String, Object> resultData = Maps.newHashMapWithExpectedSize(2);
            resultData.put("code", EnumResponseCode.FAIL.getCode());
            resultData.put("msg", ex.getMessage());
            return resultData;
        }
    }

    @Override
    public List<Map<String, Object>> getCtrlDimensionByEntity(String entityNumber, String propKey) {
        LOGGER.info("HRCSPermManageService.getCtrlDimensionByEntity entry,entityNumber:{},propKey:{}", entityNumber, propKey);
        List<Map<String, Object>> result = EntityCtrlServiceHelper.getCtrlDimensionByEntity(entityNumber, propKey);
        LOGGER.info("HRCSPermManageService.getCtrlDimensionByEntity result:{} ", result);
        return result;
    }

    @Override
    public Map<String, Map<String, Object>> getPropDimensionMappingByEntity(String entityNumber) {
        LOGGER.info("HRCSPermManageService.getPropDimensionMappingByEntity entry,entityNumber:{}", entityNumber);
        Map<String, Map<String, Object>> result = EntityCtrlServiceHelper.getPropDimensionMappingByEntity(entityNumber);
        LOGGER.info("HRCSPermManageService.getPropDimensionMappingByEntity result:{} ", result);
        return result;
    }
}
