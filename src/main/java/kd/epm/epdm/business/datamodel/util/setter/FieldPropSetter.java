/*
 * Describes a plain field from its primary-key and must-input flags and its value type's class
 * name, and relabels a field named id. It also skips primary-key fields that are reference ids.
 */
package kd.epm.epdm.business.datamodel.util.setter;

import java.util.Map;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.EntryType;
import kd.bos.entity.property.FieldProp;
import kd.bos.entity.property.PKFieldProp;
import kd.epm.epdm.business.datamodel.util.CommonUtil;

public class FieldPropSetter extends AbstractSetter {
	public FieldPropSetter(FieldProp fieldProp) {
		super(fieldProp);
	}

	@Override
	public void setSchema(Map<String, Object> map) {
		FieldProp fieldProp = getProperty();
		map.put("is_primary_key", fieldProp.isPrimaryKey());
		map.put("is_required", fieldProp.isMustInput());
		map.put("data_type", CommonUtil.formatDataType(fieldProp.getPropertyType().getSimpleName()));
		// The name match ignores case, and the is_required false set here is still turned true by
		// getSchema when the id field is a primary key.
		if ("id".equalsIgnoreCase(fieldProp.getName())) {
			map.put("label", "ID");
			if (fieldProp.getParent() instanceof EntryType) {
				map.put("label", ResManager.loadKDString("分录id", "FieldPropSetter_0", "epm-epml-business"));
			}
			map.put("is_required", Boolean.FALSE);
		}
	}

	@Override
	protected boolean notNeedSetSchema() {
		return super.notNeedSetSchema() || (prop instanceof PKFieldProp && ((PKFieldProp) prop).isRefId());
	}
}
