// Stand-in for the platform's data entity property.
package kd.bos.dataentity.metadata;

import kd.bos.dataentity.entity.LocaleString;

public interface IDataEntityProperty extends IMetadata {
    String getAlias();

    Class<?> getPropertyType();

    int getOrdinal();

    LocaleString getDisplayName();

    IDataEntityType getParent();
}
