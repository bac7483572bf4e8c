// Stand-in for the platform's extension-point proxy: no extensions are installed, so calls go to the default implementation.
package kd.bos.extplugin;

import java.util.Collections;
import java.util.List;
import java.util.function.Function;

public class PluginProxy<T> {
    private final T defaultImpl;

    private PluginProxy(T defaultImpl) {
        this.defaultImpl = defaultImpl;
    }

    public static <T> PluginProxy<T> create(T defaultImpl, Class<T> type, String extPoint, Object filter) {
        return new PluginProxy<>(defaultImpl);
    }

    public <R> List<R> callAfter(Function<T, R> call) {
        return Collections.singletonList(call.apply(defaultImpl));
    }
}
