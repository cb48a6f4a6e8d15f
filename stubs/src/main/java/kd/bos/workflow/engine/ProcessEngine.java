// Stand-in for the host workflow's ProcessEngine.
package kd.bos.workflow.engine;

import kd.bos.workflow.engine.impl.cfg.ProcessEngineConfigurationImpl;

public class ProcessEngine {

    private final ProcessEngineConfigurationImpl configuration = new ProcessEngineConfigurationImpl();

    public ProcessEngineConfigurationImpl getProcessEngineConfiguration() {
        return configuration;
    }
}
