// Stand-in for the host workflow's WFCustomParam: a node's custom parameter.
package kd.bos.workflow.engine.dynprocess.freeflow;

public class WFCustomParam {

    private final String id;

    public WFCustomParam(String id) {
        this.id = id;
    }

    public String getId() {
        return id;
    }
}
