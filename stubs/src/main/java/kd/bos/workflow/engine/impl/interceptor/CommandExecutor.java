// Stand-in for the host workflow engine's CommandExecutor: runs a command.
package kd.bos.workflow.engine.impl.interceptor;

import java.util.function.Supplier;

public class CommandExecutor {

    public <T> T execute(Supplier<T> command) {
        return command.get();
    }
}
