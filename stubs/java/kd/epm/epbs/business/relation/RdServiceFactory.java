// Stand-in for the base-services storage service of cubes: keeps each cell value in epbs_olapcell
// {model, cube, coord (JSON object of member by dimension, keys sorted), measure, value (text)}.
package kd.epm.epbs.business.relation;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import com.alibaba.fastjson.JSON;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.olap.common.CellSet;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.epm.epbs.business.aspectservice.model.OlapSaveParameter;
import kd.epm.epbs.business.olap.VerifyResult;
import kd.epm.epbs.common.util.StringUtils;

public class RdServiceFactory {

    /** Writes the cells (and the save's fixed measures); with verify, nothing is written when a member is empty. */
    public static VerifyResult olapSave(OlapSaveParameter p) {
        CellSet cells = p.getCellSet();
        String[] dims = cells.getDimensions();
        if (p.isVerify()) {
            for (List<String> members : cells.getCells().keySet()) {
                if (members.stream().anyMatch(StringUtils::isEmpty)) {
                    return new VerifyResult(false, 0, "Cell " + members + " has an empty member.");
                }
            }
        }
        Map<String, DynamicObject> stored = new HashMap<>();
        for (DynamicObject o : BusinessDataServiceHelper.load("epbs_olapcell", "id,model,cube,coord,measure,value",
                new QFilter("model", "=", p.getModelId()).and("cube", "=", p.getCube()).toArray())) {
            stored.put(o.getString("coord") + "|" + o.getString("measure"), o);
        }
        List<DynamicObject> save = new ArrayList<>();
        for (Map.Entry<List<String>, Map<String, Object>> cell : cells.getCells().entrySet()) {
            Map<String, String> coord = new TreeMap<>();
            for (int i = 0; i < dims.length; i++) {
                coord.put(dims[i], cell.getKey().get(i));
            }
            String key = JSON.toJSONString(coord);
            Map<String, Object> values = new LinkedHashMap<>(cell.getValue());
            values.forEach((measure, value) -> {
                DynamicObject o = stored.get(key + "|" + measure);
                if (o == null) {
                    o = BusinessDataServiceHelper.newDynamicObject("epbs_olapcell");
                    o.set("model", p.getModelId());
                    o.set("cube", p.getCube());
                    o.set("coord", key);
                    o.set("measure", measure);
                    stored.put(key + "|" + measure, o);
                } else if (!p.isCover() && value != null && o.getString("value") != null) {
                    value = new BigDecimal(o.getString("value")).add(new BigDecimal(value.toString()));
                }
                o.set("value", value instanceof BigDecimal ? ((BigDecimal) value).toPlainString() : value == null ? null : value.toString());
                save.add(o);
            });
        }
        SaveServiceHelper.save(save.toArray(new DynamicObject[0]));
        return new VerifyResult(true, cells.getCount(), "");
    }
}
