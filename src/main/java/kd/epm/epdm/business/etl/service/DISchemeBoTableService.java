/*
 * Builds the parameter list for an integration scheme whose target is a database table, reading
 * everything from the task header held by the base class. buildParamList always emits the target
 * table name and its route key, both resolved from the data model in "datamodetar". For aggregate
 * tasks with group fields, it also appends the group-field list as entered and an aggregate-field
 * list that getAggrFields computes from the base class's mapping entries.
 */
package kd.epm.epdm.business.etl.service;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.StringJoiner;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.db.DBRoute;
import kd.epm.epbs.common.util.Pair;
import kd.epm.epdm.business.datamodel.helper.DataModelPresetHelper;
import kd.epm.epdm.business.di.bo.DISchemeParamBO;
import kd.epm.epdm.business.di.ctx.DIContextParam;
import kd.epm.epdm.business.di.util.StringUtils;

/**
 * 表集成方案拼装
 */
public class DISchemeBoTableService extends AbstractDISchemeBoService {

    public DISchemeBoTableService(DynamicObject etlTaskInfo) {
        super(etlTaskInfo);
    }

    @Override
    protected String getTargetType() {
        return "5";
    }

    @Override
    protected List<DISchemeParamBO> buildParamList() {
        // The pair's first item becomes the table parameter, and the second is stored only by its
        // route key.
        Pair<String, DBRoute> tablePair = DataModelPresetHelper.getTableByDatamodel(etlTaskInfo.getDynamicObject("datamodetar"));
        DISchemeParamBO tarTable = new DISchemeParamBO();
        tarTable.setParamname(DIContextParam.TAR_TABLE);
        tarTable.setDefaultvalue(tablePair.p1);
        DISchemeParamBO tarDbRoute = new DISchemeParamBO();
        tarDbRoute.setParamname(DIContextParam.TAR_DBROUTE);
        tarDbRoute.setDefaultvalue(tablePair.p2.getRouteKey());
        List<DISchemeParamBO> paramBOList = new ArrayList<>(10);
        paramBOList.add(tarTable);
        paramBOList.add(tarDbRoute);
        // 如果为汇总表, 需要额外增加分组字段参数与汇总字段参数
        boolean isAggr = etlTaskInfo.getBoolean("isaggr");
        String groupFields = etlTaskInfo.getString("groupfield");
        // Both conditions must hold, so an aggregate task with an empty group field gets only the
        // two target parameters.
        if(isAggr && StringUtils.isNotEmpty(groupFields)){
            // Names are split on commas without trimming, so each one must match a target column
            // exactly.
            List<String> groupFieldList = Arrays.asList(groupFields.split(","));
            DynamicObjectCollection aggrFieldCollection = getAggrFields(etlTaskInfo.getDynamicObjectCollection(mappingEntriesName), groupFieldList);
            StringJoiner aggrFieldJoiner = new StringJoiner(",");
            // Target columns are joined in mapping order, so amount and qty give "amount,qty".
            // With no aggregate entries the value is an empty string.
            aggrFieldCollection.forEach(aggrField -> aggrFieldJoiner.add(aggrField.getString(tarColumnName)));
            DISchemeParamBO groupFieldsBO = new DISchemeParamBO();
            groupFieldsBO.setParamname(DIContextParam.GROUP_FIELD_LIST);
            groupFieldsBO.setDefaultvalue(groupFields);
            paramBOList.add(groupFieldsBO);
            DISchemeParamBO aggrFieldsBO = new DISchemeParamBO();
            aggrFieldsBO.setParamname(DIContextParam.AGGR_FIELD_LIST);
            aggrFieldsBO.setDefaultvalue(aggrFieldJoiner.toString());
            paramBOList.add(aggrFieldsBO);
        }
        return paramBOList;
    }

    /**
     * Keeps a mapping entry only when its target column is not a group field and it has no fixed
     * value. For group fields org,period and entries org, period, amount, and currency fixed to a
     * constant, only amount is kept.
     */
    private DynamicObjectCollection getAggrFields(DynamicObjectCollection mappingEntries, List<String> groupFieldList) {
        DynamicObjectCollection aggrFieldCollection = new DynamicObjectCollection();
        for(DynamicObject mappingEntry : mappingEntries){
            String tarColumn = mappingEntry.getString(tarColumnName);
            if(!groupFieldList.contains(tarColumn) && !kd.epm.epbs.common.util.StringUtils.isNotEmpty(mappingEntry.getString(fixedValueName))){
                aggrFieldCollection.add(mappingEntry);
            }
        }
        return aggrFieldCollection;
    }
}
