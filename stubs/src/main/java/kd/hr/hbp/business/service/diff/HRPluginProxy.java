// Stand-in for the HR base platform's HRPluginProxy: the plugins of an extension interface, found through
// java.util.ServiceLoader.
package kd.hr.hbp.business.service.diff;

import java.util.ArrayList;
import java.util.List;
import java.util.ServiceLoader;
import java.util.function.Function;
import java.util.stream.Collectors;

public class HRPluginProxy<T> {

    private final List<T> plugins = new ArrayList<>();

    public HRPluginProxy(Object context, Class<T> type, String extensionName, Object filter) {
        ServiceLoader.load(type).forEach(plugins::add);
    }

    public List<T> getPluginList() {
        return plugins;
    }

    /** Calls every plugin and gathers what each returns. */
    public <R> List<R> callReplace(Function<T, R> call) {
        return plugins.stream().map(call).collect(Collectors.toList());
    }
}
