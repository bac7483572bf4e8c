/*
 * Always reports that no schema is needed, so getSchema returns an empty map and collection
 * callers drop the property.
 */
package kd.epm.epdm.business.datamodel.util.setter;

import kd.bos.dataentity.metadata.IDataEntityProperty;

public class DynamicLocalePropertySetter extends AbstractSetter {
	public DynamicLocalePropertySetter(IDataEntityProperty entityProperty) {
		super(entityProperty);
	}

	@Override
	protected boolean notNeedSetSchema() {
		return true;
	}
}
