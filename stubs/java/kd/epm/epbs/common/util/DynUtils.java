// Stand-in for the base-services module's dynamic-object helpers.
package kd.epm.epbs.common.util;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.entity.property.EntryProp;
import kd.bos.servicehelper.MetadataServiceHelper;

public class DynUtils {

    /** Names of the header properties of the entity (entries left out). */
    public static Collection<String> getDynamicTypeProperties(String entity) {
        List<String> names = new ArrayList<>();
        for (IDataEntityProperty p : MetadataServiceHelper.getDataEntityType(entity).getProperties()) {
            if (!(p instanceof EntryProp)) {
                names.add(p.getName());
            }
        }
        return names;
    }
}
