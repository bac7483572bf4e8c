// Stand-in for the base-services module's event the data-platform plug-ins send to the designer page.
package kd.epm.epbs.common.integratedmode;

public class EpdmPluginCallbackEvent<T> extends PluginCallbackEvent<T> {

    public EpdmPluginCallbackEvent(String eventName, T data) {
        super(eventName, data);
    }
}
