/*
 * Writes the context's value list as rows into a relational table named by the scheme's
 * parameters, using batched parameterized inserts of up to 50000 rows per batch. Columns are the
 * target dimensions, set up in beforeOutput, followed by any of four special columns the table
 * actually has. Each property is converted to decimal, integer or long when the table's column
 * type calls for it. The special columns are filled with a generated id, the ETL task id, the
 * batch number and the current time. No transaction is opened in this class.
 */
package kd.epm.epdm.business.di.output;

import com.google.common.collect.Lists;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.FieldInfo;
import kd.bos.id.ID;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.epm.epbs.common.enums.epdm.DataModelFieldDataTypeEnum;
import kd.epm.epbs.common.util.BatchProcessHelper;
import kd.epm.epbs.common.util.D;
import kd.epm.epdm.business.di.ctx.DIContextParam;
import kd.epm.epdm.business.di.ctx.DIIIntegrateContext;
import kd.epm.epdm.business.di.ctx.ValueItem;
import kd.epm.epdm.business.di.ctx.ValueList;
import kd.epm.epdm.business.di.util.DIIntegrationUtil;

public class DITableOutput extends AbstractDIOutput {

    public final static String FIELD_SYS_PRIMARY = "f_sys_primary";
    // 归集任务id
    public final static String FIELD_COLLECTTASK = "fcollecttask";
    // 归集批次号
    public final static String FIELD_BATCHNO = "fbatchno";
    // 归集时间
    public final static String FIELD_COLLECTTIME = "fcollecttime";

    /**
     * Its order fixes the order in which special columns are appended after the dimension columns.
     */
    public final static List<String> specialFieldList = Lists.newArrayList(FIELD_SYS_PRIMARY,FIELD_COLLECTTASK,FIELD_BATCHNO,FIELD_COLLECTTIME);

    public DITableOutput(DIIIntegrateContext ctx) {
        super(ctx);
    }

    @Override
    protected void beforeOutput(){
        // Replaces the inherited dimension list with all target dimensions; each dimension's index
        // is its position in that list.
        dimNumbers = new ArrayList<>(_ctx.getAllTarDim());
        dimIndexMap = new HashMap<>(dimNumbers.size());
        int i = 0;
        for (String dimNumber : dimNumbers) {
            dimIndexMap.put(dimNumber,i);
            i++;
        }
    }

    @Override
    protected void doOutput() {
        ValueList valueList = _ctx.getValueList();
        if(valueList == null || valueList.isEmpty()){
           return;
        }
        // The scheme is loaded by the schema id, and its parameters give the database route and
        // the target table name.
        DynamicObject schemeDyn = BusinessDataServiceHelper.loadSingle(_ctx.getSchema().p1,"epdm_discheme");
        String database = DIIntegrationUtil.getSchemeParamValue(schemeDyn, DIContextParam.TAR_DBROUTE);
        DBRoute dbRoute = new DBRoute(database);
        String table = DIIntegrationUtil.getSchemeParamValue(schemeDyn, DIContextParam.TAR_TABLE);
        List<FieldInfo> fieldInfoList = DIIntegrationUtil.getFieldInfo(dbRoute,table);
        // Maps column name to its metadata; when a name repeats, the first entry is kept.
        Map<String,FieldInfo> fieldInfoMap = fieldInfoList.stream().collect(Collectors.toMap(FieldInfo::getFieldName, fieldInfo -> fieldInfo, (a , b) -> a));
        // Holds indexes only for special columns; dimension columns are found through dimIndexMap.
        Map<String,Integer> fieldIndexMap = new HashMap<>(16);
        List<String> fieldList = new ArrayList<>(10);
        fieldList.addAll(dimNumbers);
        // 插入特殊字段
        for (String fieldName : specialFieldList) {
            // A special column is added only if the table has it and it is not already a dimension
            // column, in which case it is filled from the item's properties instead.
            if(fieldInfoMap.containsKey(fieldName) && !fieldList.contains(fieldName)){
                fieldList.add(fieldName);
                fieldIndexMap.put(fieldName,fieldList.size()-1);
            }
        }
        String taskInfoName = _ctx.getSchema().p2;
        // Looks up the ETL task whose number equals the schema's p2; if none is found, the task id
        // is 0.
        DynamicObject taskInfo = QueryServiceHelper.queryOne("epdm_etl_task","id",new QFilter[]{new QFilter("number","=",taskInfoName)});
        long taskId;
        if(taskInfo != null){
            taskId = taskInfo.getLong("id");
        }else{
            taskId = 0;
        }

        List<Object[]> dimValueList = new ArrayList<>(10);
        valueList.getValueList().forEach(valueItem ->{
            Object[] allDims = new Object[fieldList.size()];
            Map<String,Object> properties = ((ValueItem)valueItem).getProperties();
            // idnew is removed so it is not written as a column.
            long idnew = (Long)properties.remove("idnew");
            properties.forEach((k,v) ->{
                int index = getDimIndex(k);
                if(fieldInfoMap.containsKey(k)){
                    // Converts by the column's mapped type, e.g. a DECIMAL column gets D.n(v), an
                    // INTEGER column D.i(v), a LONG column D.l(v); other types and unknown columns
                    // keep the raw value.
                    String type = DataModelFieldDataTypeEnum.iscxToEpdmType(fieldInfoMap.get(k).getDataType());
                    if(DataModelFieldDataTypeEnum.DECIMAL.name().equalsIgnoreCase(type)){
                        allDims[index] = D.n(v);
                    }else if(DataModelFieldDataTypeEnum.INTEGER.name().equalsIgnoreCase(type)){
                        allDims[index] = D.i(v);
                    }else if(DataModelFieldDataTypeEnum.LONG.name().equalsIgnoreCase(type)){
                        allDims[index] = D.l(v);
                    }else{
                        allDims[index] = v;
                    }
                }else{
                    allDims[index] = v;
                }
            });
            if(fieldIndexMap.containsKey(FIELD_SYS_PRIMARY)){
                // A new string id is generated for every row.
                allDims[fieldIndexMap.get(FIELD_SYS_PRIMARY)] = ID.genStringId();
            }
            if(fieldIndexMap.containsKey(FIELD_COLLECTTASK)){
                // The task id is written as a string, "0" when no task was found.
                allDims[fieldIndexMap.get(FIELD_COLLECTTASK)] = D.s(taskId);
            }
            if(fieldIndexMap.containsKey(FIELD_BATCHNO)){
                allDims[fieldIndexMap.get(FIELD_BATCHNO)] = _ctx.getBatNo();
            }
            if(fieldIndexMap.containsKey(FIELD_COLLECTTIME)){
                allDims[fieldIndexMap.get(FIELD_COLLECTTIME)] = new Date();
            }
            dimValueList.add(allDims);
        });
        String commaCont;
        // Placeholders match the column count, e.g. three columns give "?,?,?".
        String fields =  StringUtils.join(fieldList.toArray(),",");
        StringBuilder fieldsInx = new StringBuilder();
        int size = fieldList.size();
        for (int i = 0; i < size; i++) {
            commaCont = i==size-1 ? "" : ",";
            fieldsInx.append("?").append(commaCont);
        }
        final String insertSql = "insert into " + table + "(" + fields + ") values(" + fieldsInx + ")";
        // Rows are sent in batches of up to 50000 on the scheme's database route.
        BatchProcessHelper.batchConsume(dimValueList, 50000, dataFromTempList -> DB.executeBatch(dbRoute, insertSql, dataFromTempList));
    }

    @Override
    public boolean isMerge() {
        return false;
    }

    @Override
    public List<String> getIdNews() {
        // Returns an empty list.
        return Collections.emptyList();
    }

}
