// Stand-in for the host workflow's VariableScope: the values an expression reads.
package kd.bos.workflow.engine.delegate;

public interface VariableScope {

    Object getVariable(String name);
}
