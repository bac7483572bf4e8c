/*
 * Exports the voucher detail summary list and sends every data and count query to
 * epdm_voucherdesc. buildSelectFields maps each list field key to a real query column through
 * property aliases, adds each resolved column to selectFields, and returns the key-to-column map
 * that doQuery takes. doQuery and queryCount run copies of the filters through
 * EPMDVoucherProChange before handing off to the parent. initVoucherRowMap fills voucherRowMap
 * just before the data query, and permFieldMapping then uses it to swap a field for its preset
 * "row" counterpart.
 */
package kd.epm.epdm.business.voucher;

import com.google.common.collect.Multimap;

import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.clr.DataEntityPropertyCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.entity.EntityType;
import kd.bos.entity.property.EntryProp;
import kd.bos.list.BillList;
import kd.bos.orm.query.QFilter;
import kd.epm.epbs.common.util.CollectionUtils;
import kd.epm.epbs.common.util.MapUtils;
import kd.epm.epbs.common.util.StringUtils;
import kd.epm.epdm.common.function.IRunnable;
import kd.epm.epdm.common.service.ExportBillListService;
import kd.epm.epdm.common.util.MetadataUtil;

import org.apache.poi.ss.usermodel.CellStyle;
import org.apache.poi.xssf.streaming.SXSSFSheet;

/**
 * 描述：
 *
 * 凭证明细数据汇总导出功能重写
 */
public class ExportVoucherService extends ExportBillListService {

    /**
     * Maps a list field key to its preset "row" field; stays null until initVoucherRowMap finds
     * both list keys and preset fields.
     */
    protected Map<String, String> voucherRowMap;

    public ExportVoucherService() {
    }

    public ExportVoucherService(BillList billList, String expFileName) {
        super(billList, expFileName);
    }

    /**
     * Each key's first segment is looked up as a header property. For a key such as "entry.amount"
     * it is looked up as entry "entry" with sub-field "amount". A non-empty alias is uppercased
     * and looked up in epdm_voucherdesc's alias-to-column map. Keys whose alias has no column are
     * left out of the result.
     */
    public Map<String, String> buildSelectFields() {
        EntityType entityType = this.billList.getEntityType();
        DataEntityPropertyCollection properties = entityType.getProperties();
        // Maps each entry name to its row properties, so two-part keys can be resolved through
        // their entry.
        Map<String, DataEntityPropertyCollection> entryProperties = properties.stream()
                .filter(EntryProp.class::isInstance).map(EntryProp.class::cast)
                .collect(Collectors.toMap(DynamicProperty::getName,
                        p -> p.getDynamicCollectionItemPropertyType().getProperties()));

        //反解出entity字段名对应实际查询的字段
        Map<String, String> aliasToPropertyName = MetadataUtil.getAliasToPropertyName("epdm_voucherdesc");

        Map<String, String> fieldKeyRealFieldMap = new HashMap<>(this.listFieldKeys.size());
        for (String fieldKey : this.listFieldKeys) {
            String[] split = fieldKey.split("\\.");
            String fieldName = split[0];
            //二级字段.需要处理
            String laseFieldName = split.length > 1 ? split[1] : "";
            IDataEntityProperty property;
            String alias;
            // Because of the assignments inside the condition, alias holds the header alias when
            // the first test passes and the entry sub-field alias otherwise.
            if (((property = properties.get(fieldName))!=null && !"".equals(alias = property.getAlias()))
                    || (entryProperties.containsKey(fieldName) && !"".equals(alias = entryProperties.get(fieldName).get(laseFieldName).getAlias()))){
                String selectField = aliasToPropertyName.get(alias.toUpperCase(Locale.ROOT));
                if (selectField != null) {
                    this.selectFields.add(selectField);
                    //具体前端展示的字段和实际查询字段映射关系
                    fieldKeyRealFieldMap.put(fieldKey, selectField);
                }
            }

            //考虑由于使用了可变别名,前端的字段没选择，但是由于别名公用，还是需要同时导出
            entryProperties.entrySet().stream().filter(p-> p.getValue().containsKey(fieldName)
                            && !"".equals(p.getValue().get(fieldName).getAlias())).findFirst()
                    .ifPresent(p->{
                        // This runs even when the key was already resolved above. The alias of the
                        // first entry holding a field named like the key's first part, when it
                        // resolves, overwrites the earlier mapping.
                        String aliasRow = p.getValue().get(fieldName).getAlias();
                        String selectField = aliasToPropertyName.get(aliasRow.toUpperCase(Locale.ROOT));
                        if (selectField != null) {
                            this.selectFields.add(selectField);
                            fieldKeyRealFieldMap.put(fieldKey, selectField);
                        }
                    });
        }
        return fieldKeyRealFieldMap;
    }

    /**
     * 在使用父类逻辑查询时，需要考虑是否涉及虚拟字段转真实字段逻辑
     */
    public void doQuery(CellStyle cellStyle, String entityName, SXSSFSheet sheet, Map<String, String> fieldKeyRealFieldMap, IRunnable iSaveToSheet) {
        // 方案变更的过滤条件在局部变量上拼接，不修改导出服务里面的变量
        List<QFilter> filters = this.filters;
        String orderBy = getOrderBy();
        EPMDVoucherProChange change = new EPMDVoucherProChange();
        filters = change.changeFilter(filters.stream().map(QFilter::copy).collect(Collectors.toList()));
        orderBy = change.changeOrderBy(orderBy);
        //正真查询的时候才需要处理
        initVoucherRowMap();
        // The entityName argument is not used; the parent query always runs against
        // epdm_voucherdesc with the rewritten filters and order-by.
        doQuery(cellStyle, "epdm_voucherdesc", sheet, fieldKeyRealFieldMap, iSaveToSheet, filters, orderBy);
    }

    /**
     * 方案变更，导出数据总条数字段更正
     */
    @Override
    protected int queryCount(String entityName, List<QFilter> filters) {
        // 方案变更改变filter，使用changeFilter方法
        EPMDVoucherProChange change = new EPMDVoucherProChange();
        // Filters are copied and rewritten as in doQuery, so the count uses the same conditions as
        // the data query; the given entity name is replaced too.
        filters = change.changeFilter(filters.stream().map(QFilter::copy).collect(Collectors.toList()));
        return super.queryCount("epdm_voucherdesc",filters);
    }

    /**
     * 不使用id 作为主键过滤，使用numberrow 过滤
     */
    protected QFilter getFilterByPrimaryKey(String idProp, Set<Object> selectedPrimaryKeys) {
        // 按列表显示主键解析出的编号查询
        Set<String> numbers = selectedPrimaryKeys.stream().map(e -> (String) EPMDVoucherHelper.idToFilterMap(e.toString()).get("numberrow")).collect(Collectors.toSet());
        // Each selected key is parsed with EPMDVoucherHelper.idToFilterMap, and its numberrow
        // value goes into a set, so repeated numbers appear once in the in-list.
        return new QFilter("numberrow", "in", numbers);
    }

    public String getEntityNumber() {
        return "epdm_voucherdesc";
    }

    protected void initVoucherRowMap(){
        //只映射存在对应 row 预置字段的列表字段
        if (CollectionUtils.isNotEmpty(this.listFieldKeys) && MapUtils.isNotEmpty(this.allPresetFields)){
            // For example, list key "amount" maps to "amountrow" only if allPresetFields contains
            // "amountrow". List keys must be distinct, since Collectors.toMap rejects repeated
            // keys.
            this.voucherRowMap = this.listFieldKeys.stream().filter(e -> this.allPresetFields.containsKey(e + "row"))
                    .collect(Collectors.toMap(e->e, e->e + "row"));
        }
    }

    @Override
    protected String permFieldMapping(String selectField) {
        String newSelectField = super.permFieldMapping(selectField);
        // A field with a row counterpart is replaced after the parent's mapping, so "amount"
        // becomes "amountrow". Without the map or an entry, the parent's result is returned.
        String selectFieldRow = null != this.voucherRowMap? this.voucherRowMap.get(newSelectField):null;
        return StringUtils.isNotEmpty(selectFieldRow)? selectFieldRow:newSelectField;
    }

    /**
     * 便于通过真实字段拿到对应dyn字段，主要处理虚拟字段的情况
     */
    protected String convertToDynField(String realField) {
        // Returns the first original field registered for the real field. It falls back to the
        // real field itself when the multimap is null, has nothing for it, or the first value is
        // empty.
        Multimap<String, String> oriFieldsMap = getOriFieldsMap();
        Collection<String> oriFields = null != oriFieldsMap? oriFieldsMap.get(realField):null;
        String oriField = null != oriFields && CollectionUtils.isNotEmpty(oriFields)? oriFields.stream().findFirst().orElseGet(()->null):null;
        return StringUtils.isNotEmpty(oriField)? oriField: realField;
    }

    /**
     * Returns null; doQuery passes it to EPMDVoucherProChange.changeOrderBy.
     */
    public String getOrderBy(){
        return null;
    }
}
