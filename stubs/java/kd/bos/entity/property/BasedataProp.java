// Stand-in for the platform's base-data reference property: holds the referenced object, its id in "<name>_id".
package kd.bos.entity.property;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.dynamicobject.DynamicComplexProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.servicehelper.BusinessDataServiceHelper;

public class BasedataProp extends DynamicComplexProperty implements IBasedataField {
    protected String baseEntityId;

    public BasedataProp() {
    }

    public BasedataProp(String name, String baseEntityId) {
        this.name = name;
        this.baseEntityId = baseEntityId;
    }

    @Override
    public String getBaseEntityId() {
        return baseEntityId;
    }

    public void setBaseEntityId(String baseEntityId) {
        this.baseEntityId = baseEntityId;
    }

    @Override
    public DynamicObjectType getComplexType() {
        if (complexType == null && baseEntityId != null) {
            complexType = EntityMetadataCache.getDataEntityType(baseEntityId);
        }
        return complexType;
    }

    /** The referenced object read from the store, or a bare object holding only the id. */
    public DynamicObject loadReference(Object id) {
        DynamicObject o = BusinessDataServiceHelper.loadSingle(id, baseEntityId);
        if (o == null) {
            o = new DynamicObject(getComplexType());
            o.set(getComplexType().getPrimaryKey(), id);
        }
        return o;
    }
}
