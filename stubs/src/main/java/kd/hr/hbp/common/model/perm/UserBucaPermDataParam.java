// Stand-in for the HR base platform's UserBucaPermDataParam: a user's custom data in one business unit.
package kd.hr.hbp.common.model.perm;

import java.util.List;
import java.util.Map;

public class UserBucaPermDataParam {

    /** Dimension id to the ids of the values the user may see in that dimension. */
    private final Map<Long, List<Long>> dimValues;

    public UserBucaPermDataParam(Map<Long, List<Long>> dimValues) {
        this.dimValues = dimValues;
    }

    public Map<Long, List<Long>> getDimValues() {
        return dimValues;
    }
}
