// Stand-in for the platform's entity type (a main entity or an entry).
package kd.bos.entity;

import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;

public class EntityType extends DynamicObjectType {
    protected LocaleString displayName;
    protected String dbRouteKey = "sys";

    public EntityType(String name) {
        super(name);
    }

    @Override
    public LocaleString getDisplayName() {
        return displayName != null ? displayName : new LocaleString(name);
    }

    public String getDBRouteKey() {
        return dbRouteKey;
    }

    public void setDBRouteKey(String dbRouteKey) {
        this.dbRouteKey = dbRouteKey;
    }

    public void setDisplayName(LocaleString displayName) {
        this.displayName = displayName;
    }
}
