// Stand-in for the HR base platform's UserRoleBatchAssignBean: one user-role assignment of a batch.
package kd.hr.hbp.common.model.perm;

import java.util.Date;
import java.util.Map;

public class UserRoleBatchAssignBean {

    private final Long userId;
    private final String roleNumber;
    private final Date validStart;
    private final Date validEnd;
    private final boolean customData;
    private final Map<Long, UserBucaPermDataParam> bucaPermData;
    private final Long creatorId;

    public UserRoleBatchAssignBean(Long userId, String roleNumber, Date validStart, Date validEnd, boolean customData,
        Map<Long, UserBucaPermDataParam> bucaPermData, Long creatorId) {
        this.userId = userId;
        this.roleNumber = roleNumber;
        this.validStart = validStart;
        this.validEnd = validEnd;
        this.customData = customData;
        this.bucaPermData = bucaPermData;
        this.creatorId = creatorId;
    }

    public Long getUserId() {
        return userId;
    }

    public String getRoleNumber() {
        return roleNumber;
    }

    public Date getValidStart() {
        return validStart;
    }

    public Date getValidEnd() {
        return validEnd;
    }

    public boolean isCustomData() {
        return customData;
    }

    public Map<Long, UserBucaPermDataParam> getBucaPermData() {
        return bucaPermData;
    }

    public Long getCreatorId() {
        return creatorId;
    }
}
