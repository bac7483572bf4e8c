/*
 * A field-range item that stands for a model dimension and opens a member picker for it. openF7
 * builds the picker parameters and narrows them by the item's current values, the excluded numbers
 * and the caption. It then shows either the F8 or the F7 picker, with a close callback under the
 * caller's key.
 */
package kd.epm.epdm.business.fieldrange;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonTypeName;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import kd.bos.form.CloseCallBack;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.orm.query.QFilter;
import kd.epm.epbs.business.model.dimension.DimensionServiceHelper;
import kd.epm.epbs.business.model.memberf7.NewMemberF7Utils;
import kd.epm.epbs.common.enums.AppTypeEnum;
import kd.epm.epbs.common.util.CollectionUtils;
import kd.sdk.epm.epbs.f7.member.ISelectRange;
import kd.sdk.epm.epbs.f7.member.SdkMemberF7Parameter;

/**
 * Registered for polymorphic JSON as "Dimension"; any id property is ignored, since the id is
 * looked up per model through getId.
 */
@JsonTypeName("Dimension")
@JsonIgnoreProperties("id")
public class Dimension extends Item {

	public Dimension() {
		super();
	}

	public Dimension(String number, String name, boolean mustInput) {
		super(number, name, mustInput);
	}

	/**
	 * Looks the id up from the given model and this item's number each time, so it reflects the
	 * model passed in.
	 */
	public Long getId(Long modelId) {
		return DimensionServiceHelper.getDimensionId(modelId, getNumber());
	}

	@Override
	public void openF7(ItemF7Param f7Param, AbstractFormPlugin formPlugin) {
		SdkMemberF7Parameter memberF7Parameter;
		// The EMR app builds parameters from the model, business model and dimension number; other
		// apps first resolve the dimension id through getId.
		if (AppTypeEnum.EMR.getAppNum().equals(f7Param.getAppNumber())) {
			memberF7Parameter = NewMemberF7Utils.createParameter(f7Param.getModelId(), f7Param.getBizModelId(), getNumber());
		} else {
			memberF7Parameter = NewMemberF7Utils.createParmater(f7Param.getModelId(), getId(f7Param.getModelId()));
		}

		// Only MemberRange values become selection ranges and other Range kinds are dropped; a
		// null list leaves ranges unset, while a list with no member ranges sets an empty one.
		List<Range> valList = getValList();
		if (valList != null) {
			List<ISelectRange> selectRanges = new ArrayList<>(valList.size());
			for (Range range : valList) {
				if (range instanceof MemberRange) {
					selectRanges.add((MemberRange) range);
				}
			}

			memberF7Parameter.setSelectRange(selectRanges);
		}

		Set<String> excludeNumbers = f7Param.getExcludeNumbers();
		if (CollectionUtils.isNotEmpty(excludeNumbers)) {
			memberF7Parameter.addCustomCommFilter(new QFilter("number", "not in", excludeNumbers));
		}

		if (f7Param.getCaption() != null) {
			memberF7Parameter.setCaption(f7Param.getCaption());
		}

		// Picked members come back as MemberRange objects, matching the kind kept in valList.
		memberF7Parameter.setReturnClassName(MemberRange.class.getName());
		memberF7Parameter.setMultiSelect(f7Param.isMulSelect());

		if (f7Param.isF8()) //F8成员选择控件
		{
			NewMemberF7Utils.openF8(formPlugin.getView(), memberF7Parameter, new CloseCallBack(formPlugin, f7Param.getCloseCallBackKey()));
		} else {
			NewMemberF7Utils.openF7(formPlugin.getView(), memberF7Parameter, new CloseCallBack(formPlugin, f7Param.getCloseCallBackKey()));
		}
	}

	@Override
	public String getType() {
		return ItemType.dimension.name();
	}

	@Override
	public String toString() {
		return this.getNumber() + "-" + this.getName();
	}

}
