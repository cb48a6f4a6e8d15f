// Stand-in for the host workflow engine's TaskServiceImpl: resolves {path} placeholders of a theme against the scope.
package kd.bos.workflow.engine.impl;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.workflow.engine.TaskService;
import kd.bos.workflow.engine.delegate.VariableScope;
import kd.bos.workflow.engine.impl.cfg.ProcessEngineConfigurationImpl;

public class TaskServiceImpl extends ServiceImpl implements TaskService {

    private static final Pattern PLACEHOLDER = Pattern.compile("\\{([\\w.]+)}");

    public TaskServiceImpl(ProcessEngineConfigurationImpl configuration) {
    }

    /** An unknown placeholder stays as written when keepUnknown is set, and becomes empty otherwise. */
    @Override
    public String contentParser(String expression, DynamicObject bill, VariableScope scope, boolean keepUnknown) {
        if (commandExecutor == null) {
            throw new IllegalStateException("No command executor.");
        }
        return commandExecutor.execute(() -> {
            if (expression == null) {
                return null;
            }
            Matcher matcher = PLACEHOLDER.matcher(expression);
            StringBuffer out = new StringBuffer();
            while (matcher.find()) {
                Object value = scope.getVariable(matcher.group(1));
                String text = value != null ? value.toString() : keepUnknown ? matcher.group() : "";
                matcher.appendReplacement(out, Matcher.quoteReplacement(text));
            }
            return matcher.appendTail(out).toString();
        });
    }
}
