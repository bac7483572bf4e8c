// Stand-in for the base-services module's event a plug-in sends to the designer page (a custom control).
package kd.epm.epbs.common.integratedmode;

public class PluginCallbackEvent<T> {
    private final String eventName;
    private final T data;

    public PluginCallbackEvent(String eventName, T data) {
        this.eventName = eventName;
        this.data = data;
    }
}
