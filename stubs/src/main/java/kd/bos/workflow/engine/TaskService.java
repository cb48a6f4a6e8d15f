// Stand-in for the host workflow's TaskService.
package kd.bos.workflow.engine;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.workflow.engine.delegate.VariableScope;

public interface TaskService {

    String contentParser(String expression, DynamicObject bill, VariableScope scope, boolean keepUnknown);
}
