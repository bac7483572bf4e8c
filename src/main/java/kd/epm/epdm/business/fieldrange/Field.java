/*
 * A field-range item for a plain field. openF7 opens the modal epdm_field_select form and passes
 * it the item's current values serialized to Base64, its name, and the optional parameter numbers
 * and names. For the EMR app it also passes the field's database data type, taken from the cached
 * business model. Closing the form calls back to the calling plugin under the caller's key.
 */
package kd.epm.epdm.business.fieldrange;

import com.fasterxml.jackson.annotation.JsonTypeName;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.ShowType;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.epm.epbs.common.enums.AppTypeEnum;
import kd.epm.epbs.common.model.bean.IBizModelDim;
import kd.epm.epbs.common.model.cache.EpbsModelCache;
import kd.epm.epbs.common.model.cache.EpbsModelCacheHelper;

@JsonTypeName("Field")
public class Field extends Item {

	public Field() {
		super();
	}

	public Field(String key, String name, boolean mustInput) {
		super(key, name, mustInput);
	}

	@Override
	public void openF7(ItemF7Param f7Param, AbstractFormPlugin formPlugin) {
		IFormView view = formPlugin.getView();
		FormShowParameter param = new FormShowParameter();
		param.setFormId("epdm_field_select");
		param.getOpenStyle().setShowType(ShowType.Modal);
		if (getValList() != null) {
			// Omitted when there are no values, so the form then opens without presets.
			param.setCustomParam("ColFieldStr", SerializationUtils.serializeToBase64(getValList()));
		}


		if (AppTypeEnum.EMR.getAppNum().equals(f7Param.getAppNumber())) {
			EpbsModelCache modelCache = EpbsModelCacheHelper.get(f7Param.getModelId());
			// datatype is sent only when the business model has a dimension with this item's
			// number.
			IBizModelDim bizModelDim = modelCache.getBizModelById(f7Param.getBizModelId()).getBizModelDim(this.getNumber());
			if (bizModelDim != null) {
				param.setCustomParam("datatype", bizModelDim.getDataType().getDbFieldDateTypeNumber());
			}
		}

		if (f7Param.getParamNumbers() != null) {
			param.setCustomParam("paramNumbers", f7Param.getParamNumbers());
		}
		if (f7Param.getParamNames() != null) {
			param.setCustomParam("paramNames", f7Param.getParamNames());
		}
		param.setCustomParam("name", getName());
		param.setCaption(ResManager.loadKDString("字段设置", "Field_1", "epm-epml-business", new Object[0]));
		param.setCloseCallBack(new CloseCallBack(formPlugin, f7Param.getCloseCallBackKey()));
		view.showForm(param);
	}

	@Override
	public String getType() {
		return ItemType.field.name();
	}

}
