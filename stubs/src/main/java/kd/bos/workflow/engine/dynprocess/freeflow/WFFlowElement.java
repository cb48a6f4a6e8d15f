// Stand-in for the host workflow's WFFlowElement: one node of a process.
package kd.bos.workflow.engine.dynprocess.freeflow;

public class WFFlowElement {

    private final String id;
    private final String type;

    public WFFlowElement(String id, String type) {
        this.id = id;
        this.type = type;
    }

    public String getId() {
        return id;
    }

    public String getType() {
        return type;
    }
}
