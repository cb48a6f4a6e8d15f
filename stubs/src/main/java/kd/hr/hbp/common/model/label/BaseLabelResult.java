// Stand-in for the HR base platform's BaseLabelResult: one label value given to one business object.
package kd.hr.hbp.common.model.label;

import java.io.Serializable;

public class BaseLabelResult implements Serializable {

    private final Long bizId;
    private final Long labelId;
    private final Long labelValueId;
    private final String labelValueName;
    private final String labelBizValue;

    public BaseLabelResult(Long bizId, Long labelId, Long labelValueId, String labelValueName, String labelBizValue) {
        this.bizId = bizId;
        this.labelId = labelId;
        this.labelValueId = labelValueId;
        this.labelValueName = labelValueName;
        this.labelBizValue = labelBizValue;
    }

    public Long getBizId() {
        return bizId;
    }

    public Long getLabelId() {
        return labelId;
    }

    public Long getLabelValueId() {
        return labelValueId;
    }

    public String getLabelValueName() {
        return labelValueName;
    }

    public String getLabelBizValue() {
        return labelBizValue;
    }
}
