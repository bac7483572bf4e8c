/*
 * Builds the column layout for the temporary comparison table used in model integration, as the
 * override of the parent's getCopyTableDdl hook. Columns are added in a fixed order: the long
 * primary key fidnew, one column per mapped source dimension, one typed column per mapped target
 * dimension, then the trace, execute, import-id and message columns and two status columns. Each
 * target column's type follows the dimension's dataType attribute. String-like columns use a
 * length read from the data model preset fields for the EMR app and 200 otherwise. The returned
 * map carries the link, table, biz, remark, isDefaultNull and fields keys.
 */
package kd.epm.epdm.business.di.service;

import com.google.common.collect.Lists;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.db.FieldInfo;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.epm.epbs.common.enums.AppTypeEnum;
import kd.epm.epbs.common.enums.BizModelErDataTypeEnum;
import kd.epm.epbs.common.model.bean.BizModelBean;
import kd.epm.epbs.common.model.cache.EpbsModelCache;
import kd.epm.epbs.common.model.cache.EpbsModelCacheHelper;
import kd.epm.epbs.common.util.Pair;
import kd.epm.epdm.business.di.util.DIIntegrationUtil;

/**
 * 中间表处理类
 */
public class DIMidExDataHandleService extends DIMidDataHandleService {

	@Override
	protected Map<String, Object> getCopyTableDdl(String compareTable,
												  String singlemetric, String metricType, String textfield,
												  String textType, Pair<Set<String>, Collection<String>> mappingDim, String dmMainNumber, List<FieldInfo> srcFields) {
		Map<String, Object> params = new HashMap<>();
		params.put("link", dmMainNumber);
		params.put("table", compareTable);
		params.put("biz", "epdm");
		params.put("remark", "");
		params.put("isDefaultNull", true);
		/**
		 * 临时表字段
		 * fidnew、源维度字段、目标维度字段、系统字段(ftraceid、fexecuteid、fimpid、fmsg、fmatchingstatus、folapstatus)
		 */
		List<Map<String, String>> fields = new ArrayList<>(16);

		Map<String, String> fid = new HashMap<>(16);
		fid.put("field", "fidnew");
		//允许负数
		fid.put("datatype", "long");
		fid.put("required", "Y");
		fid.put("isprimary", "Y");
		fields.add(fid);

		for (String srcDim : mappingDim.p1) {
			fields.add(getSrcFieldMap(srcDim));
		}

		// The length lookup runs once per build, before the loop. Outside EMR it returns an empty
		// map, so every string column falls back to nvarchar(200).
		Map<String, Integer> varcharFieldMap = getTargetVarcharFieldLength();

		Map<String, Map<String, Object>> dimAttr = DIIntegrationUtil.getAllDimPair(app, modelId, busModelId).p2;
		for (String targetDim : mappingDim.p2) {
			// attrMap is used without a null check, so every name in mappingDim.p2 must have an
			// entry in the dimension attribute map.
			Map<String, Object> attrMap = dimAttr.get(targetDim);
			BizModelErDataTypeEnum mdDimType = (BizModelErDataTypeEnum) attrMap.get("dataType");
			// Currency, ratio and number dimensions share decimal(34,15): 34 digits in all, 15 of
			// them after the point.
			if (BizModelErDataTypeEnum.CURRENCY == mdDimType
				|| BizModelErDataTypeEnum.RATIO == mdDimType
				|| BizModelErDataTypeEnum.NUMBER == mdDimType) {
				fields.add(getTarFieldMap(targetDim, "decimal(34,15)"));
			} else if (BizModelErDataTypeEnum.STRING == mdDimType || BizModelErDataTypeEnum.ENUMTP == mdDimType) {
				fields.add(getTargetStringFieldMap(targetDim, varcharFieldMap));
			} else if (BizModelErDataTypeEnum.DATETIME == mdDimType) {
				fields.add(getTarFieldMap(targetDim, "timestamp"));
			} else if (BizModelErDataTypeEnum.INTEGER == mdDimType || BizModelErDataTypeEnum.LONG == mdDimType) {
				fields.add(getTarFieldMap(targetDim, "bigint"));
			} else {
				//其他类型按字符串处理
				fields.add(getTargetStringFieldMap(targetDim, varcharFieldMap));
			}
		}

		fields.add(getIndexFieldMap("ftraceid", compareTable));

		fields.add(getIndexFieldMap("fexecuteid", compareTable));

		Map<String, String> fimpid = new HashMap<>(16);
		fimpid.put("field", "fimpid");
		// The fimpid type and length come from the import table's primary key type as mapped by
		// trunDataType2Ck, so they track that key's type.
		Pair<String, String> dataType4Ck = trunDataType2Ck(impTablePkType);
		fimpid.put("datatype", dataType4Ck.p1);
		fimpid.put("datalen", dataType4Ck.p2);
		fimpid.put("required", "N");
		fimpid.put("isprimary", "N");
		fimpid.put("isunique", "N");
		fields.add(fimpid);

		Map<String, String> fmsg = new HashMap<>(16);
		fmsg.put("field", "fmsg");
		fmsg.put("datatype", "text");
		fmsg.put("required", "N");
		fmsg.put("isprimary", "N");
		fmsg.put("isunique", "N");
		fields.add(fmsg);

		fields.add(getStatusFieldMap("fmatchingstatus"));

		fields.add(getStatusFieldMap("folapstatus"));

		params.put("fields", fields);
		return params;
	}

	private Map<String, String> getTargetStringFieldMap(String targetDim, Map<String, Integer> varcharFieldMap){
		// Matching uses the lower-cased dimension name. For example, dimension "Remark" with a
		// preset field "remark" of length 500 gives nvarchar(500); without a match the column is
		// nvarchar(200).
		if (varcharFieldMap.containsKey(targetDim.toLowerCase())){
			int dataLength = varcharFieldMap.get(targetDim.toLowerCase());
			return getTarFieldMap(targetDim, "nvarchar(" + dataLength + ")");
		}
		return getTarFieldMap(targetDim, "nvarchar(200)");
	}

	private Map<String, Integer> getTargetVarcharFieldLength(){
		Map<String, Integer> fieldLengthMap = new HashMap<>();
		// Only the EMR app reads preset lengths; other apps get an empty map.
		if (!AppTypeEnum.EMR.getAppNum().equalsIgnoreCase(app)){
			return fieldLengthMap;
		}
		EpbsModelCache modelCache = EpbsModelCacheHelper.get(modelId);
		BizModelBean bizModel = modelCache.getBizModelById(busModelId);
		Long dataModelId = bizModel.getDataModelId();
		// A business model whose data model id is null or 0 has no preset fields to read, so no
		// lengths are returned.
		if (dataModelId == null || dataModelId == 0){
			return fieldLengthMap;
		}
		QFilter mainModelQf = new QFilter("datamodel", "=", dataModelId);
		QFilter dataTypeQf = new QFilter("datatype", "in", Lists.newArrayList("varchar", "nvarchar"));
		// Reads the varchar and nvarchar preset fields of this data model as field-to-datalen
		// pairs. If a field name appears twice, the later row overwrites the earlier one in the
		// map.
		DynamicObjectCollection varcharFields = QueryServiceHelper.query("epdm_dm_preset",
			"field,datalen", new QFilter[]{mainModelQf, dataTypeQf});
		if (varcharFields.isEmpty()){
			return fieldLengthMap;
		}
		varcharFields.forEach(field -> {
			fieldLengthMap.put(field.getString("field"), field.getInt("datalen"));
		});
		return fieldLengthMap;
	}
}
