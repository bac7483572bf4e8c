/*
 * Runs DDL for a batch of data models against one data link and gathers per-model errors into a
 * single OperationResult. doDDl looks the models up, rejects those that are neither data table nor
 * combined type or that are preset, creates a missing main model, and then runs executeDDl for
 * each model inside TXUtils.required. executeDDl drops an existing table that holds no rows,
 * alters a table that still has rows by adding and deleting the columns found by compareColumns,
 * and otherwise creates the table through createTable and the microservice helper. An error in one
 * model is recorded and the loop moves on, and the writeLog flag given at construction decides
 * whether operation logs are written.
 */
package kd.epm.epdm.business.datamodel.helper;

import com.google.common.collect.Lists;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.cache.ThreadCache;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.operate.result.OperateErrorInfo;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.validate.ErrorLevel;
import kd.bos.entity.validate.ValidateResult;
import kd.bos.exception.KDBizException;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.util.StringUtils;
import kd.epm.epbs.business.mservice.DataModelMsErHelper;
import kd.epm.epbs.business.mservice.EPDMDataResponse;
import kd.epm.epbs.common.bean.IOperationTypeInfo;
import kd.epm.epbs.common.bean.OperationTypeInfo;
import kd.epm.epbs.common.constant.epdm.EPDMConstant;
import kd.epm.epbs.common.database.AbsDataSource;
import kd.epm.epbs.common.database.DDLWrapper;
import kd.epm.epbs.common.database.DbQueryUtils;
import kd.epm.epbs.common.enums.AppTypeEnum;
import kd.epm.epbs.common.enums.DBTypeEnum;
import kd.epm.epbs.common.enums.MultiLangEnumBridge;
import kd.epm.epbs.common.enums.epdm.DataModelPresetEnum;
import kd.epm.epbs.common.enums.epdm.ResourceTypeEnum;
import kd.epm.epbs.common.enums.form.EpdmDatamodelEnum;
import kd.epm.epbs.common.enums.form.EpdmDmPresetEnum;
import kd.epm.epbs.common.util.CollectionUtils;
import kd.epm.epbs.common.util.IDUtils;
import kd.epm.epbs.common.util.OperationLogUtil;
import kd.epm.epbs.common.util.OperationMsgUtil;
import kd.epm.epbs.common.util.Pair;
import kd.epm.epbs.common.util.TXUtils;
import kd.epm.epdm.business.etl.helper.MainModelCreateServiceHelper;
import kd.epm.epdm.business.etl.helper.MainModelFieldServiceHelper;
import kd.epm.epdm.business.etl.helper.MainModelServiceHelper;

/**
 * 执行DDL校验帮助类
 */
public class DataModelExcuteDDLHelper {

    /**
     * 是否记录日志
     */
    private boolean writeLog;

    /**
     * The flag only gates writeLog; results and errors are collected the same way either way.
     */
    public DataModelExcuteDDLHelper(boolean writeLog){
        this.writeLog = writeLog;
    }

    /**
     * Takes data model ids, the number of the data link whose database receives the DDL, and the
     * helper that creates tables; errors for each model are added to the returned result instead
     * of being thrown.
     */
    public OperationResult doDDl( List<Long> resModelIds, String linkNumber, DataModelMsErHelper dataModelMsErHelper) {

        OperationTypeInfo opName = new OperationTypeInfo("ddl",new MultiLangEnumBridge("执行DDL","DataModelExcuteDDLHelper_1","epm-epml-business"));
        MultiLangEnumBridge opDescriotion = null;
        MultiLangEnumBridge successMsg = new MultiLangEnumBridge("执行DDL校验成功。","DataModelExcuteDDLHelper_7","epm-epml-business");

        OperationResult operationResult = new OperationResult();

        // 总校验结果
        ValidateResult validateResult = new ValidateResult();

        // The success text is set before any check runs, and errors are added to this same
        // ValidateResult, so the caller receives this message together with any per-model error
        // entries.
        validateResult.setMessage(successMsg.loadKDString());
        // 无论有无异常都增加此提示
        operationResult.getValidateResult().addValidateError(opName.getName().loadKDString(), validateResult);

        // 根据ID查询数据模型
        Map<Long, DynamicObject> datamodelMap = DataModelServiceHelper.get().queryDataModel(resModelIds);
        // Maps each found model id to its number, which labels every error message and log entry
        // in the loop.
        Map<Long, String>  datamodelIdNumbers = datamodelMap.entrySet().stream().collect(Collectors.toMap(
                e->e.getKey(),
                e -> e.getValue().getString("number")
        ));
        // Ids without a bound main model yield a value that IDUtils.isNull accepts, and the loop
        // creates those main models first.
        Map<Long,Long> dataModelToMain = DataModelPresetHelper.getDataModelMainIdMap(datamodelIdNumbers.keySet());
        // 校验：是数据表，不是预置模型
        for (Map.Entry<Long, String> entry : datamodelIdNumbers.entrySet()) {
            DynamicObject dataModel = datamodelMap.get(entry.getKey());
            // A missing model gets an empty type, which fails both type checks and ends in this
            // error branch.
            String type = null != dataModel ? dataModel.getString("type") : "";
            if (!ResourceTypeEnum.DataTable.getNumber().equals(type) && !ResourceTypeEnum.DataComb.getNumber().equals(type)) {
                opDescriotion = new MultiLangEnumBridge("仅支持数据表类型的数据模型执行DDL，当前类型为“%s”。","DataModelExcuteDDLHelper_3","epm-epml-business",new Object[]{ResourceTypeEnum.get(type).getNumber()});
                addErrInoResult(validateResult, String.format("%s：%s", entry.getValue(), opDescriotion.loadKDString()), entry.getKey());
                writeLog(opName, entry.getValue(), opDescriotion);
                continue;
            }
            // Preset models are skipped with an error even when they are data tables.
            if (DataModelPresetEnum.getDataModelPreset(entry.getKey()) != null) {
                opDescriotion = new MultiLangEnumBridge("预置模型不支持执行ddl。","DataModelExcuteDDLHelper_4","epm-epml-business");
                addErrInoResult(validateResult, String.format("%s：%s", entry.getValue(), opDescriotion.loadKDString()), entry.getKey());
                writeLog( opName, entry.getValue(), opDescriotion);
                continue;
            }
            Long dmMainId = dataModelToMain.get(entry.getKey());
            try {
                // 未绑定主模型数据，先创建，再根据字段类型增量调整
                if (IDUtils.isNull(dmMainId)) {
                    // Creates the main model from the data model, and the next line reloads the id
                    // mapping for this one model so that executeDDl can find the new binding.
                    MainModelCreateServiceHelper.saveEpdmDataModelFromIscx(dataModel,false,null,true);
                    dataModelToMain.putAll(DataModelPresetHelper.getDataModelMainIdMap(Lists.newArrayList(entry.getKey())));
                }
                // Each model runs in its own transaction, so a thrown exception rolls back only
                // that model's DDL work.
                TXUtils.required(tx -> {
                    executeDDl(entry, linkNumber, dataModelMsErHelper, dataModelToMain);
                });
            } catch (KDBizException e) {
                // Business exceptions carry a readable message, so it goes into the result and log
                // as-is; the next catch logs a generic failure text but still puts the raw
                // exception message into the result.
                addErrInoResult(validateResult, String.format("%s：%s", entry.getValue(), e.getMessage()), entry.getKey());
                writeLog(opName, entry.getValue(), OperationMsgUtil.getException(e.getMessage()));
            } catch (Exception e) {
                opDescriotion = new MultiLangEnumBridge("执行DDL失败。", "DataModelExcuteDDLPlugin_2", "epm-epml-formplugin");
                addErrInoResult(validateResult, String.format("%s：%s", entry.getValue(), e.getMessage()), entry.getKey());
                writeLog(opName, entry.getValue(), opDescriotion);
            }
        }
        // Returned even when every model failed; only errors from the lookups before the loop can
        // escape this method.
        return operationResult;
    }

    private void executeDDl( Map.Entry<Long, String> entry, String linkNumber, DataModelMsErHelper dataModelMsErHelper, Map<Long, Long> dataModelToMain) {
        DynamicObject cfg = MainModelServiceHelper.getLink(linkNumber);
        String dbRoute = EPDMConstant.getDBRoute().getRouteKey();
        // The data source comes from the link configuration and the EPDM route key; a null source
        // stops this model with an error naming the link's name and number.
        AbsDataSource ds = DbQueryUtils.getDataSource(cfg, dbRoute);
        if(null==ds){
            throw new KDBizException(String.format(ResManager.loadKDString(
                    "数据源“%1$s”（%2$s），获取数据链接失败。",
                    "MainModelCreateServiceHelper_1",
                    "epm-epml-business",
                    new Object[0]),
                    cfg.get("name"),
                    cfg.get("number")));
        }
        DDLWrapper ddlWrapper = DDLWrapper.factory(ds);
        // Loads the main model bound to this data model; its table, id and number drive every
        // later step.
        DynamicObject mainModel = BusinessDataServiceHelper.loadSingle(dataModelToMain.get(entry.getKey()), EpdmDatamodelEnum.getFormId());
        String table = mainModel.getString(EpdmDatamodelEnum.table.name());
        Long mainModelId = mainModel.getLong(EpdmDatamodelEnum.id.name());
        String mainModelNumber = mainModel.getString(EpdmDatamodelEnum.number.name());
        // 判断表是否存在
        boolean tableExists = ddlWrapper.tableExists(ds, table);
        // Puts the isDefaultNull flag into the thread cache before any table is dropped, altered
        // or created; this method never removes it.
        ThreadCache.put("isDefaultNull", "1");
        // 表存在，判断是否有数据，无则先删除
        if (tableExists) {
            // An existing table with no rows is dropped and treated as absent, so the create
            // branch below rebuilds it from the current model definition.
            int count = MainModelCreateServiceHelper.hasData(mainModelId, null, linkNumber, dbRoute);
            if (count <= 0) {
                // 删除表
                MainModelCreateServiceHelper.dropTable(table, linkNumber, dbRoute);
                tableExists = false;
            }
        }
        // 表存在修改，否则新建
        if (tableExists) {
            // 校验字段属性是否有修改
            List<String> columnsNames = ddlWrapper.getColumnNames(ds, table);
            Pair<List<String>, List<String>> pair = compareColumns(dataModelToMain.get(entry.getKey()), columnsNames);
            // With rows present only columns can be added or deleted, so if the names already
            // match both ways there is nothing to apply and the model fails with the message that
            // only descriptions may change.
            if (CollectionUtils.isEmpty(pair.p1)&&CollectionUtils.isEmpty(pair.p2)) {
                throw new KDBizException(String.format(ResManager.loadKDString(
                        "“%1$s”数据模型在数据库已经存在数据，不允许修改字段除描述外的其他属性，如：长度、是否必填等。",
                        "DataModelExcuteDDLHelper_11",
                        "epm-epml-business",
                        new Object[0]
                        ),
                        mainModelNumber));
            }

            if (CollectionUtils.isNotEmpty(pair.p1)) {
                // in p1 add column
                DynamicObjectCollection  fields = DataModelPresetHelper.queryPreset(mainModelId);

                for (DynamicObject presetField : fields){
                    // The preset field name is lower-cased with Locale.ROOT so it matches the
                    // lower-case names in p1.
                    if(pair.p1.contains( presetField.getString(EpdmDmPresetEnum.field.name()).toLowerCase(Locale.ROOT))){
                        Map<String, Object> params = MainModelCreateServiceHelper.createComCols(presetField);
                        // resMainId is set to the data model id, not the main model id.
                        params.put("resMainId", entry.getKey());
                        MainModelFieldServiceHelper.add(mainModelId, linkNumber, null, Collections.singletonList(params),false);
                    }
                }
            }
            // Delete the columns in p2
            Set<String> fields = new HashSet<>(4);
            // Copying p2 into a set drops duplicate names; delete is called even when p2 is empty.
            fields.addAll(pair.p2);
            MainModelFieldServiceHelper.delete(mainModelId, fields);
        } else {
            // 检查数据表是否存在主建
            if((ds.getType()==DBTypeEnum.SELF|| ds.getType()==DBTypeEnum.CURRENTDB)){
                // The primary-key rule is checked only for SELF and CURRENTDB data sources; other
                // source types go to createTable without it.
                if(! isHasPrimaryKey(mainModelId)){
                    throw new KDBizException(String.format(ResManager.loadKDString(
                            "苍穹平台规范要求创建数据表必须指定主键，请设置”%1$s“数据模型的主键字段。",
                            "DataModelExcuteDDLHelper_9",
                            "epm-epml-business",
                            new Object[0]),
                            entry.getValue()));
                }
            }

            createTable(dataModelMsErHelper, linkNumber, mainModelNumber, mainModelId);
        }
    }

    /**
     * 创建表
     *
     * @param dataModelMsErHelper
     * @param linkNumber
     * @param dmMainNumber
     * @param dmMainId
     */
    protected void createTable(DataModelMsErHelper dataModelMsErHelper, String linkNumber, String dmMainNumber,Long dmMainId) {
        OperationTypeInfo opName = new OperationTypeInfo("ddl",new MultiLangEnumBridge("执行DDL","DataModelExcuteDDLHelper_1","epm-epml-business"));
        MultiLangEnumBridge successMsg = new MultiLangEnumBridge("执行DDL成功。","DataModelExcuteDDLHelper_2","epm-epml-business");
        // Does nothing, without error or log, when the helper is null or the main model number is
        // empty.
        if (null != dataModelMsErHelper && StringUtils.isNotEmpty(dmMainNumber)) {
            EPDMDataResponse<Map<String, Object>> response = null;
            try {
                boolean isCK = EPDMConstant.isClickHouse(linkNumber);
                // True only for a ClickHouse link whose main model is a data table; the same flag
                // goes into both the create and the reverse calls.
                boolean ddlCkByTable = ddlCkByTable(isCK, dmMainId);

                Map<String, Object> params = getCreateParams(dmMainNumber, linkNumber);
                setDdlCkByTable(params, ddlCkByTable);

                // An unsuccessful response becomes a KDBizException, which the first catch
                // rethrows unchanged.
                response = dataModelMsErHelper.create(params);
                if (!response.isSuccess()) {
                    throw new KDBizException(response.getMessage());
                }
                // After a successful create on ClickHouse, reverse parameters are fetched for the
                // main model and sent through iscReverse with the same DDLCkByTable flag.
                if(response.isSuccess()&&isCK){
                    // 回收参数
                    Map<String, Object> reverseParam = dataModelMsErHelper.getIscReverseParam(dmMainId, linkNumber);
                    setDdlCkByTable(reverseParam, ddlCkByTable);
                    response = dataModelMsErHelper.iscReverse(reverseParam);
                }
                writeLog(opName, dmMainNumber, successMsg);
            } catch (KDBizException e) {
                throw e;// 抛出，进行事务的回滚
            } catch (Exception e) {
                // Any other exception is logged with its message and then replaced by a business
                // exception that names the main model, so callers see one exception type.
                writeLog(opName, dmMainNumber, OperationMsgUtil.getException(e.getMessage()));
                // 抛出，进行事务的回滚
                throw new KDBizException(String.format(ResManager.loadKDString(
                        "%1$s执行DDL失败。",
                        "DataModelExcuteDDLHelper_10",
                        "epm-epml-business",
                        new Object[0]),
                        dmMainNumber));
            }
        }
    }

    /**
     * 获取接口入参
     *
     * @param number
     * @param linkNumber
     * @return
     */
    protected Map<String, Object> getCreateParams(String number, String linkNumber) {
        // Holds the number and link keys; setDdlCkByTable later adds a third.
        HashMap<String, Object> params = new HashMap<>(2);
        params.put("number", number);
        params.put("link", linkNumber);
        return params;
    }

    /**
     * 以两边小写形式进行比较
     *
     * @return p1 为新增、p2 为删除
     */
    public Pair<List<String>, List<String>> compareColumns(Long mainId,
                                                           List<String> tableColumns) {

        // Both sides are lower-cased so the comparison ignores case. Example: table columns F_ID,
        // F_AMT, _SYS_VER and preset fields f_id, f_name give add [f_name] and delete [f_amt],
        // while _sys_ver is ignored.
        List<String> tableColumnsLower = tableColumns.stream().map(String::toLowerCase).collect(Collectors.toList());
        // These system columns are never reported for deletion even when no preset field matches
        // them.
        Set<String> ignoreFieldSet = new HashSet<>(Arrays.asList(new String[]{"f_sys_primary","_sys_primary","_sys_ver","is_deleted"}));
        DynamicObjectCollection  fields = DataModelPresetHelper.queryPreset(mainId);
        List<String> presetFields = fields.stream().map(e-> e.getString(EpdmDmPresetEnum.field.s()).toLowerCase(Locale.ROOT)).collect(Collectors.toList());
        //新增字段
        List<String> addFieldList = presetFields.stream().filter(e->!tableColumnsLower.contains(e)).collect(Collectors.toList());
        //删除字段
        List<String> delFieldList = tableColumnsLower.stream().filter(e->!presetFields.contains(e) && !ignoreFieldSet.contains(e)).collect(Collectors.toList());

        // The add list keeps preset order, the delete list keeps table-column order, and either
        // list may be empty.
        return Pair.onePair(addFieldList, delFieldList);
    }

    /**
     * Returns true at the first preset field flagged as primary; a model with no preset fields
     * returns false.
     */
    private boolean isHasPrimaryKey(Long dmMainId){
        DynamicObjectCollection  fields = DataModelPresetHelper.queryPreset(dmMainId);

        for(DynamicObject dy: fields ){
            if(dy.getBoolean(EpdmDmPresetEnum.isprimary.name())){
                return true;
            }
        }
        return false;
    }

    /**
     * 添加异常结果
     * @param validateResult
     * @param errorMsg
     * @param pkValue
     */
    protected void addErrInoResult(ValidateResult validateResult, String errorMsg, Object pkValue){
        // Each error has an empty code, Error level, and the data model id as its key, so the
        // caller can match errors to models.
        OperateErrorInfo errorInfo = new OperateErrorInfo("", ErrorLevel.Error, pkValue);
        errorInfo.setMessage(errorMsg);
        validateResult.addErrorInfo(errorInfo);
    }

    /**
     * 根据数据模式写入日志
     * @param opName
     * @param number
     * @param opDescriotion
     */
    protected void writeLog( IOperationTypeInfo opName, String number,MultiLangEnumBridge opDescriotion) {
        // When logging is off, every writeLog call returns here and nothing is recorded.
        if(!writeLog){
            return;
        }
        // Logs under the app id from getBizAppId and the epdm_dm entity; subclasses can change the
        // app id by overriding getBizAppId.
        OperationLogUtil.writeLog(getBizAppId(), "epdm_dm", opName, opDescriotion);
    }

    /**
     * 返回业务大类标识
     * @return
     */
    protected String getBizAppId(){
        return AppTypeEnum.EPDM.getAppNum();
    }

    /**
     * 根据类型和数据模型判断是否按表执行ddl
     * @return
     */
    protected boolean ddlCkByTable(boolean isCk,Long dmMainId){
        // Reads the main model row by id to get its type.
        DynamicObject dmObject=QueryServiceHelper.queryOne(EpdmDatamodelEnum.getFormId(), EpdmDatamodelEnum.get().selectFields(),new QFilter[]{
                new QFilter(EpdmDatamodelEnum.id.name(),"=", dmMainId)});
        // A combined-type model or a non-ClickHouse link gives false.
        return isCk&& Objects.equals(EpdmDatamodelEnum.type.getString(dmObject), ResourceTypeEnum.DataTable.getNumber());
    }

    protected void setDdlCkByTable(Map<String, Object> params,boolean ddlCkByTable){
        // Writes under the key DDLCkByTable, replacing any earlier value in the map.
        params.put("DDLCkByTable",ddlCkByTable);
    }
}
