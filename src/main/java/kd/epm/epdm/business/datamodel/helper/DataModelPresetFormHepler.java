/*
 * Rebuilds the field list stored in a logical table's resource record and saves it through the
 * standard save operation. It also marks preset data models with whether their physical table
 * exists. The one-argument updateTableModel turns the preset field rows of a data model into field
 * maps and hands them to the two-argument overload. That overload adds an fid field and any
 * table-specific field, gives every field a fresh id, and recomputes the digest format through
 * setDigestFormatForEntity and innerSetDigestFormat. It then saves the resource.
 * initImportDataModel runs on its own and shares no state with these methods.
 */
package kd.epm.epdm.business.datamodel.helper;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.operate.result.IOperateInfo;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.exception.KDBizException;
import kd.bos.id.IDService;
import kd.bos.isc.util.misc.Json;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.epm.epbs.common.constant.epdm.EPDMConstant;
import kd.epm.epbs.common.enums.epdm.DataModelPresetEnum;
import kd.epm.epbs.common.enums.form.EpdmDatamodelEnum;
import kd.epm.epbs.common.util.CollectionUtils;
import kd.epm.epbs.common.util.D;
import kd.epm.epdm.common.constant.EPDMPresetFieldConstant;

public class DataModelPresetFormHepler
{

    /**
     * Entity that holds the preset field rows, one row per field, linked to a data model through
     * its "datamodel" property.
     */
    private static final String EPDM_DATAMODEL_PRESET   = "epdm_dm_preset";

    /**
     * 根据逻辑表的id更新逻辑表模型。
     *
     * @param dataModelId 逻辑表id
     *
     * @return 更新逻辑表模型结果
     */
    public static Map<String, Object> updateTableModel(long dataModelId)
    {

        QFilter filter     = new QFilter("datamodel", "=", dataModelId);
        String  selectProperties = "id,field,content,datatype";
        List<DynamicObject> dynamicObjects = new ArrayList<>(8);
        List<Map<String, Object>> fields = new ArrayList<>(8);
        DynamicObject[] objects = BusinessDataServiceHelper.load(EPDM_DATAMODEL_PRESET,
                selectProperties,
                new QFilter[]{
                        filter
                });
        // With no preset rows, an empty map without "id" or "msg" is returned and the overload is
        // never called, so no exception is raised for an unknown model.
        if (objects == null || objects.length == 0 )
        {
            return new HashMap<>(8);
        }
        else
        {
            dynamicObjects = Arrays.asList(objects);
        }
        if (!dynamicObjects.isEmpty())
        {
            // Every preset row becomes a field map with the private, primary-key and required
            // flags set to "0". The label is taken from the row's content and the data type from
            // its datatype.
            fields = dynamicObjects.stream().map((o) -> {

                Map<String, Object> field = new HashMap<>(16);
                field.put("is_private", "0");
                field.put("is_primary_key", "0");
                field.put("field", o.getString("field"));
                field.put("label", o.getString("content"));
                field.put("is_required", "0");
                field.put("data_type", o.getString("datatype"));

                return field;
            }).collect(Collectors.toList());
        }
        return updateTableModel(dataModelId, fields);
    }

    /**
     * 根据逻辑表的id和字段信息更新逻辑表模型。
     *
     * @param id     逻辑表id
     * @param fields 更新逻辑表模型需要的字段
     *
     * @return 更新逻辑表模型结果
     */
    public static Map<String, Object> updateTableModel(long id, List<Map<String, Object>> fields)
    {

        // An empty list is rejected. The list must also be modifiable, because fid and
        // table-specific fields are added to the caller's list in place.
        if (fields.isEmpty())
        {
            throw new KDBizException(ResManager.loadKDString("fields为空，必须传入字段内容。",
                    "DataModelPresetFormHepler_1",
                    "epm-epml-business",
                    new Object[0]));
        }
        // Looks for a field named exactly "fid". The match is case-sensitive, so a field named
        // "FID" would not prevent a second fid from being added.
        Map<String, Object> fid    = fields.stream().filter((e) -> {return "fid".equals(e.get("field"));})
                .findFirst()
                .orElseGet(() -> {
                    return null;
                });
        if (null == fid)
        {
            // Inserted at index 0 so that fid is always the first field in the saved list.
            fields.add(0, EPDMPresetFieldConstant.FID);
        }
        // Only the voucher and balance preset tables get an extra field appended at the end of the
        // list; any other id gets none.
        if (DataModelPresetEnum.T_EPM_VOUCHER.getId()
                .equals(id))
        {
            fields.add(EPDMPresetFieldConstant.VOUCHER_FPKEYID);
        }
        else if (DataModelPresetEnum.T_EPM_BALANCE.getId()
                .equals(id))
        {
            fields.add(EPDMPresetFieldConstant.BALANCE_FCURRENCYID);
        }
        // The resource must match both the id and the type DataModel.Table; a record with the same
        // id but another type counts as missing.
        QFilter filter = new QFilter("id", "=", id).and("type", "=", "DataModel.Table");
        DynamicObject object = BusinessDataServiceHelper.loadSingle("iscx_resource",
                "id,modifier,modifytime,details_tag",
                new QFilter[]{
                        filter
                });
        if (object == null)
        {
            throw new KDBizException(String.format(ResManager.loadKDString("id为%s的资源不存在。",
                    "DataModelPresetFormHepler_2",
                    "epm-epml-business",
                    new Object[0]), id));
        }
        // Any other keys already in the details JSON are kept; only "fields" and "digest_format"
        // are replaced below.
        Map<String, Object> details = (Map) Json.toObject(object.getString("details_tag"));
        if (details == null)
        {
            details = new HashMap<>(8);
        }
        // 组装字段参数{field,data_type,id,is_private,is_primary_key,is_required,label}
        List<Map<String, Object>> fields_new = new ArrayList<>(fields.size());

        // Each field gets a newly generated id on every update, so field ids in the details change
        // each time the model is rebuilt.
        for (Map<String, Object> field : fields)
        {
            Map<String, Object> temp = new HashMap<>(16);
            temp.put("is_private", D.x(field.get("is_private")));
            boolean is_primary_key = D.x(field.get("is_primary_key"));
            temp.put("is_primary_key", is_primary_key);
            temp.put("field", D.s(field.get("field")));
            temp.put("is_required", D.x(field.get("is_required")));
            temp.put("label", D.s(field.get("label")));
            temp.put("data_type", D.s(field.get("data_type")));
            temp.put("id", D.s(IDService.get()
                    .genLongId()));
            fields_new.add(temp);
        }
        details.put("fields", fields_new);
        // Cleared first so that a digest format from an earlier save does not survive when no
        // digest field remains in the new list.
        details.put("digest_format", "");
        setDigestFormatForEntity(details);
        if (D.s(details.get("digest_format")) == null)
        {
            details.put("digest_format",
                    ResManager.loadKDString("无",
                            "DataModelPresetFormHepler_3",
                            "epm-epml-business",
                            new Object[0]));
        }
        object.set("details_tag", Json.toString(details));
        OperateOption option = OperateOption.create();

        // The "ishasright" variable is passed to the save operation as the string "true".
        option.setVariableValue("ishasright", String.valueOf(true));
        String type = object.getDataEntityType()
                .getName();
        // The entity name comes from the loaded object's type rather than a fixed constant, so the
        // save runs on the same entity that was loaded.
        OperationResult operationResult = OperationServiceHelper.executeOperate("save",
                type,
                new DynamicObject[]{object},
                option);

        // On success the caller gets the id and "success". On failure the first error or
        // validation message is thrown, or the overall result message when there is no detail.
        if (operationResult.isSuccess())
        {
            Map<String, Object> temp = new HashMap<>(2);
            temp.put("id", id);
            temp.put("msg", "success");
            return temp;
        }
        else
        {
            List<IOperateInfo> allErrorOrValidateInfo = operationResult.getAllErrorOrValidateInfo();
            if (!allErrorOrValidateInfo.isEmpty())
            {
                throw new KDBizException(allErrorOrValidateInfo.get(0)
                        .getMessage());
            }
            else
            {
                throw new KDBizException(operationResult.getMessage());
            }
        }
    }

    /**
     * 为实体设置显示摘要格式。
     *
     * @param details 实体详情
     */
    public static void setDigestFormatForEntity(Map<String, Object> details)
    {

        // Details without a List under "fields" are left unchanged, including their existing
        // digest_format.
        Object f = details.get("fields");

        if (f instanceof List)
        {
            List<Map<String, Object>> fields = (List) f;
            Set<String>               df     = new HashSet<>();

            for (Map<String, Object> field : fields)
            {
                String prop_name = D.s(field.get("field"));
                // Six names are matched case-insensitively, but the original spelling is kept. For
                // example, fields "Number" and "fbillno" add "Number" and "fbillno" to the set.
                if ("number".equalsIgnoreCase(prop_name) || "name".equalsIgnoreCase(prop_name)
                        || "billno".equalsIgnoreCase(prop_name) || "FNumber".equalsIgnoreCase(prop_name)
                        || "FName".equalsIgnoreCase(prop_name) || "FBillNo".equalsIgnoreCase(prop_name))
                {
                    df.add(prop_name);
                }
            }
            DataModelPresetFormHepler.innerSetDigestFormat(details, df);
        }
    }

    /**
     * 设置内部摘要格式。
     *
     * @param details 实体详情
     * @param df      摘要字段
     */
    protected static void innerSetDigestFormat(Map<String, Object> details, Set<String> df)
    {

        // An empty set leaves "digest_format" as it is; in updateTableModel that is the empty
        // string set just before.
        if (!df.isEmpty())
        {
            StringBuilder sb    = new StringBuilder();
            // The array follows HashSet iteration order, so the order of fields in the format is
            // not defined.
            String[]      array = df.toArray(new String[0]);

            // The first field is written bare and each later one is wrapped in parentheses. For
            // example, ["number","name","billno"] gives "#{number}(#{name})(#{billno})".
            for (int i = 0; i < array.length; i++ )
            {
                if (i > 0)
                {
                    sb.append('(');
                }
                sb.append("#{");
                sb.append(array[i]);
                sb.append('}');
                if (i > 0)
                {
                    sb.append(')');
                }
            }
            details.put("digest_format", sb.toString());
        }
    }

    /**
     * 初始化导入预设表的“表存在”标识
     *
     * @param mainModelIdList 预设表ID
     */

    public static void initImportDataModel(Set<Long> mainModelIdList)
    {
        // Nothing is loaded or saved when the id set is empty.
        if (CollectionUtils.isEmpty(mainModelIdList))
        {
            return;
        }
        // Full data model objects are loaded by their ids using the data model form's entity type.
        DynamicObject[] mainModelArray = BusinessDataServiceHelper.load(mainModelIdList.toArray(),
                EntityMetadataCache.getDataEntityType(EpdmDatamodelEnum.getFormId()));
        for (DynamicObject dy : mainModelArray)
        {
            String  table       = dy.getString("table");
            String  dbRoute;
            int atSignIndex;
            // 表名可带路由后缀：表名@路由
            if ((atSignIndex =  table.indexOf("@")) >= 0 )
            {
                dbRoute = table.substring(atSignIndex +1 );
                table = table.substring(0,atSignIndex);

            }else {
                // Without a suffix, the default route key is used.
                dbRoute = EPDMConstant.getDBRoute().getRouteKey();
            }
            // 判断逻辑表是否存在，写入字段“表存在”
            boolean tableExists = DB.exitsTable(DBRoute.of(dbRoute),table);
            dy.set("tableexists", tableExists);

        }
        // Every loaded model is written back in one batch after the loop, so the existence flag is
        // refreshed even when it did not change.
        SaveServiceHelper.update(mainModelArray);
    }

}
