// Stand-in for the host workflow engine's configuration: hands out its command executor.
package kd.bos.workflow.engine.impl.cfg;

import kd.bos.workflow.engine.impl.interceptor.CommandExecutor;

public class ProcessEngineConfigurationImpl {

    private final CommandExecutor commandExecutor = new CommandExecutor();

    public CommandExecutor getCommandExecutor() {
        return commandExecutor;
    }
}
