/*
 * Describes an entry property as ENTRIES with is_multiple true, after the inherited collection
 * logic has collected its child fields. is_required comes from the entry must-input flag.
 */
package kd.epm.epdm.business.datamodel.util.setter;

import java.util.Map;

import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.property.EntryProp;

public class EntryPropSetter extends DynamicCollectionSetter {
	public EntryPropSetter(EntryProp entryProp) {
		super(entryProp);
	}

	@Override
	public void setSchema(Map<String, Object> map) {
		super.setSchema(map);
		map.put("data_type", "ENTRIES");
		EntryProp entryProp = getProperty();
		map.put("is_required", entryProp.isEntryMustInput());
		map.put("is_multiple", Boolean.TRUE);

		// 显示名称包含"单据"时，标签改为"分录"
		String ENTRY_FLAG = ResManager.loadKDString("单据", "EntryPropSetter_1", "epm-epml-business");
		LocaleString displayName = entryProp.getDisplayName();
		// Only the localized display value is checked and only label changes; label_en_us keeps
		// the value set by getSchema.
		if (displayName != null && displayName.getLocaleValue() != null && displayName.getLocaleValue().contains(ENTRY_FLAG)) {
			map.put("label", ResManager.loadKDString("分录", "EntryPropSetter_0", "epm-epml-business"));
		}
	}
}
