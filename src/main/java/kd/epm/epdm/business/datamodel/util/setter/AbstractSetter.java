/*
 * Builds the schema map for one entity property and serves as the base for the type-specific
 * setters. getSchema returns an empty map when notNeedSetSchema says to skip the property.
 * Otherwise it puts defaults and calls the setSchema hook so subclasses can overwrite them. Last,
 * it sets is_required true when D.x of is_primary_key is true.
 */
package kd.epm.epdm.business.datamodel.util.setter;

import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.entity.property.AttachmentProp;
import kd.bos.entity.property.EntryProp;
import kd.epm.epbs.common.util.D;
import kd.epm.epbs.common.util.GlobalIdUtil;
import kd.epm.epbs.common.util.StringUtils;

import org.jetbrains.annotations.NotNull;

public class AbstractSetter implements Setter {
    protected IDataEntityProperty prop;

    public AbstractSetter(@NotNull IDataEntityProperty property) {
        this.prop = property;
    }

    @Override
    public Map<String, Object> getSchema() {
        Map<String, Object> map = new HashMap<>(16);
        if (notNeedSetSchema()) {
            return map;
        }
        // Ordinal is zero-based, so ordinal 0 yields index 1.
        map.put("index", this.prop.getOrdinal() + 1);
        map.put("field", this.prop.getName());
        map.put("is_primary_key", Boolean.FALSE);
        map.put("is_required", Boolean.FALSE);
        map.put("data_model", "");
        map.put("remark", "");
        map.put("id", GlobalIdUtil.genGlobalLongId());
        LocaleString displayName = this.prop.getDisplayName();
        if (displayName == null) {
            map.put("label", "");
            map.put("label_en_us", "");
        } else {
            map.put("label", displayName.getLocaleValue());
            map.put("label_en_us", displayName.getLocaleValue_en());
        }
        // The hook runs after the defaults so its values win, but before the primary-key rule,
        // which can still override is_required.
        setSchema(map);
        if (D.x(map.get("is_primary_key"))) {
            map.put("is_required", Boolean.TRUE);
        }
        return map;
    }

    protected void setSchema(Map<String, Object> map) {

    }

    /**
     * The cast is unchecked: callers must ask for the type the constructor received, or a
     * ClassCastException occurs at the assignment.
     */
    public <T extends IDataEntityProperty> T getProperty() {
        return (T)this.prop;
    }

    protected boolean notNeedSetSchema() {
        boolean isEntryProp = this.prop instanceof EntryProp;
        boolean aliasEmpty = StringUtils.isEmpty(this.prop.getAlias());
        boolean isAttachment = this.prop instanceof AttachmentProp;
        boolean isFileList = "$FILE_LIST".equalsIgnoreCase(this.prop.getName());
        // && binds first, so entry properties pass without an alias and other properties need one,
        // while attachments and $FILE_LIST are always skipped.
        return !isEntryProp && aliasEmpty  || isAttachment || isFileList;
    }


}
