/*
 * Describes one mapping from a source column to a target column, with an optional fixed value,
 * aggregate function and value-conversion rule. An init method fills it from a row (plain keys or
 * keys sharing a prefix) or from plain strings, and keeps the rule only as its number. initVcRule
 * must run afterwards to resolve that number against a map of rule rows and attach a concrete rule
 * object. Target column names are always lowercased with Locale.ROOT, so the stored name does not
 * depend on the default locale. None of the init methods set isGroupBy or aggrExpr; only their
 * setters do.
 */
package kd.epm.epdm.business.etl.vo.iscx.field;

import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.Locale;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.epm.epdm.business.etl.vo.iscx.flow.CatalogEnum;
import kd.epm.epdm.business.etl.vo.iscx.flow.VcRuleType;
import kd.epm.epdm.business.etl.vo.iscx.node.ConstLookupTable;
import kd.epm.epdm.business.etl.vo.iscx.node.JavaRule;
import kd.epm.epdm.business.etl.vo.iscx.node.NodeUtil;
import kd.epm.epdm.business.etl.vo.iscx.node.ScriptRule;
import kd.epm.epdm.business.etl.vo.iscx.node.SqlRule;
import kd.epm.epdm.business.etl.vo.iscx.node.ValueConvertRule;

public class MappingEntry implements IField {

	@JsonProperty(value = "vc_number")
	private String vcNumber;

	@JsonProperty(value = "vc_rule")
	private ValueConvertRule vcRule;

	@JsonProperty(value = "aggr_fn")
	private String aggrFn;

	@JsonProperty(value = "fixed_value")
	private String fixedValue;

	@JsonProperty(value = "tar_column")
	private String tarColumn;

	@JsonProperty(value = "tar_desc")
	private String tarDesc;

	@JsonProperty(value = "src_column")
	private String srcColumn;

	@JsonProperty(value = "src_desc")
	private String srcDesc;

	@JsonProperty(value = "vc_rule_type")
	private String ruleType;
	@JsonProperty(value = "is_group_by")
	private String isGroupBy;
	@JsonProperty(value = "aggr_expr")
	private String aggrExpr;

	public MappingEntry() {
		super();
	}

	@Override
	public MappingEntry init(final DynamicObject obj) {
		// tar_column must be present, since toLowerCase is called on it directly; the rule number
		// is read from the vc_rule key into vcNumber.
		this.setTarColumn(obj.getString("tar_column").toLowerCase(Locale.ROOT));
		this.setTarDesc(obj.getString("tar_desc"));
		this.setFixedValue(obj.getString("fixed_value"));
		this.setSrcColumn(obj.getString("src_column"));
		this.setSrcDesc(obj.getString("src_desc"));
		this.setAggrFn(obj.getString("aggr_fn"));
		this.setVcNumber(obj.getString("vc_rule"));

		return this;
	}

	/**
	 * Reads the same keys as init with the prefix put in front, so prefix e_ reads e_tar_column,
	 * e_src_column and so on.
	 */
	public MappingEntry initByPrefix(final DynamicObject obj, final String prefix) {
		this.setTarColumn(obj.getString(prefix + "tar_column").toLowerCase(Locale.ROOT));
		this.setTarDesc(obj.getString(prefix + "tar_desc"));
		this.setFixedValue(obj.getString(prefix + "fixed_value"));
		this.setSrcColumn(obj.getString(prefix + "src_column"));
		this.setSrcDesc(obj.getString(prefix + "src_desc"));
		this.setAggrFn(obj.getString(prefix + "aggr_fn"));
		this.setVcNumber(obj.getString(prefix + "vc_rule"));

		return this;
	}

	/**
	 * Builds a mapping with no fixed value and an empty rule number; tar must not be null.
	 */
	public MappingEntry initByMultiDs(final String src, final String srcDesc, final String tar,
			final String tarDesc, final String aggrFn) {
		this.setTarColumn(tar.toLowerCase(Locale.ROOT));
		this.setTarDesc(tarDesc);
		this.setFixedValue("");
		this.setSrcColumn(src);
		this.setSrcDesc(srcDesc);
		this.setAggrFn(aggrFn);
		this.setVcNumber("");

		return this;
	}

	/**
	 * Does nothing when vcNumber is not a key of ruleMap. The key and comb types, like any type
	 * not listed, leave vcRule and ruleType unset.
	 */
	public void initVcRule(final DynamicObject task,
			final Map<String, DynamicObject> ruleMap) {
		final String number = this.getVcNumber();
		if (ruleMap.containsKey(number)) {
			final DynamicObject obj = ruleMap.get(number);
			final String type = obj.getString("type");
			switch (type) {
			case "constant":
				this.setRuleType(VcRuleType.ConstLookupTable.getName());
				ConstLookupTable constLookupTable = new ConstLookupTable(
						CatalogEnum.DataMapping);

				// The rule is stored before NodeUtil.setValueConvertRule runs, because that call
				// receives it through getVcRule(); the type-specific fields are filled in
				// afterwards.
				this.setVcRule(constLookupTable);
				NodeUtil.setValueConvertRule(this.getVcRule(), task, obj);
				final DynamicObjectCollection tlbs = obj
						.getDynamicObjectCollection("constant_entity");
				// An absent or empty constant_entity collection leaves the table tag unset.
				if (null != tlbs && !tlbs.isEmpty()) {

					// Table rows are joined as "src:tar" lines. Rows (A→1, B→2) give "A:1\nB:2",
					// and no separator is added before the first row.
					StringBuilder tlb_tag = new StringBuilder();
					for (final DynamicObject tlb : tlbs) {
						if (tlb_tag.length() == 0) {
							tlb_tag.append(tlb.getString("src")).append(':')
									.append(tlb.getString("tar"));
						} else {
							tlb_tag.append("\n").append(tlb.getString("src")).append(':')
									.append(tlb.getString("tar"));
						}
					}
					constLookupTable.setTlbTag(tlb_tag.toString());
				}
				break;
			case "key":
				break;
			case "SQL":
				this.setRuleType(VcRuleType.SQLRule.getName());
				final SqlRule sqlRule = new SqlRule(CatalogEnum.DataMapping);
				this.setVcRule(sqlRule);
				NodeUtil.setValueConvertRule(this.getVcRule(), task, obj);
				// script_tag supplies the SQL body and script supplies its title; the script case
				// below reads the same two keys.
				sqlRule.setSql(obj.getString("script_tag"));
				sqlRule.setSqlTitle(obj.getString("script"));
				break;
			case "script":
				this.setRuleType(VcRuleType.ScriptRule.getName());
				final ScriptRule scriptRule = new ScriptRule(CatalogEnum.DataMapping);
				this.setVcRule(scriptRule);
				NodeUtil.setValueConvertRule(this.getVcRule(), task, obj);
				scriptRule.setScript(obj.getString("script_tag"));
				scriptRule.setScriptTitle(obj.getString("script"));
				break;
			case "java":
				this.setRuleType(VcRuleType.JavaRule.getName());
				final JavaRule javaRule = new JavaRule(CatalogEnum.DataMapping);
				this.setVcRule(javaRule);
				NodeUtil.setValueConvertRule(this.getVcRule(), task, obj);
				// Java rules copy only the class name.
				javaRule.setClassName(obj.getString("class_name"));
				break;
			case "comb":
				break;
			}
		}
	}

	public String getVcNumber() {
		return this.vcNumber;
	}

	public void setVcNumber(final String vcNumber) {
		this.vcNumber = vcNumber;
	}

	public String getRuleType() {
		return this.ruleType;
	}

	public void setRuleType(final String ruleType) {
		this.ruleType = ruleType;
	}

	public ValueConvertRule getVcRule() {
		return this.vcRule;
	}

	public void setVcRule(final ValueConvertRule vcRule) {
		this.vcRule = vcRule;
	}

	public String getAggrFn() {
		return this.aggrFn;
	}

	public void setAggrFn(final String aggrFn) {
		this.aggrFn = aggrFn;
	}

	public String getFixedValue() {
		return this.fixedValue;
	}

	public void setFixedValue(final String fixedValue) {
		this.fixedValue = fixedValue;
	}

	public String getTarColumn() {
		return this.tarColumn;
	}

	public void setTarColumn(final String tarColumn) {
		this.tarColumn = tarColumn;
	}

	public String getTarDesc() {
		return this.tarDesc;
	}

	public void setTarDesc(final String tarDesc) {
		this.tarDesc = tarDesc;
	}

	public String getSrcColumn() {
		return this.srcColumn;
	}

	public void setSrcColumn(final String srcColumn) {
		this.srcColumn = srcColumn;
	}

	public String getSrcDesc() {
		return this.srcDesc;
	}

	public void setSrcDesc(final String srcDesc) {
		this.srcDesc = srcDesc;
	}

	public String getIsGroupBy() {
		return this.isGroupBy;
	}

	public void setIsGroupBy(final String isGroupBy) {
		this.isGroupBy = isGroupBy;
	}

	public String getAggrExpr() {
		return this.aggrExpr;
	}

	public void setAggrExpr(final String aggrExpr) {
		this.aggrExpr = aggrExpr;
	}
}
