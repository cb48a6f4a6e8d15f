// Stand-in for the host workflow's BusinessModelVariableScope: the fields of a bill as expression variables.
package kd.bos.workflow.engine.impl.cmd.startup;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.workflow.engine.delegate.VariableScope;

public class BusinessModelVariableScope implements VariableScope {

    private final DynamicObject bill;

    public BusinessModelVariableScope(DynamicObject bill) {
        this.bill = bill;
    }

    @Override
    public Object getVariable(String name) {
        return bill.get(name);
    }
}
