/*
 * Builds the column layout for the temporary comparison table in table integration, where target
 * columns come from the physical target table rather than from model dimensions. After fidnew and
 * the source dimension columns, each target-table column except the system primary key becomes
 * f<name>_t, and numeric columns also get an f<name>_sum companion. The trace, execute, import-id,
 * message and status columns are then added as in the model variant. The target table and its DB
 * route are read from the scheme parameters.
 */
package kd.epm.epdm.business.di.service;

import com.google.common.collect.Lists;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.db.DBRoute;
import kd.bos.db.FieldInfo;
import kd.epm.epbs.common.enums.epdm.DataModelFieldDataTypeEnum;
import kd.epm.epbs.common.util.D;
import kd.epm.epbs.common.util.Pair;
import kd.epm.epdm.business.di.ctx.DIContextParam;
import kd.epm.epdm.business.di.output.DITableOutput;
import kd.epm.epdm.business.di.util.DIIntegrationUtil;

/**
 * 中间表处理类-表集成
 */
public class DIMidTableDataHandleService extends DIMidDataHandleService {
	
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
		 * 临时表字段包含
		 * fidnew、源维度字段、目标表字段(数值字段另加汇总字段)、系统字段
		 */
		List<Map<String, String>> fields = new ArrayList<>(16);
		
		// fidnew is the required long primary key, with empty length and unique flags.
		fields.add(getFieldMap("fidnew", "long", "", "Y", "Y", ""));
		
		for (String srcDim : mappingDim.p1) {
			fields.add(getSrcFieldMap(srcDim));
		}

		String tarTable = DIIntegrationUtil.getSchemeParamValue(scheme, DIContextParam.TAR_TABLE);
		String tarDbRoute = DIIntegrationUtil.getSchemeParamValue(scheme, DIContextParam.TAR_DBROUTE);
		List<FieldInfo> tarTableFieldInfoList = DIIntegrationUtil.getFieldInfo(DBRoute.of(tarDbRoute), tarTable);

		// Only the system primary key column is skipped. The check is an exact, case-sensitive
		// name match.
		List<String> ignoreDim = Lists.newArrayList(DITableOutput.FIELD_SYS_PRIMARY);

		for (FieldInfo fieldInfo : tarTableFieldInfoList) {
			if (ignoreDim.contains(fieldInfo.getFieldName())) {
				continue;
			}
			// The whole name is lower-cased after wrapping, so a target column "Amount" becomes
			// "famount_t".
			String targetFieldName = ("f" + fieldInfo.getFieldName() + "_t").toLowerCase();
			// 将目标表字段类型转换为epdm字段类型
			String targetFieldType = DataModelFieldDataTypeEnum.iscxToEpdmType(fieldInfo.getDataType());
			String targetFieldLen = D.s(Long.valueOf(fieldInfo.getDataLength()));

			// A non-positive length is replaced only for varchar and nvarchar; for example,
			// nvarchar with length 0 becomes "200". Other types keep the reported length string,
			// even when it is 0 or negative.
			if (fieldInfo.getDataLength() <= 0 && ("varchar".equalsIgnoreCase(targetFieldType)
					|| "nvarchar".equalsIgnoreCase(targetFieldType))) {
				targetFieldLen = "200";
			}
			fields.add(getFieldMap(targetFieldName, targetFieldType, targetFieldLen, "N", "N", "N"));

			// The _sum column reuses the _t column's type and length; for example, "amount" gives
			// "famount_sum".
			if(DataModelFieldDataTypeEnum.isNumberType(fieldInfo.getDataType())){
				String targetFieldNameSum = ("f" + fieldInfo.getFieldName() + "_sum").toLowerCase();
				fields.add(getFieldMap(targetFieldNameSum, targetFieldType, targetFieldLen, "N", "N", "N"));
			}


		}
		
		fields.add(getIndexFieldMap("ftraceid", compareTable));
		fields.add(getIndexFieldMap("fexecuteid", compareTable));
		
		Pair<String, String> dataType4Ck = trunDataType2Ck(impTablePkType);
		fields.add(getFieldMap("fimpid", dataType4Ck.p1, dataType4Ck.p2, "N", "N", "N"));
		
		fields.add(getFieldMap("fmsg", "text", "", "N", "N", "N"));
		
		fields.add(getStatusFieldMap("fmatchingstatus"));
		fields.add(getStatusFieldMap("folapstatus"));
		
		params.put("fields", fields);
		return params;
	}

	/**
	 * All six keys are always filled, so datalen and isunique are present even when passed as
	 * empty strings.
	 */
	private Map<String, String> getFieldMap(String fieldName, String dataType,
			String dataLen, String isRequired, String isPrimary, String isUnique) {
		Map<String, String> fieldMap = new HashMap<>();
		fieldMap.put("field", fieldName);
		fieldMap.put("datatype", dataType);
		fieldMap.put("datalen", dataLen);
		fieldMap.put("required", isRequired);
		fieldMap.put("isprimary", isPrimary);
		fieldMap.put("isunique", isUnique);
		return fieldMap;
	}
}
