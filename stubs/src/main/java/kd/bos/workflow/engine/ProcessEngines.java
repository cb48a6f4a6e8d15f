// Stand-in for the host workflow's ProcessEngines: the one default engine.
package kd.bos.workflow.engine;

public final class ProcessEngines {

    private static final ProcessEngine DEFAULT = new ProcessEngine();

    private ProcessEngines() {
    }

    public static ProcessEngine getDefaultProcessEngine() {
        return DEFAULT;
    }
}
