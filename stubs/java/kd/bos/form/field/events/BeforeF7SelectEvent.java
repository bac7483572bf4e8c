// Stand-in for the platform's event raised before the selection list of a base-data field opens.
package kd.bos.form.field.events;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.orm.query.QFilter;

public class BeforeF7SelectEvent {
    private final IDataEntityProperty property;
    private final List<QFilter> customQFilters = new ArrayList<>();
    private boolean cancel;

    public BeforeF7SelectEvent(IDataEntityProperty property) { this.property = property; }

    public IDataEntityProperty getProperty() { return property; }

    public void addCustomQFilter(QFilter filter) { customQFilters.add(filter); }

    public List<QFilter> getCustomQFilters() { return customQFilters; }

    public boolean isCancel() { return cancel; }

    public void setCancel(boolean cancel) { this.cancel = cancel; }
}
