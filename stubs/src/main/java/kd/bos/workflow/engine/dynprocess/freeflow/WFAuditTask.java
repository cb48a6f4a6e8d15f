// Stand-in for the host workflow's WFAuditTask: an audit node with its custom parameters.
package kd.bos.workflow.engine.dynprocess.freeflow;

import java.util.List;

public class WFAuditTask extends WFFlowElement {

    private final List<WFCustomParam> customParams;

    public WFAuditTask(String id, String type, List<WFCustomParam> customParams) {
        super(id, type);
        this.customParams = customParams;
    }

    public List<WFCustomParam> getCustomParams() {
        return customParams;
    }
}
