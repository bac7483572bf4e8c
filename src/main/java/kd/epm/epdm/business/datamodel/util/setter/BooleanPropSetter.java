/*
 * Describes a boolean property with data_type boolean, always required and never a primary key,
 * whatever the property's own flags say.
 */
package kd.epm.epdm.business.datamodel.util.setter;

import java.util.Map;

import kd.bos.dataentity.metadata.IDataEntityProperty;

public class BooleanPropSetter extends AbstractSetter {
    public BooleanPropSetter(IDataEntityProperty property) {
        super(property);
    }

    @Override
    public void setSchema(Map<String, Object> map) {
        map.put("is_primary_key", Boolean.FALSE);
        map.put("is_required", Boolean.TRUE);
        map.put("data_type", "boolean");
    }
}
