/*
 * A range for a field condition that holds a constant value and an optional parameter value;
 * getShowStr turns it into display text.
 */
package kd.epm.epdm.business.fieldrange;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.annotation.JsonTypeName;

import kd.epm.epbs.business.rules.enums.FieldConditionEnum;
import kd.epm.epbs.common.util.StringUtils;

@JsonTypeName("FieldRange")
public class FieldRange extends Range {

	private static final long serialVersionUID = 1L;

	/**
	 * 常量值
	 */
	private String valueStr;

	/**
	 * 参数值
	 */
    @JsonProperty("paramValue")
    private String paramValue;

	public FieldRange() {
		super();
	}

	@Override
	public String getShowStr() {
		// The scope code picks the condition, and a non-empty parameter value wins over the
		// constant. EQUAL shows only the value, IS_NULL and IS_NOT_NULL only the condition name,
		// and any other condition NAME(value), e.g. a condition named X with value 5 shows "X(5)".
		FieldConditionEnum conditionEnum = FieldConditionEnum.getEnumFromCode(String.valueOf(getScope()));
		String displayValue = StringUtils.isNotEmpty(paramValue) ? paramValue : valueStr;
		if (conditionEnum == FieldConditionEnum.EQUAL) {
			return displayValue;
		}
		if (conditionEnum == FieldConditionEnum.IS_NULL || conditionEnum == FieldConditionEnum.IS_NOT_NULL) {
			return conditionEnum.name();
		}
		return conditionEnum.name() + "(" + displayValue + ")";
	}

	public String getValueStr() {
		return valueStr;
	}

	public void setValueStr(String valueStr) {
		this.valueStr = valueStr;
	}

	public String getParamValue() {
		return paramValue;
	}

	public void setParamValue(String paramValue) {
		this.paramValue = paramValue;
	}
}
