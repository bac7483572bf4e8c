package kd.epm.epdm.business.etl.helper;
import com.google.common.collect.Lists;

import java.math.BigDecimal;
import java.util.Date;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import kd.bos.cache.ThreadCache;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.exception.KDBizException;
import kd.bos.form.IFormView;
import kd.bos.metadata.dao.MetadataDao;
import kd.bos.metadata.entity.businessfield.BasedataField;
import kd.bos.metadata.entity.commonfield.BigIntField;
import kd.bos.metadata.entity.commonfield.CheckBoxField;
import kd.bos.metadata.entity.commonfield.DateTimeField;
import kd.bos.metadata.entity.commonfield.DecimalField;
import kd.bos.metadata.entity.commonfield.Field;
import kd.bos.metadata.entity.commonfield.TextField;
import kd.bos.servicehelper.MetadataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.epm.epbs.business.mservice.DataModelMsErHelper;
import kd.epm.epbs.common.enums.AppTypeEnum;
import kd.epm.epbs.common.enums.ErTableColEnum;
import kd.epm.epbs.common.enums.epdm.DataModelFieldDataTypeEnum;
import kd.epm.epbs.common.enums.model.MDDimTypeEnum;
import kd.epm.epbs.common.form.CustomizedFormBuilder;
import kd.epm.epbs.common.util.D;
import kd.epm.epbs.common.util.StringUtils;
import kd.epm.epdm.business.datamodel.helper.DataModelExcuteDDLHelper;
import kd.epm.epdm.business.di.bo.DIResult;
import kd.epm.epdm.business.di.enums.DimMappTypeEnum;
import kd.epm.epdm.business.di.service.DISaveConfigService;
import kd.epm.epdm.business.etl.service.AbstractDISchemeBoService;
import kd.epm.epdm.business.etl.service.DISchemeBoServiceFactory;
import kd.epm.epdm.common.util.IDataModelUtils;

public class EPDMETLTaskHelper {

    /**
     * 目标表字段  转为字段集合
     * @param task
     * @return
     */
    public static DynamicObjectCollection tarFieldsToCollection(DynamicObject task){
        // Insertion-ordered set of the target field names; addCommonFields uses it to skip any
        // common field the target already defines, so none is added twice.
        Set<String> tarFieldSet = new LinkedHashSet<>(16);
        DynamicObjectCollection tarFields = task.getDynamicObjectCollection("tar_fields");
        // Rows are built on the epdm_dm_preset entity type with no parent, so the result is a
        // standalone field list.
        DynamicObjectCollection collection = new DynamicObjectCollection(MetadataServiceHelper.getDataEntityType("epdm_dm_preset"),null);
        for(DynamicObject tarField : tarFields){
            String field = tarField.getString("field_name_tar");
            String dataType = tarField.getString("data_type_tar");
            dataType = DataModelFieldDataTypeEnum.iscxToEpdmType(dataType);
            tarFieldSet.add(field);
            DynamicObject dynamicObject = collection.addNew();
            dynamicObject.set("field",field);
            dynamicObject.set("content",tarField.getString("field_label_tar"));
            dynamicObject.set("datatype",dataType);
            dynamicObject.set("required",false);
            // Only a field named exactly "fid" is marked primary here; addCommonFields then forces
            // its type to long.
            dynamicObject.set("isprimary",field.equals("fid"));
            if (DataModelFieldDataTypeEnum.VARCHAR.name().equalsIgnoreCase(dataType) ||
                    DataModelFieldDataTypeEnum.NVARCHAR.name().equalsIgnoreCase(dataType)){
                // Every varchar and nvarchar target field gets a fixed length of 200; other types
                // are given no length.
                dynamicObject.set("datalen", 200);
            }
        }
        // Common fields are appended after all target fields, so they always come last in the
        // returned collection.
        addCommonFields(collection,tarFieldSet);
        return collection;
    }


    /**
     * 目标表 字段 添加公共字段 (fid,fbatchno,fcreatetime,collecttask)
     * @param collection
     * @param modelFieldSet
     */
    private static void addCommonFields(DynamicObjectCollection collection,Set<String> modelFieldSet){
        // fid
        if (modelFieldSet == null || modelFieldSet.contains("fid")){
            // With a null set, or when the target already has fid, no fid row is added; instead
            // any row named fid (in any letter case) has its type forced to long, whatever type
            // was mapped from the source.
            for(DynamicObject row : collection){
                if("fid".equalsIgnoreCase(row.getString("field"))){
                    row.set("datatype", "long");
                }
            }
        }else {
            DynamicObject dynamicObject = collection.addNew();
            dynamicObject.set("field","fid");
            dynamicObject.set("content","fid");
            dynamicObject.set("datatype","long");
            dynamicObject.set("required",false);
            dynamicObject.set("isprimary",true);
        }
        // A null set adds none of fbatchno, fcreatetime or the collect task column; only fid
        // handling runs in that case.
        if (modelFieldSet != null && !modelFieldSet.contains("fbatchno")) {
            // fbatchno
            DynamicObject dynamicObject = collection.addNew();
            dynamicObject.set("field", "fbatchno");
            dynamicObject.set("content", "fbatchno");
            dynamicObject.set("datatype", "varchar");
            dynamicObject.set("required", false);
            dynamicObject.set("isprimary", false);
            dynamicObject.set("datalen", 50);
        }
        if (modelFieldSet != null && !modelFieldSet.contains("fcreatetime")){
            // fcreatetime
            DynamicObject dynamicObject = collection.addNew();
            dynamicObject.set("field","fcreatetime");
            dynamicObject.set("content","fcreatetime");
            dynamicObject.set("datatype","datetime");
            dynamicObject.set("required",false);
            dynamicObject.set("isprimary",false);
        }
        if (modelFieldSet != null && !modelFieldSet.contains(ErTableColEnum.COLLECTTASK.getCode())) {
            // collecttask
            DynamicObject dynamicObject = collection.addNew();
            dynamicObject.set("field", ErTableColEnum.COLLECTTASK.getCode());
            dynamicObject.set("content", ErTableColEnum.COLLECTTASK.getCode());
            dynamicObject.set("datatype", "varchar");
            dynamicObject.set("datalen", 50);
            dynamicObject.set("required", false);
            dynamicObject.set("isprimary", false);
        }
    }

    /**
     * 执行DDL
     * @param resModelId
     */
    private static void executeDDL(Long resModelId){
        DynamicObject databaselink = getMidTableDbLink();
        List<Long> resModelIds = Lists.newArrayList(resModelId);
        String linkNumber = databaselink.getString("number");
        DataModelMsErHelper dataModelMsErHelper = new DataModelMsErHelper();
        dataModelMsErHelper.init(AppTypeEnum.EPDM.getAppNum(),"epdm_dm_excuteddl");
        // The flag is put into the thread cache before the DDL runs and is not cleared in this
        // method.
        ThreadCache.put("isDefaultNull", "1");
        new DataModelExcuteDDLHelper(true).doDDl(resModelIds,linkNumber,dataModelMsErHelper);
    }

    /**
     * 根据目标表的属性 自动设置 映射类型
     * @param view
     * @param model
     * @param row
     */
    public static void changeMappedType(IFormView view,IDataModel model,int row){
        String mappingEntriesName = EtlMappingHelper.getTarMappingEntriesName(model);
        String columnNamePrefix = EtlMappingHelper.isChangeMidView(model) ? "mid2_" : "";
        DynamicObjectCollection mappingEntry = model.getEntryEntity(mappingEntriesName);
        Map<String,String> mdDimTypeMap = getTarFieldDimType(model);
        // A negative row recomputes every mapping row; a non-negative row must be a valid index
        // into the mapping entry.
        if(row>=0){
            DynamicObject mapping = (DynamicObject)mappingEntry.get(row);
            changeMappedTypeOneRow(mapping,mdDimTypeMap, columnNamePrefix);
        }else{
            for(DynamicObject mapping:mappingEntry){
                changeMappedTypeOneRow(mapping,mdDimTypeMap, columnNamePrefix);
            }
        }
        // Enable states are reapplied after the types change, and only then is the entry refreshed
        // in the view.
        enableTarColumn(view,model);
        view.updateView(mappingEntriesName);
    }

    /**
     * 根据目标表的属性 自动设置 映射类型（单行）  columnNamePrefix 列名前缀
     * @param mapping
     * @param mdDimTypeMap
     */
    public static void changeMappedTypeOneRow(DynamicObject mapping,Map<String,String> mdDimTypeMap, String columnNamePrefix) {
        if(mapping == null){
            return;
        }
        String columnName_mappedtype = columnNamePrefix + "mappedtype";
        String columnName_tar_column  = columnNamePrefix + "tar_column";
        String columnName_src_column  = columnNamePrefix + "src_column";
        String columnName_fixed_value  = columnNamePrefix + "fixed_value";
        // Rows the user set to SPECIAL are never overwritten.
        if(DimMappTypeEnum.SPECIAL.getCode().equals(mapping.getString(columnName_mappedtype))){
            return;
        }
        String tarColumn = mapping.getString(columnName_tar_column);
        // Order of precedence: a measure FMONEY column, then a fixed value, then a source column,
        // else the type is cleared. The first match wins, so a fixed value beats a source column.
        if ("FMONEY".equalsIgnoreCase(tarColumn)
                && mdDimTypeMap.containsKey(tarColumn)
                && MDDimTypeEnum.MEASURE.getType().equals(mdDimTypeMap.get(tarColumn))){
            mapping.set(columnName_mappedtype, DimMappTypeEnum.MEASURE.getCode());
        }else if(StringUtils.isNotEmpty(mapping.getString(columnName_fixed_value))){
            mapping.set(columnName_mappedtype, DimMappTypeEnum.TARGET_DEFAULT.getCode());
        }else if(StringUtils.isNotEmpty(mapping.getString(columnName_src_column))) {
            // Only a comma after the first character counts: "a,b" becomes COMBO, while ",a" or
            // "a" becomes SIMPLE.
            if (tarColumn.indexOf(",") > 0) {
                mapping.set(columnName_mappedtype, DimMappTypeEnum.COMBO.getCode());
            } else {
                mapping.set(columnName_mappedtype, DimMappTypeEnum.SIMPLE.getCode());
            }
        }else{
            mapping.set(columnName_mappedtype, "");
        }
    }


    /**
     * 发布多数据源的中间表
     * 1.更新 数据模型并执行ddl
     * 2.更新表映射
     * 3.发布 汇总模型
     * 4.生成中间表自定义表单
     * @param etlTaskInfo
     */
    public static void deployMultiDsTarget(DynamicObject etlTaskInfo){
        //1.更新 数据模型并执行ddl
        genDataModelAndDdl(etlTaskInfo);
        //2.更新表映射
        EtlMappingHelper.saveMidTableMapping(etlTaskInfo);
        //3.发布 汇总模型
        genGroupingAggrModel();
        //4.生成中间表自定义表单
        buildMidTableCustomizedForm(etlTaskInfo);
        // The task is saved only after all four steps return; an exception in any step skips the
        // save.
        SaveServiceHelper.save(new DynamicObject[]{etlTaskInfo});
    }


    /**
     * 构建 中间表自定义表单
     * @param etlTaskInfo
     */
    public static void buildMidTableCustomizedForm(DynamicObject etlTaskInfo){
        //多数据源中间表 生成或加载表单模型
        String number = getMultiDsMidTable(etlTaskInfo);
        CustomizedFormBuilder customizedFormBuilder;
        // An existing form is reloaded and the fields are added to it; only a new form gets the
        // table name "t_" plus its number.
        if(MetadataDao.checkNumber(number)){
            customizedFormBuilder = CustomizedFormBuilder.loadFormModelMeta(number);
        }else{
            customizedFormBuilder = new CustomizedFormBuilder();
            customizedFormBuilder.setFormNumber(number);
            customizedFormBuilder.setFormName(number);
            customizedFormBuilder.setBizAppNum("epdm");
            customizedFormBuilder.setTableName("t_"+number);
            customizedFormBuilder.setParentFormId(null);
            customizedFormBuilder.setBizUnitNum("epdm_etl_dynamic");
            customizedFormBuilder.setFormModelType("BaseFormModel");
            customizedFormBuilder.createNewMetadata();
        }
        DynamicObjectCollection entries = getFieldEntry(etlTaskInfo);
        if(entries != null && entries.size() > 0){
            String field, content, datatype;
            for (DynamicObject row : entries) {
                field = row.getString("field");
                // fid is never added as a form field.
                if ("fid".equalsIgnoreCase(field)){
                    continue;
                }
                content = row.getString("content");
                datatype = row.getString("datatype");
                // Type mapping: long and integer become BigIntField, datetime becomes
                // DateTimeField, decimal becomes DecimalField, and every other type, including
                // varchar, becomes TextField.
                switch (datatype) {
                    case "long":
                        customizedFormBuilder.addEntityField(
                                searchFormFieldType(Long.class),
                                null,
                                field, content, field,
                                null);
                        break;
                    case "datetime":
                        customizedFormBuilder.addEntityField(
                                searchFormFieldType(Date.class),
                                null,
                                field, content, field,
                                null);
                        break;
                    case "integer":
                        customizedFormBuilder.addEntityField(
                                searchFormFieldType(Integer.class),
                                null,
                                field, content, field,
                                null);
                        break;
                    case "decimal":
                        customizedFormBuilder.addEntityField(
                                searchFormFieldType(BigDecimal.class),
                                null,
                                field, content, field,
                                null);
                        break;
                    default:
                        customizedFormBuilder.addEntityField(
                                searchFormFieldType(String.class),
                                null,
                                field, content, field,
                                null);
                        break;
                }
            }
        }
        customizedFormBuilder.deployMetadata();
    }

    /**
     * Wrapper and primitive types map alike, for example Long and long both give BigIntField; any
     * class not listed falls back to TextField.
     */
    public static Class<? extends Field> searchFormFieldType(Class<?> propertyType) {
        if (propertyType == BigDecimal.class || propertyType == Double.class || propertyType == Double.TYPE) {
            return DecimalField.class;
        } else if (propertyType == Integer.class || propertyType == Integer.TYPE || propertyType == Long.class
                || propertyType == Long.TYPE) {
            return BigIntField.class;
        } else if (propertyType == DynamicObject.class) {
            return BasedataField.class;
        } else if (propertyType == Date.class) {
            return DateTimeField.class;
        } else if (propertyType == Boolean.class || propertyType == Boolean.TYPE) {
            return CheckBoxField.class;
        } else {
            return TextField.class;
        }
    }


    /**
     * 根据数据源信息生成收集方案并保存
     * @param etlTaskInfo
     */
    public static void saveDiConfig(DynamicObject etlTaskInfo){
        AbstractDISchemeBoService diSchemeBOService= DISchemeBoServiceFactory.getDISchemeBoService(etlTaskInfo);
        DISaveConfigService diSaveConfigService=new DISaveConfigService();
        DIResult diResult=diSaveConfigService.saveConfig(diSchemeBOService.buildDiSchemeBO());
        // A failed save of the collection scheme is surfaced as a business exception carrying the
        // result message.
        if(!diResult.isSuccess()){
            throw new KDBizException(diResult.getMessage());
        }
    }

    /**
     * 目标相关的字段设置是否可编辑
     * @param view
     * @param model 
     */
    public static void enableTarColumn(IFormView view,IDataModel model){
        if(isMultiDsTarget(model)){
            List<String> tarFields = IDataModelUtils.getEntryColValueList(model,"tar_fields",
                    "field_name_tar");
            Map<String,String> tarDimTypeMap = getTarFieldDimType(model);
            String tarEntriesName = EtlMappingHelper.getTarMappingEntriesName(model);
            DynamicObjectCollection mappingEntries = model.getEntryEntity(tarEntriesName);
            boolean changeView = EtlMappingHelper.isChangeMidView(model);
            String tarColumnName = changeView ? "mid2_tar_column" : "tar_column";
            String memberMapColumnName = changeView ? "mid2_membermap" : "membermap";
            // The loop index doubles as the view row index for setEnable, so it must follow the
            // entry order of mappingEntries.
            for(int i=0;i<mappingEntries.size();i++){
                String tarColumn = ((DynamicObject)mappingEntries.get(i)).getString(tarColumnName);
                if(tarFields.contains(tarColumn)){
                    view.setEnable(Boolean.FALSE,i,tarColumnName);
                    // Removing the name means only the first mapping row that targets a given
                    // field is locked; a later row with the same target column stays editable.
                    tarFields.removeIf(f->f.equals(tarColumn));
                }
                // Member mapping is locked on every row whose target column is a measure
                // dimension, whether or not its target column was locked.
                if(tarDimTypeMap.containsKey(tarColumn) && MDDimTypeEnum.MEASURE.getType().equals(tarDimTypeMap.get(tarColumn))){
                    view.setEnable(Boolean.FALSE,i,memberMapColumnName);
                }
            }
        }
    }

    /**
     * 来源是多数据源
     * @param object
     * @return
     */
    public static boolean isMultiDsSrc(Object object){
        return "multids".equals(getSrc(object));
    }

    /**
     * 来源是webapi
     * @param object
     * @return
     */
    public static boolean isWebAPISrc(Object object){
        return "webapi".equals(getSrc(object));
    }

    /**
     * 来源是新建实体
     * @param object
     * @return
     */
    public static boolean isNewEntitySrc(Object object){
        return "entity".equals(getSrc(object));
    }

    /**
     * 获取来源类型
     * @param object
     * @return
     */
    public static String getSrc(Object object){
        // Objects that are neither a data model nor a dynamic object give "", so every isXxxSrc
        // check returns false for them.
        String srcType = "";
        if(object instanceof IDataModel){
            IDataModel model = (IDataModel)object;
            srcType = D.s(model.getValue("sourcetype"));
        }else if (object instanceof DynamicObject){
            DynamicObject dy = (DynamicObject)object;
            srcType = dy.getString("sourcetype");
        }
        return srcType;
    }

    /**
     * 判断数据连接是否为self类型
     * @param databaseLink 数据连接
     * @return
     */
    public static boolean isSelf(DynamicObject databaseLink){
        // databaseLink must not be null; the match on "self" is case-sensitive.
        return "self".equals(databaseLink.getString("database_type"));
    }
    
    /**
     * 多数据源 来源/目标 相关字段的显示隐藏
     * isSrc 是否为来源
     * @param view
     * @param model
     */
    public static void multiDsVisible(IFormView view,IDataModel model,boolean isSrc){
        // Nothing is shown or hidden unless the chosen side (source or target) is
        // multi-data-source.
        if (isSrc && !EPDMETLTaskHelper.isMultiDsSrc(model)) {
            return;
        }
        if(!isSrc && !EPDMETLTaskHelper.isMultiDsTarget(model)){
            return;
        }
        String linkField = isSrc ? "linksrc" : "linktar";
        String appField = isSrc ? "appsrc" : "apptar";
        String modelField = isSrc ? "modelsrc" : "modeltar";
        String multiDsField = isSrc ? "multidssrc" : "multids";
        String dataModelField = isSrc ? "datamodesrc" : "datamodetar";
        String dataModelNameField = isSrc ? "basedatapropfield" : "basedatapropfield1";
        String bizModelSrcBaseData = isSrc ? "bizmodelsrc_basedata" : "bizmodeltar_basedata";
        // 先隐藏相关字段
        view.setVisible(Boolean.FALSE,appField,modelField,dataModelField,dataModelNameField,multiDsField,
                bizModelSrcBaseData);
        // 多数据源 源端，链接字段显示隐藏
        if(isSrc){
            DynamicObject linkSrc = (DynamicObject)model.getValue(linkField);
            // The link panel is shown or hidden only for the source side.
            view.setVisible(EPDMETLTaskHelper.isMultiDbLink(linkSrc),new String[]{"flexpanelap7"});
        }
        // The other-data-center check applies only to the source; the target always takes the
        // app-and-model branch.
        if (isSrc && srcIsOtherDataCenter(model))
        {
            view.setVisible(Boolean.TRUE,appField,dataModelField);
        }else{
            view.setVisible(Boolean.TRUE,appField,modelField);
            String appSrc = D.s(model.getValue(appField));
            // With no app chosen, only the app and model fields stay visible.
            if (StringUtils.isEmpty(appSrc)){
                return;
            }
            AppTypeEnum appTypeEnum = AppTypeEnum.getEnumByAppnum(appSrc);
            // Only EMR shows the data model fields and only BGMD shows the business model field;
            // other apps show neither.
            if (appTypeEnum == AppTypeEnum.EMR) {
                view.setVisible(Boolean.TRUE,dataModelField,dataModelNameField);
            }else if(appTypeEnum == AppTypeEnum.BGMD){
                view.setVisible(Boolean.TRUE,bizModelSrcBaseData);
            }
        }
    }

    /**
     * 来源单据数据是否是其他数据中心的数据
     * @param object
     * @return
     */
    public static boolean srcIsOtherDataCenter(Object object){
        // Unsupported object types give null here, which D.x then has to interpret.
        return D.x(getObjectValue(object, "otherdc"));
    }

    /**
     * 获取对象字段信息
     * @param object
     * @param key
     * @return
     */
    public static Object getObjectValue(Object object ,String key){
        if(object instanceof IDataModel){
            IDataModel model = (IDataModel)object;
            return model.getValue(key);
        }else if (object instanceof DynamicObject){
            DynamicObject dy = (DynamicObject)object;
            return dy.get(key);
        }
        // Any other object type yields null rather than an exception.
        return null;
    }

    
}
