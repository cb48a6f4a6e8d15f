/*
 * Declares the permission-centre operations that other applications call by name. They grant, copy
 * and remove user roles singly or in batches, sync permission files, and read an entity's
 * properties, permission fields and control dimensions. Role writes and file sync report through
 * HrApiResponse, while copyUserRole and the dimension readers return plain maps or lists.
 */
package kd.hr.hrcs.mservice.api;

import java.util.Date;
import java.util.List;
import java.util.Map;

import kd.hr.hbp.common.api.HrApiResponse;
import kd.hr.hbp.common.model.perm.UserBucaPermDataParam;
import kd.hr.hbp.common.model.perm.UserRoleBatchAssignBean;

import org.apache.commons.lang3.tuple.Triple;

/**
 * 通用权限中心微服务
 */
public interface IHRCSPermManageService {

    HrApiResponse batchDeleteUserRole(List<Triple<Long, String, Long>> userRoleList);

    HrApiResponse batchUserAssignRole(List<UserRoleBatchAssignBean> permList);

    HrApiResponse userAssignRole(Long userId, String roleNumber, Date validStart, Date validEnd, boolean isCustomData,
        Map<Long, UserBucaPermDataParam> bucaPermData, Long creatorId);

    HrApiResponse deleteUserRole(long userId, String roleNumber);

    Map<String, String> getEntityProps(String entityNumber);

    List<String> getPermConfigFields(String entityNum);

    HrApiResponse syncPermFiles(List<Long> laborrelStatusIds);

    Map<String, Object> copyUserRole(long fromUserId, long fromOrgId, long toUserId, long toOrgId, Date startDate,
        Date endDate);

    Map<String, Object> getRoleDims(String roleNumber, String appId, String entityNumber);

    List<Map<String, Object>> getCtrlDimensionByEntity(String entityNumber, String propKey);

    Map<String, Map<String, Object>> getPropDimensionMappingByEntity(String entityNumber);
}
