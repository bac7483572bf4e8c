/*
 * Fills ETL node value objects from stored task and notice records. setBase gives a node its id,
 * source app "epm", a number carrying the EPM_ prefix, a step from its catalog type, and its name
 * and remark. setDataBase calls setBase with a new id, then picks input and output data-model ids
 * by the catalog type's name. setValueConvertRule calls setDataBase and then replaces the number.
 * setNotice fills a notice on its own, including a user map parsed from a JSON array.
 */
package kd.epm.epdm.business.etl.vo.iscx.node;

import com.alibaba.fastjson.JSON;

import java.util.HashMap;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.util.Pair;
import kd.bos.util.StringUtils;
import kd.epm.epbs.common.constant.epdm.EPDMConstant;
import kd.epm.epbs.common.enums.epdm.DataModelPresetEnum;
import kd.epm.epbs.common.util.D;
import kd.epm.epbs.common.util.GlobalIdUtil;
import kd.epm.epdm.business.etl.helper.EPDMETLTaskHelper;
import kd.epm.epdm.business.etl.vo.iscx.Base;

public class NodeUtil {

    /**
     * Prefix every generated number must start with; it is added only when missing, so a number
     * that already has it is not doubled.
     */
    public final static String NUMBER_PRE = "EPM_";

    /**
     * Number is etlNumber_noticeNumber_CatalogName, e.g. "T1", "N1" and a catalog constant named C
     * give "EPM_T1_N1_C"; the prefix test looks at the whole string, so in effect it checks
     * etlNumber.
     */
    public static void setNotice(Notice notice, DynamicObject noticeObj, String etlNumber) {
        notice.setSourceApp("epm");
        String number = etlNumber+"_"+noticeObj.getString("number")+"_"+notice.getCatalogType().name();
        if (!number.startsWith(NUMBER_PRE)) {
            number = NUMBER_PRE + number;
        }
        notice.setNumber(number);
        notice.setName(noticeObj.getString("name"));
        DynamicObject object = noticeObj.getDynamicObject("data_model");
        if (null != object) {
            // The data model id is stored as a decimal string and left unset when the notice links
            // no data model.
            notice.setDataModel(object.getLong("id")+"");
        }
        notice.setUserExpr(noticeObj.getString("ierp_user_expr"));
        notice.setHeader(noticeObj.getString("header"));
        notice.setContent(noticeObj.getString("content"));
        String json = noticeObj.getString("ierp_user_json");
        // A fresh map replaces any earlier users on each call and stays empty when the parsed list
        // is null; keys are built by string concatenation, values are cast to String, and a
        // repeated key keeps the later pair.
        notice.setUsers(new HashMap<String, String>(16));
        List<Pair> users = JSON.parseArray(json,Pair.class);
        if (null != users) {
            for (Pair pair: users) {
                notice.getUsers().put(pair.getKey()+"",(String)pair.getValue());
            }
        }
    }

    /**
     * newId true assigns a fresh global id, otherwise the record's own id is reused; the record
     * number must not be null, since startsWith is called on it.
     */
    public static void setBase(Base base, DynamicObject taskInfo, boolean newId) {
        if (newId) {
            base.setId(GlobalIdUtil.genGlobalLongId()+"");
        } else {
            base.setId(taskInfo.getLong("id")+"");
        }

        base.setSourceApp("epm");

        String number = taskInfo.getString("number");
        if (!number.startsWith(NUMBER_PRE)) {
            number = NUMBER_PRE + number;
        }


        // With a non-empty catalog number the suffix _CatalogName_NodeClassType is added, e.g.
        // record "T1", catalog "DataLoad", node class type K gives "EPM_T1_DataLoad_K"; otherwise
        // the number is just "EPM_T1".
        if (!StringUtils.isEmpty(base.getCatalogType().getNumber())) {
            base.setNumber(number+"_"+base.getCatalogType().name()+"_"+base.getNodeClassType() );
        } else {
            base.setNumber(number);
        }
        // The catalog type must already be set on the node, as both this step and the suffix above
        // read it.
        base.setStep(base.getCatalogType().getStep());
        base.setName(taskInfo.getString("name"));
        base.setRemark(taskInfo.getString("remark"));
    }

    public static void setDataBase(DataBase dataBase,DynamicObject taskInfo) {
        NodeUtil.setBase(dataBase,taskInfo,true);

        // "0" stands for no model on that side: DataLoad writes into the target model, DataQuery
        // reads from the source model, ScriptQuery uses neither, and any other catalog maps source
        // to target.
        if (dataBase.getCatalogType().name().equals("DataLoad")) {
            // 将数据加载到指定的数据模型中
            dataBase.setInput(EPDMETLTaskHelper.getTargetDataModel(taskInfo).getLong("id") +"");
            dataBase.setOutput("0");
        } else if (dataBase.getCatalogType().name().equals("DataQuery")) {
            dataBase.setInput("0");
            dataBase.setOutput(getCkDataModelId(taskInfo));
        } else if (dataBase.getCatalogType().name().equals("ScriptQuery")) {
            dataBase.setInput("0");
            dataBase.setOutput("0");
        } else {
            // 来源为多数据源的数据查询时，按来源立方体编码取实体id作为输入
            if (EPDMETLTaskHelper.isMultiDsSrcAndDataQuery(taskInfo)) {
                dataBase.setInput(EPDMETLTaskHelper.getEntityIdByCubeNumSrc(taskInfo));
            } else {
                dataBase.setInput(getCkDataModelId(taskInfo));
            }
            dataBase.setOutput(EPDMETLTaskHelper.getTargetDataModel(taskInfo).getLong("id") +"");
        }
    }

    /**
     * Returns "0" when the task has no source data model. When the link source number is
     * ClickHouse and the source id matches a preset whose referenced entity id is not 0, that
     * referenced id is returned instead, e.g. source 100 with preset reference 200 gives "200" on
     * ClickHouse and "100" elsewhere. linksrc is read before the null check, so it must be
     * present.
     */
    private static String getCkDataModelId(DynamicObject taskInfo) {
        DynamicObject linkSrc = taskInfo.getDynamicObject("linksrc");
        boolean srcIsClickhouse = EPDMConstant.isClickHouse(linkSrc.getString("number"));
        DynamicObject subObj = taskInfo.getDynamicObject("datamodesrc");
        if (subObj == null) {
            //源头非建模
            return "0";
        }
        if (srcIsClickhouse) {
            Long srcId = subObj.getLong("id");
            DataModelPresetEnum dataModelPresetEnum = DataModelPresetEnum.getDataModelPreset(srcId);
            if (dataModelPresetEnum != null && !dataModelPresetEnum.getRefEntityId().equals(0L)) {
                srcId = dataModelPresetEnum.getRefEntityId();
            }
            return D.s(srcId);
        } else {
            return D.s(subObj.getLong("id"));
        }
    }

    /**
     * Copies the source field, target field and default value from the rule record, e.g. task "T1"
     * with rule "R1" ends up numbered "EPM_T1_R1".
     */
    public static void setValueConvertRule(ValueConvertRule vcRule, DynamicObject task, DynamicObject vcObj) {
        setDataBase(vcRule, task);
        vcRule.setSrcField(vcObj.getString("src_field"));
        vcRule.setTarField(vcObj.getString("tar_field"));
        vcRule.setDefValue(vcObj.getString("def_value"));
        // Runs after setDataBase and overwrites its number. EPM_ is added only when it is missing,
        // as in setBase, and no catalog suffix is used.
        String number = task.getString("number");
        vcRule.setNumber((number.startsWith(NUMBER_PRE) ? "" : NUMBER_PRE) + number+"_"+vcObj.getString("number"));
    }
}
