// Stand-in for the platform's data entity type.
package kd.bos.dataentity.metadata;

import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.clr.DataEntityPropertyCollection;

public interface IDataEntityType extends IMetadata {
    String getAlias();

    DataEntityPropertyCollection getProperties();

    ISimpleProperty getPrimaryKey();

    IDataEntityType getParent();

    LocaleString getDisplayName();
}
