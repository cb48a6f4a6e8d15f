// Stand-in for the HR base platform's LabelSceneInfo: a label scene with its label object and labels.
package kd.hr.hbp.common.model.label;

import java.io.Serializable;
import java.util.List;

public class LabelSceneInfo implements Serializable {

    private final Long sceneId;
    private final Long labelObjectId;
    private final List<Long> labelIds;

    public LabelSceneInfo(Long sceneId, Long labelObjectId, List<Long> labelIds) {
        this.sceneId = sceneId;
        this.labelObjectId = labelObjectId;
        this.labelIds = labelIds;
    }

    public Long getSceneId() {
        return sceneId;
    }

    public Long getLabelObjectId() {
        return labelObjectId;
    }

    public List<Long> getLabelIds() {
        return labelIds;
    }
}
