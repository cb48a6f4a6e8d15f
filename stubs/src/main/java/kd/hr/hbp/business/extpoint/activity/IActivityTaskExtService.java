// Stand-in for the HR base platform's extension point through which a plugin supplies an activity's task.
package kd.hr.hbp.business.extpoint.activity;

import java.util.Map;

public interface IActivityTaskExtService {

    ActivityTask getActivityTask(long activitySchemeId, long activityId, Long activityInsId, Object bindBillId,
        Map<String, Object> params);
}
