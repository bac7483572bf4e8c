/*
 * Maps one filter condition between a platform DynamicObject and JSON keys prefixed filter_. init
 * reads a configured filter row and chooses how the value is stored from the isvar flag and the
 * compare type. initByApiResult builds a condition from an API parameter row, always with a
 * variable value and with empty brackets and link. Both return this, so they can be chained after
 * construction.
 */
package kd.epm.epdm.business.etl.vo.iscx.field;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.google.common.collect.Lists;

import java.util.Locale;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.util.StringUtils;
import kd.epm.epdm.common.enums.CompareTypeEnum;

public class FilterField implements IField {
	
	/**
	 * Has no JsonProperty, so Jackson uses the default name taken from the getter.
	 */
	private String id;

	@JsonProperty(value = "filter_link")
	private String link;

	@JsonProperty(value = "filter_label")
	private String label;

	@JsonProperty(value = "filter_value_fixed")
	private Object valueFixed;

	@JsonProperty(value = "filter_column")
	private String column;

	@JsonProperty(value = "filter_compare")
	private String compare;

	@JsonProperty(value = "filter_left_bracket")
	private String leftBracket;

	@JsonProperty(value = "filter_right_bracket")
	private String rightBracket;

	@Override
	public FilterField init(final DynamicObject obj) {
		this.setId(obj.getString("id"));
		this.setLink(obj.getString("filter_link"));
		this.setLabel(obj.getString("filter_label"));
		this.setColumn(obj.getString("filter_column"));
		String compare = obj.getString("filter_compare");
		
		// Resolved once from the raw compare string, which setCompare later stores unchanged.
		CompareTypeEnum compareTypeEnum = CompareTypeEnum.get(compare);
		// For a variable filter the stored value always begins with <%. A configured value that
		// already starts that way is kept; otherwise one is built from the column and the compare
		// type.
		if (obj.getBoolean("isvar")) {
			if (!StringUtils.isEmpty(obj.getString("filter_value_fixed"))
					&& obj.getString("filter_value_fixed").startsWith("<%")) {
				this.setValueFixed(obj.getString("filter_value_fixed"));
			} else {
				final CompareTypeEnum compareType = CompareTypeEnum
						.get(obj.getString("filter_compare"));
				// Example: column t.org whose compare resolves to EQ gives t.org_EQ, lowercased to
				// t.org_eq, dots replaced to t_org_eq, stored as <%t_org_eq%>.
				String value = (obj.getString("filter_column") + "_"
						+ compareType.name()).toLowerCase(Locale.ROOT);
				if (!StringUtils.isEmpty(value)) {
					value = value.replace(".", "_");
				}
				value = "<%" + value + "%>";
				this.setValueFixed(value);
			}

		} else if (CompareTypeEnum.IN == compareTypeEnum
				|| CompareTypeEnum.NOT_IN == compareTypeEnum) {
			// Splits on commas with no trimming, so a,b, c becomes [a, b,  c] with the leading
			// space kept.
			this.setValueFixed(
					Lists.newArrayList(obj.getString("filter_value_fixed").split(",")));
		} else {
			this.setValueFixed(obj.getString("filter_value_fixed"));
		}
		this.setCompare(compare);
		this.setLeftBracket(obj.getString("filter_left_bracket"));
		this.setRightBracket(obj.getString("filter_right_bracket"));
		return this;
	}

	/**
	 * The value is always the variable form: parameter org with param_is_multiple true gives
	 * <%org_in%>. Unlike init, dots are not replaced, and compare holds the enum's getName()
	 * rather than a raw row string.
	 */
	public FilterField initByApiResult(final DynamicObject obj) {
		this.setId(obj.getString("id"));
		this.setLeftBracket("");
		this.setRightBracket("");
		this.setLink("");
		this.setColumn(obj.getString("param_field_name"));
		this.setLabel(obj.getString("param_field_label"));
		final boolean isMultiValue = obj.getBoolean("param_is_multiple");
		final CompareTypeEnum compareType = isMultiValue ? CompareTypeEnum.IN
				: CompareTypeEnum.EQ;

		String value = (obj.getString("param_field_name") + "_"
				+ compareType.name()).toLowerCase(Locale.ROOT);
		value = "<%" + value + "%>";
		this.setValueFixed(value);

		this.setCompare(compareType.getName());
		return this;
	}

	public String getId() {
		return this.id;
	}

	public void setId(final String id) {
		this.id = id;
	}

	public String getLink() {
		return this.link;
	}

	public void setLink(final String link) {
		this.link = link;
	}

	public String getLabel() {
		return this.label;
	}

	public void setLabel(final String label) {
		this.label = label;
	}

	public Object getValueFixed() {
		return this.valueFixed;
	}

	public void setValueFixed(final Object valueFixed) {
		this.valueFixed = valueFixed;
	}

	public String getColumn() {
		return this.column;
	}

	public void setColumn(final String column) {
		this.column = column;
	}

	public String getCompare() {
		return this.compare;
	}

	public void setCompare(final String compare) {
		this.compare = compare;
	}

	public String getLeftBracket() {
		return this.leftBracket;
	}

	public void setLeftBracket(final String leftBracket) {
		this.leftBracket = leftBracket;
	}

	public String getRightBracket() {
		return this.rightBracket;
	}

	public void setRightBracket(final String rightBracket) {
		this.rightBracket = rightBracket;
	}

}
