/*
 * Builds the voucher detail summary list, passing the parent's filters through
 * EPMDVoucherProChange. buildData turns each query row into a DynamicObject, gives it an id from
 * EPMDVoucherHelper.getId, and adds the objects to the list data ordered by the unique-key field
 * values and then by row number.
 */
package kd.epm.epdm.business.voucher;

import com.google.common.collect.ArrayListMultimap;
import com.google.common.collect.Multimap;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.StringJoiner;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.Tuple;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.entity.list.IListDataProvider;
import kd.bos.entity.property.BasedataProp;
import kd.bos.orm.query.QFilter;
import kd.epm.epbs.common.util.D;
import kd.epm.epdm.common.service.QueryBillListService;

/**
 * 描述：
 *
 * 凭证明细数据汇总的主要功能重写
 */
public class VoucherQueryBillListService extends QueryBillListService {
    public VoucherQueryBillListService(String entityNumber, IListDataProvider listDataProvider) {
        super(entityNumber, listDataProvider);
    }

    @Override
    public QFilter[] getFilters() {
        // The parent's filter array goes through changeFilterByArray before it is returned.
        QFilter[] filters = super.getFilters();
        return new EPMDVoucherProChange().changeFilterByArray(filters);
    }

    public String getOrderBy() {
        return "";
    }

    public void buildData(DynamicObjectCollection data, DataSet rows, DynamicObjectType dynamicObjectType, Set<String> newSelectFields, Multimap<String, String> map, Map<String, BasedataProp> keyBase, Map<String, Tuple<Set<Object>, Map<Object, DynamicObject>>> collector, List<Runnable> action) {
        ArrayListMultimap<String, DynamicObject> multimap = ArrayListMultimap.create();
        while (rows.hasNext()) {
            Row next = rows.next();
            //唯一键字段加行号拼接成排序键
            List<String> orderFields = EPMDVoucherHelper.filterUniKeyList;
            StringJoiner orderStr = new StringJoiner(",");
            for (String orderField : orderFields) {
                orderStr.add(next.getString(orderField));
            }
            orderStr.add(next.getString("rownum"));
            DynamicObject dynamicObject = this.buildDynamicObject(next, dynamicObjectType, newSelectFields, map, keyBase, collector, action);
            // The id is derived from the built object, so it can only be set after
            // buildDynamicObject has filled it.
            dynamicObject.set("id", EPMDVoucherHelper.getId(dynamicObject));
            // Rows with the same key are kept together under it in arrival order.
            multimap.put(orderStr.toString(), dynamicObject);
        }
        List<String> orderList = new ArrayList<>(multimap.keySet());
        //先按唯一键前缀排序，前缀相同时按行号数值排序
        Collections.sort(orderList, new Comparator<String>() {
            @Override
            public int compare(String o1, String o2) {
                // Splitting at the last comma leaves only rownum after it; any commas inside key
                // values stay in the prefix.
                String pre1 = o1.substring(0, o1.lastIndexOf(","));
                String pre2 = o2.substring(0, o2.lastIndexOf(","));
                if (!pre1.equals(pre2)){
                    return pre1.compareTo(pre2);
                }else {
                    // Comparing row numbers as ints puts "A,B,9" before "A,B,10", which plain
                    // string order would reverse; the prefixes themselves still compare as
                    // strings.
                    int rowNum1 = D.i(o1.substring(o1.lastIndexOf(",") + 1));
                    int rowNum2 = D.i(o2.substring(o2.lastIndexOf(",") + 1));
                    return Integer.compare(rowNum1, rowNum2);
                }
            }
        });
        // Each key's objects are appended in sorted key order, keeping their arrival order within
        // a key.
        for (String key : orderList) {
            Collection<DynamicObject> collection = multimap.get(key);
            for (DynamicObject next : collection) {
                data.add(next);
            }
        }
    }
}
