// Stand-in for the host platform's plug-in proxy: no extensions installed, so only a given default is called.
package kd.bos.extplugin;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.function.Function;

public class PluginProxy<T> {
    private final List<T> plugins;

    private PluginProxy(List<T> plugins) {
        this.plugins = plugins;
    }

    public static <T> PluginProxy<T> create(T defaultImpl, Class<T> type, String extensionPoint, Object filter) {
        return new PluginProxy<>(defaultImpl == null ? Collections.emptyList() : Collections.singletonList(defaultImpl));
    }

    public <R> List<R> callReplace(Function<T, R> call) {
        List<R> results = new ArrayList<>(plugins.size());
        for (T plugin : plugins) {
            results.add(call.apply(plugin));
        }
        return results;
    }
}
