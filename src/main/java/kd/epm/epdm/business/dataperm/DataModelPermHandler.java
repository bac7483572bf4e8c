/*
 * Builds a row-level permission filter for one referenced data model by combining the QFilters of
 * permission items. init loads the model's fields once, keyed by field name with the first
 * duplicate kept, and copies them into the inherited fields map. Each handled item removes its
 * field values from that copy. It then ORs its filter into the accumulated qf, but only when the
 * top filter and every nested filter name fields of the model.
 */
package kd.epm.epdm.business.dataperm;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.orm.query.QFilter;
import kd.epm.epbs.business.permission.data.context.IPermContext;
import kd.epm.epbs.business.permission.data.handler.AbstractRefModelHanler;
import kd.epm.epbs.common.cache.permset.bean.RefModelPermValItem;
import kd.epm.epbs.common.util.MapUtils;
import kd.epm.epbs.common.util.QFBuilder;
import kd.epm.epdm.business.datamodel.helper.DataModelServiceHelper;

public class DataModelPermHandler extends AbstractRefModelHanler<Map<String, JSONObject>> {

    Map<String, JSONObject> fieldMap;

    @Override
    public void init(IPermContext _ctx, Long refModelId) {
        super.init(_ctx, refModelId);
        // getFieldMap reads the inherited refModelId, so it is called after super.init.
        fieldMap = getFieldMap();
    }

    private Map<String, JSONObject> getFieldMap() {
        if (fieldMap == null) {
            JSONArray jsonArray = DataModelServiceHelper.get().getDataModelFields(refModelId);
            fieldMap = jsonArray.stream().map(e->(JSONObject) e).collect(Collectors.toMap(k->k.getString("field"),k->k, (k1, k2)->k1));
            // The fields map is a separate copy, so removals in handle leave fieldMap intact.
            fields = new HashMap<>(fieldMap);
        }
        return fieldMap;
    }

    @Override
    public void handle(RefModelPermValItem item) {
        if (MapUtils.isNotEmpty(item.getFields())) {
            item.getFields().forEach((id, field)->{
                fields.remove(field);
            });
        }

        QFBuilder.iterator(item.getQf(), (qf)->{
        });

        QFilter itemQf = item.getQf();
        if (itemQf != null) {
            List<QFilter.QFilterNest> nests = itemQf.getNests(true);
            // An item whose filter names a property outside the model is skipped entirely.
            if (!fieldMap.containsKey(itemQf.getProperty())) {
                return;
            }
            for (QFilter.QFilterNest e : nests) {
                String property = e.getFilter().getProperty();
                if (!fieldMap.containsKey(property)) {
                    return;
                }
            }
            // Accepted item filters are OR-combined, and qf stays null if no item qualifies.
            if(qf == null){
                qf = itemQf;
            }else {
                qf.or(itemQf);
            }

        }
    }

    @Override
    public QFilter getQFilter() {
        return qf;
    }

}
