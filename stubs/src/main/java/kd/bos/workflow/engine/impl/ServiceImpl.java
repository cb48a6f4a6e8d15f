// Stand-in for the host workflow engine's ServiceImpl: a service that runs through a command executor.
package kd.bos.workflow.engine.impl;

import kd.bos.workflow.engine.impl.interceptor.CommandExecutor;

public class ServiceImpl {

    protected CommandExecutor commandExecutor;

    public void setCommandExecutor(CommandExecutor commandExecutor) {
        this.commandExecutor = commandExecutor;
    }
}
