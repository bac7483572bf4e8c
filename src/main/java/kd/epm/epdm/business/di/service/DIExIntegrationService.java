/*
 * Runs integration for a table whose dimension, extension and metric values sit in lower-case
 * f<name>_t columns. The constructor splits the model's dimension attributes into
 * dimension/extension fields, metrics, must-input fields and extension-only fields, and the other
 * methods read these sets. Mapping fills each target map from simple mappings first, then from
 * defaults, then marks must-input gaps as failed. A grouped query then finds matched rows that
 * have identical dimension values, and one update per id batch writes each group's aggregated
 * metrics back to those rows. Rows read back are keyed by dimension, plus the row id.
 */
package kd.epm.epdm.business.di.service;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.ObjectUtils;
import kd.bos.orm.query.QFilter;
import kd.epm.epbs.business.mservice.BizDataModelRequest;
import kd.epm.epbs.business.mservice.BizTableRequest;
import kd.epm.epbs.common.enums.BizModelErDataTypeEnum;
import kd.epm.epbs.common.log.EpbsLogFactory;
import kd.epm.epbs.common.log.WatchLogger;
import kd.epm.epbs.common.util.D;
import kd.epm.epbs.common.util.Pair;
import kd.epm.epdm.business.di.ctx.DIIIntegrateContext;
import kd.epm.epdm.business.di.ctx.IRow;
import kd.epm.epdm.business.di.ctx.IValueItem;
import kd.epm.epdm.business.di.ctx.ValueItem;
import kd.epm.epdm.business.di.output.DIExIntegrateOutPut;
import kd.epm.epdm.business.di.output.DIIOutput;
import kd.epm.epdm.business.di.util.DIIntegrationUtil;
import kd.epm.epdm.business.di.util.StringUtils;

/**
 * EX表集成处理
 *
 */
public class DIExIntegrationService extends AbstractDIIntegrateService {

	protected static WatchLogger log = EpbsLogFactory.getWatchLogInstance(true, DIExIntegrationService.class);
	/**
	 * 所有维度字段
	 */
	protected Set<String> dimAndExtendFieldSet;
	/**
	 * Dimensions that must end up with a target value; a missing one sets matchingstatus to false.
	 */
	protected Set<String> mustInputSet;
	/**
	 * Sorted copy of dimAndExtendFieldSet, so getAllNeedTarDim gives a stable order.
	 */
	protected List<String> dimAndExtendFieldList;

	/**
	 * Lower-cased dimAndExtendFieldSet, built on the first getAllTarDimLow call and reused after
	 * that.
	 */
	private Set<String> allTarDimLowCache;
	/**
	 * Caches the column name for each dimension, e.g. "Entity" -> "fentity_t".
	 */
	private final Map<String,String> tarFieldKeyCache=new HashMap<>(16);

	public DIExIntegrationService(DIIIntegrateContext ctx) {
		super(ctx);
		// allDimAttrMap, metricSet and exButNotBaseSet are inherited fields; allDimAttrMap must be
		// set first because the split below is derived from it.
		this.allDimAttrMap = DIIntegrationUtil.getAllDimPair(_ctx.getApp(), _ctx.getModel().p1, _ctx.getBusModel().p1).p2;
		Map<String, Set<String>> dimAndExtendAttr = DIIntegrationUtil.getDimAndExtendAttr(this.allDimAttrMap);
		this.dimAndExtendFieldSet = dimAndExtendAttr.get("dimAndExtendFieldSet");
		this.metricSet = dimAndExtendAttr.get("metricSet");
		this.mustInputSet = dimAndExtendAttr.get("mustInputSet");
		this.exButNotBaseSet =  dimAndExtendAttr.get("extButNotBaseSet");
		this.dimAndExtendFieldList = dimAndExtendFieldSet.stream().sorted().collect(Collectors.toList());
	}

	/**
	 * 执行其它规则匹配
	 *
	 */
	@Override
	protected List<Map<String, Object>> matchOtherMapping(Map<String, Object> originalMap, List<String> allDims, IRow row) {
		// 固定映射
		List<Map<String, Object>> targetMapList = this.fillSimpleMapping(originalMap, allDims, row);
		// Defaults must be applied before the match check, or fillMatchResult would flag
		// dimensions that a default would have filled.
		for (Map<String, Object> targetMap : targetMapList) {
			// 默认映射
			this.fillDefault(targetMap, allDims);
			// 设置匹配结果
			this.fillMatchResult(targetMap, allDims);
		}
		return targetMapList;
	}

	@Override
	protected void fillDefault(Map<String, Object> targetMap, List<String> allDims) {
		// 默认映射
		Map<String, List<String>> defMapping = _ctx.getDefMapping();
		String dimTarKey;
		for (String dim : allDims) {
			dimTarKey = tarKey(dim);
			// A value already set by the simple mapping wins; defaults only fill gaps.
			if (targetMap.containsKey(dimTarKey)) {
				continue;
			}

			List<String> def = defMapping.get(dim);
			// With no default, a must-input dimension marks the row unmatched here;
			// fillMatchResult adds its message later.
			if (ObjectUtils.isEmpty(def)) {
				if (this.isMustInput(dim)) {
					targetMap.put("matchingstatus", false);
				}

				continue;
			}
			// Only the first configured default member is used, and getObjectValue turns it into
			// the stored value.
			String tarMem = def.get(0);
			Object objValue = this.getObjectValue(dim, tarMem);
			targetMap.put(dimTarKey, objValue);
		}
	}
	@Override
	protected void fillMatchResult(Map<String, Object> targetMap, List<String> allDims) {
		for (String dim : allDims) {
			if (StringUtils.isEmpty(D.s(targetMap.get(this.tarKey(dim)))) && this.isMustInput( dim) ) {
				targetMap.put("matchingstatus", false);
				String msg = (String) targetMap.getOrDefault("msg", "");
				// Messages build up across failing dimensions, one sentence for each.
				msg += String.format(ResManager.loadKDString("目标“%s维度”匹配失败。", "EPDMDIIntegrationService_9", "epm-epml-business", new Object[0]), dim);
				// The text is cut at 2000 characters, so when many dimensions fail the later
				// messages can be lost.
				targetMap.put("msg", msg.length() > 2000 ? msg.substring(0, 2000) : msg);
			}
		}
	}

	@Override
	protected boolean isMustInput(String dim){
		return this.mustInputSet.contains(dim);
	}
	@Override
	protected DIIOutput getOutput(){
		return new DIExIntegrateOutPut(this._ctx);
	}

	@Override
	protected List<String> getAllNeedTarDim(){
		return this.dimAndExtendFieldList;
	}

	/**
	 * Builds an aggregate query over this execution's matched rows that have no message, grouped
	 * by every dimension/extension column.
	 */
	@Override
	protected BizTableRequest buildSumSql(String convertTable){
		BizTableRequest tableRequest = new BizTableRequest(convertTable, dbRoute.getRouteKey(), null);
		List<BizDataModelRequest.SelectField> selects = new ArrayList<>(16);
		// 分录行
		BizDataModelRequest.SelectField fidnewField=new BizDataModelRequest.SelectField("fidnew", "maxfid");
		// The largest fidnew in each group comes back as maxfid and is later written to ftraceid.
		fidnewField.setFunc("max");
		selects.add(fidnewField);
		for (String str : this.metricSet) {
			BizModelErDataTypeEnum dataType = this.getDataType(str);
			// For example, metric "Amount" gives column famount_t with alias m_amount, the key
			// that buildUpdateSql reads back.
			String field = "f" + str + "_t";
			field = field.toLowerCase();
			String alias = "m_" + str;
			alias = alias.toLowerCase();
			BizDataModelRequest.SelectField selectField=new BizDataModelRequest.SelectField(field, alias);
			// Numeric types are summed; other types, such as text and dates, take the max value in
			// the group.
			if (BizModelErDataTypeEnum.NUMBER == dataType
					|| BizModelErDataTypeEnum.CURRENCY == dataType
					|| BizModelErDataTypeEnum.RATIO == dataType
					|| BizModelErDataTypeEnum.INTEGER == dataType
					|| BizModelErDataTypeEnum.LONG == dataType
			) {
				selectField.setFunc("sum");
			} else {
				selectField.setFunc("max");
			}
			selects.add(selectField);
		}
		String countStr = "";
		StringBuilder groupSb = new StringBuilder();
		int index = 0;
		for (String str : this.dimAndExtendFieldSet) {
			String field = "f" + str + "_t";
			field = field.toLowerCase();
			BizDataModelRequest.SelectField selectField=new BizDataModelRequest.SelectField(field, field);
			selects.add( selectField);
			// countStr ends as the last field in the set's iteration order, and the count column
			// is that field name plus "c".
			countStr = field;
			// group by
			index++;
			// A comma follows every field but the last, e.g. fields a, b and c give
			// "fa_t,fb_t,fc_t".
			if (index == this.dimAndExtendFieldSet.size()) {
				groupSb.append(field);
			} else {
				groupSb.append(field).append(",");
			}
		}
		// count
		BizDataModelRequest.SelectField countField=new BizDataModelRequest.SelectField(countStr, countStr + "c");
		countField.setFunc("count");
		selects.add( countField);
		// where
		List<QFilter> filters = new ArrayList<>();
		QFilter filter = new QFilter("fexecuteid","=", this.executeId);
		QFilter filter1 = new QFilter("fmatchingstatus","=", '1');
		QFilter filter2 = QFilter.isNull("fmsg");
		filters.add(filter);
		filters.add(filter1);
		filters.add(filter2);

		tableRequest.setSelects(selects);
		tableRequest.setFilters(filters);
		tableRequest.setGroup(groupSb.toString());
		// Page size is set to Integer.MAX_VALUE so every group comes back in one page.
		tableRequest.getPager().setPageSize(Integer.MAX_VALUE);

		// having
		List<QFilter> having = new ArrayList<>();
		// Only groups with more than one row are returned; a single row has nothing to merge.
		QFilter countHaving=new QFilter("count(1)",">",1);
		having.add(countHaving);
		tableRequest.setHaving(having);

		return tableRequest;
	}

	@Override
	protected Set<String> getAllTarDimLow(){
		if(this.allTarDimLowCache==null){
			allTarDimLowCache= this.dimAndExtendFieldSet.stream().map(String::toLowerCase).collect(Collectors.toSet());
		}
		return this.allTarDimLowCache;
	}

	@Override
	protected List<Pair<String,Object[]>> buildUpdateSql( Map<String,Object> value,String convertTable){
		List<Pair<String,Object[]>> sqlList=new ArrayList<>(16);
		Long maxfid = (Long) value.get("maxfid");
		StringBuilder groupidBuilder=(StringBuilder)value.get("groupids");
		if(groupidBuilder==null||groupidBuilder.length()==0){
			return sqlList;
		}
		// Drops the builder's last character, a trailing separator, e.g. "11,12," -> "11,12".
		String groupids = groupidBuilder.substring(0, groupidBuilder.length() - 1);
		List<String> groupidsList = this.getGroupidsList( groupids);
		// Each string from getGroupidsList becomes the IN list of its own update statement.
		for (String groupid : groupidsList) {
			List<Object> params=new ArrayList<>(16);
			StringBuilder sb=new StringBuilder();
			sb.append("update ").append(convertTable);
			// Every row in the group gets the same ftraceid, maxfid.
			sb.append( " set ftraceid").append(" = ").append(maxfid);
			for (String str : this.metricSet) {
				BizModelErDataTypeEnum dataType = this.getDataType(str);
				if (BizModelErDataTypeEnum.CURRENCY == dataType
						|| BizModelErDataTypeEnum.RATIO == dataType
						|| BizModelErDataTypeEnum.INTEGER == dataType
						|| BizModelErDataTypeEnum.LONG == dataType
						|| BizModelErDataTypeEnum.NUMBER == dataType
				) {
					Object dataValue = value.get(("m_"+str).toLowerCase());
					// Numbers are written into the SQL text, so 12.500 becomes "12.5" and 1000
					// stays "1000" rather than "1E+3"; a null value appends the SQL literal null.
					if (dataValue instanceof BigDecimal) {
						dataValue = ((BigDecimal) dataValue).stripTrailingZeros().toPlainString();
					}
					sb.append( ",f").append(str).append("_t").append( " = ").append(dataValue);
				} else if (BizModelErDataTypeEnum.DATETIME == dataType) {
					// 日期类型以参数方式传入
					sb.append( ",f").append(str).append("_t").append( " = ? ");
					// Dates are bound as parameters, and params is filled in the same order as the
					// ? markers.
					params.add(value.get(("m_"+str).toLowerCase()));
				} else {
					// 文本值以参数方式传入，避免拼接引号
					sb.append( ",f").append(str).append("_t").append( " = ? ");
					params.add(value.get(("m_"+str).toLowerCase()));
				}
			}

			sb.append(" where fidnew in (").append(groupid).append(");");
			sqlList.add(Pair.onePair(sb.toString(),params.toArray()));
		}
		return sqlList;
	}
	@Override
	protected IValueItem getValueItem(DataSet dataSet, Row row){
		ValueItem valueItem=new ValueItem();
		for (String dim : this.allDim) {
			Object value = row.get(this.getTarFieldKey(dim));
			if (value instanceof BigDecimal) {
				value = ((BigDecimal) value).stripTrailingZeros();
			}
			valueItem.setProperty(dim, value);
		}

		// 组拼处理，更新时批量更新 分录行信息
		valueItem.setProperty("idnew", D.l(row.get("fidnew")));
		return valueItem;
	}
	private String getTarFieldKey(String dim){
		return tarFieldKeyCache.computeIfAbsent(dim,d-> ("f" + d + "_t").toLowerCase() );
	}
}
