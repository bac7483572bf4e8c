/*
 * Holds the column layouts and filter rewriting for check report forms: fixed lists of field keys
 * that lead or trail the summary, detail and balance layouts, maps from field keys to multilingual
 * captions, and a sort that arranges a field list around those lists. The two filter methods split
 * one filter list two ways. delDetailColumnQFilter keeps the head-level conditions and drops any
 * that touch detail fields. getDetailColumnQFilter keeps only the "detail_d_"/"detail.d_"
 * conditions and renames them to the entry's own keys. For base-data columns, both methods widen a
 * condition into a number condition and a name condition. All state is static and is filled by
 * static initializers when the class loads.
 */
package kd.epm.epdm.business.check.servicehelper;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.function.Function;

import kd.bos.orm.query.QFilter;
import kd.epm.epbs.common.enums.MultiLangEnumBridge;
import kd.epm.epbs.common.util.StringUtils;
import kd.epm.epdm.common.check.enums.BaseDataFieldEnum;
import kd.epm.epdm.common.check.util.CheckCommonUtil;
import kd.sdk.epm.epml.check.reportform.colmn.CheckCreateColumnParam;
import kd.sdk.epm.epml.check.reportform.colmn.Column;
import kd.sdk.epm.epml.check.reportform.colmn.DecimalColumn;

public class CheckCreateColumnHelper {
    /**
     * Fixed-size list from Arrays.asList: callers may read it or set an element, but add and
     * remove throw.
     */
    public static final List<String> excludeDimKeys = Arrays.asList("faccount","fentity","fperiod","fcurrency","fbasecurrency","flcp","fcashflowitem");
    /**
     * Maps an entry field key to its multilingual caption for the detail report and is filled by
     * the first static block. Its keys have no "d_" prefix, unlike the matching names in
     * DETAIL_FIRST_COLUMNS.
     */
    public static final Map<String, MultiLangEnumBridge> detailReportEntryKeys = new HashMap<>(16);
    public static final List<String> balanceReportITKeys = Collections.singletonList("srcperiod");
    /**
     * Pairs with SUMREPORT_LAST_COLUMNS as the firstcolumns and lastcolumns arguments of
     * dealFieldsOrder. A key's position in this list is its rank among the leading columns.
     */
    public static final List<String> SUMREPORT_FIRST_COLUMNS = Arrays.asList("billno", "checktmpl","checktmpl.number","checktmpl.name" ,"checkstatus", "confirmtype", "fentity", "flcp");
    public static final List<String> SUMREPORT_LAST_COLUMNS = Arrays.asList("myconfamount", "myunconfamount", "myamount",
            "opconfamount", "opunconfamount", "opamount", "diffamount", "checkmodifier", "checkmodifytime");
    /**
     * Detail layout keys use the "d_" prefix for entry fields, the same prefix
     * getDetailColumnQFilter strips from "detail.d_" filter properties.
     */
    public static final List<String> DETAIL_FIRST_COLUMNS = Arrays.asList("billno", "checktmpl", "checkstatus", "confirmtype",
            "d_dseq", "d_chknumber", "d_checkstatus", "d_confirmtype", "d_diff", "d_fnumber", "d_fentity", "d_flcp",
            "d_fperiodtype","d_fperiod", "d_fbizdate", "d_fbookeddate", "d_fmdescription", "d_fbillstatus", "d_frownum",
            "d_faccount", "d_fcurrency");
    public static final List<String> DETAIL_LAST_COLUMNS = Arrays.asList("d_fdebitlocal", "d_fcreditlocal", "d_fsummarylocal",
            "d_diffetc", "d_srcperiod", "d_checkmodifier", "d_checkmodifytime");
    public static final List<String> BALANCE_FIRST_COLUMNS = Arrays.asList("checktmpl",BaseDataFieldEnum.SYSTEM_FIELD_FGROUPKEY.getField(), "fentity", "flcp", "faccount");
    /**
     * Starts empty and is filled only by the static block below. It is a LinkedList, so each
     * indexOf call in dealFieldsOrder scans it from the start.
     */
    public static final List<String> BALANCE_LAST_COLUMNS = new LinkedList<>();


    static{
        // The resource IDs here are the same ones used in presetColumns, so a key present in both
        // maps gets the same translated caption.
        detailReportEntryKeys.put("dseq",new MultiLangEnumBridge("序号", "CheckCreateColumnHelper_1", "epm-epml-business"));
        detailReportEntryKeys.put("checkstatus",new MultiLangEnumBridge("对账状态", "CheckCreateColumnHelper_2", "epm-epml-business"));
        detailReportEntryKeys.put("diff",new MultiLangEnumBridge("差异类型", "CheckCreateColumnHelper_3", "epm-epml-business"));
        detailReportEntryKeys.put("diffetc",new MultiLangEnumBridge("差异备注", "CheckCreateColumnHelper_4", "epm-epml-business"));
        detailReportEntryKeys.put("confirmtype",new MultiLangEnumBridge("确认方式", "CheckCreateColumnHelper_5", "epm-epml-business"));
        detailReportEntryKeys.put("chknumber",new MultiLangEnumBridge("对账标识", "CheckCreateColumnHelper_6", "epm-epml-business"));

        // The order of these adds is the trailing column order: the two currencies, then
        // CheckBalanceHelper.balanceAmountFields, then the difference fields and source period,
        // then batch and modification fields.
        BALANCE_LAST_COLUMNS.add("fcurrency");
        BALANCE_LAST_COLUMNS.add("fbasecurrency");
        BALANCE_LAST_COLUMNS.addAll(CheckBalanceHelper.balanceAmountFields);
        BALANCE_LAST_COLUMNS.addAll(Arrays.asList("diff","diff.number","diff.name","srcperiod"));
        BALANCE_LAST_COLUMNS.add("fbatchno");
        BALANCE_LAST_COLUMNS.add("fmodifytime");
        BALANCE_LAST_COLUMNS.add("fmodifierid");
    }

    /**
     * Builds the head-level filters. Each filter is split with recombine, parts touching detail
     * fields are dropped, and the remaining parts are kept, except that base-data columns become
     * number-or-name matches and decimal columns get numeric values. A null list gives an
     * immutable empty list; otherwise the result is a new list.
     */
    public static List<QFilter> delDetailColumnQFilter(CheckCreateColumnParam createColumnParam,List<QFilter> columnFilterList){
        if(columnFilterList == null){
            return Collections.emptyList();
        }
        List<QFilter> columnFilterListCopy = new ArrayList<>(columnFilterList.size());
        columnFilterList.forEach(p -> {
            String property = p.getProperty();
            // The column is resolved once from the outer filter's property and then applies to
            // every recombined part. A null column means each part is kept as it is.
            Column adjustColumn = createColumnParam.getColumn(property);
            // Any recombined filter whose own or nested property contains "detail." or "detail_" is
            // dropped here; getDetailColumnQFilter handles those.
            for (QFilter qf : p.recombine()) {
                /*明细筛选字段不通过主表筛选字段进行修改*/
                if (qf.getProperty().contains("detail.") || qf.getProperty().contains("detail_")
                        || qf.getNests(true).stream().anyMatch(q -> q.getFilter().getProperty().contains("detail.") || q.getFilter().getProperty().contains("detail_"))){
                    continue;
                }
                if(adjustColumn == null){
                    columnFilterListCopy.add(qf);
                    continue;
                }

                // 基础资料字段同时按编码和名称筛选
                if (adjustColumn.isBaseData()) {
                    // Two copies keep the same operator and value but can carry different
                    // properties.
                    QFilter numberFilter = qf.copy();
                    QFilter nameFilter = qf.copy();
                    // The number property comes from the outer filter's property with ".name"
                    // replaced by ".number", so "checktmpl.name" gives "checktmpl.number". The
                    // name copy keeps the part's own property.
                    numberFilter.__setProperty(property.replace(".name", ".number"));
                    // 根据cp判断是否为 or 逻辑
                    if ("not like".equalsIgnoreCase(qf.getCP()) || "!=".equalsIgnoreCase(qf.getCP()) || "<>".equalsIgnoreCase(qf.getCP())) {
                        // For a negative operator both conditions must hold: "checktmpl.name != X"
                        // becomes number != X and name != X, so a row passes only if neither
                        // matches. A positive operator such as "like %A%" passes if either the
                        // number or the name matches.
                        qf = numberFilter.and(nameFilter);
                    } else {
                        qf = numberFilter.or(nameFilter);
                    }
                } else if (adjustColumn instanceof DecimalColumn && qf.getValue() instanceof String){
                    // 避免 String 与 BigDecimal 比较的异常问题
                    qf.__setValue(CheckCommonUtil.convertToBigDecimal(qf.getValue()));
                }
                columnFilterListCopy.add(qf);
            }
        });

        return columnFilterListCopy;
    }
    // 将合阙级别的筛选条件，修改为子阙级别
    public static List<QFilter> getDetailColumnQFilter(List<QFilter> columnQFilterList, Function<String,Column> columnLookup){
        List<QFilter> entryColumnQFilterList = new ArrayList<>();
        if(columnQFilterList != null){
            for (QFilter childQf : columnQFilterList){
                for (QFilter qf : childQf.recombine()) {
                    String property = qf.getProperty();
                    String pre = "detail.d_";
                    if (!StringUtils.isEmpty(property)){
                        // Example: "detail_d_fentity" becomes "detail.d_fentity". replaceAll reads
                        // both this pattern and the prefix below as regular expressions, where "."
                        // matches any character.
                        property = property.replaceAll("detail_", "detail.");
                        if (property.startsWith(pre)){
                            // Every match of the prefix pattern is removed, which leaves "fentity"
                            // for the example above.
                            String fieldKey = property.replaceAll(pre, "");
                            if (!StringUtils.isEmpty(fieldKey)){
                                Column adjustColumn =  (columnLookup == null)?null:columnLookup.apply(fieldKey);

                                // A base-data field is split into "fentity.number" and
                                // "fentity.name" conditions, using the same negative-operator rule
                                // as delDetailColumnQFilter.
                                if (adjustColumn != null && adjustColumn.isBaseData()){
                                    // copy 两个属性存在不同的字段
                                    QFilter numberFilter = qf.copy();
                                    QFilter nameFilter = qf.copy();
                                    //避免修改竟然同步
                                    numberFilter.__setProperty(fieldKey + ".number");
                                    nameFilter.__setProperty(fieldKey + ".name");
                                    if ("not like".equalsIgnoreCase(qf.getCP()) || "!=".equalsIgnoreCase(qf.getCP()) || "<>".equalsIgnoreCase(qf.getCP())){
                                        qf = numberFilter.and(nameFilter);
                                    }else {
                                        qf = numberFilter.or(nameFilter);
                                    }
                                    // 嵌套的明细条件改为恒等式 1=1（and）或 1!=1（or）
                                    qf.getNests(true).forEach(cq ->{
                                        // 1=1 is always true and 1!=1 always false. A nested
                                        // detail condition therefore stops restricting inside an
                                        // AND chain and stops widening inside an OR chain. The
                                        // match uses contains, so every property holding "detail"
                                        // is neutralized.
                                        QFilter qFilter = cq.getFilter();
                                        if (qFilter.getProperty().contains("detail")){
                                            qFilter.__setProperty("1");
                                            qFilter.__setCP(cq.isAnd() ? "=" : "!=");
                                            qFilter.__setValue(1);
                                        }
                                    });
                                }else {
                                    // A non-base-data field keeps its operator and value and only
                                    // takes the stripped key. Any nested condition whose property
                                    // contains "detail" is given this same key, whatever detail
                                    // field it named before.
                                    qf.__setProperty(fieldKey);
                                    qf.getNests(true).forEach(cq ->{
                                        QFilter qFilter = cq.getFilter();
                                        if (qFilter.getProperty().contains("detail")){
                                            qFilter.__setProperty(fieldKey);
                                        }
                                    });
                                }

                                // Only conditions that reached this point are returned; every
                                // other recombined part is silently dropped.
                                entryColumnQFilterList.add(qf);
                            }
                        }
                    }
                }
            }
        }
        return entryColumnQFilterList;
    }

    /**
     * Maps a field key to the multilingual caption for preset report columns and is filled by the
     * static block below. Several keys share one resource ID, such as "dseq" and "fseq" or
     * "checkmodifier" and "checkmodifier.name", so they show the same caption.
     */
    public static final Map<String, MultiLangEnumBridge> presetColumns = new HashMap<>(16);
    static{
        presetColumns.put("dseq",new MultiLangEnumBridge("序号", "CheckCreateColumnHelper_1", "epm-epml-business"));
        presetColumns.put("fseq",new MultiLangEnumBridge("序号", "CheckCreateColumnHelper_1", "epm-epml-business"));
        presetColumns.put("checkstatus",new MultiLangEnumBridge("对账状态", "CheckCreateColumnHelper_2", "epm-epml-business"));
        presetColumns.put("billno",new MultiLangEnumBridge("编码", "CheckCreateColumnHelper_7", "epm-epml-business"));
        presetColumns.put("checktmpl.name",new MultiLangEnumBridge("对账方案", "CheckCreateColumnHelper_8", "epm-epml-business"));
        presetColumns.put("confirmtype",new MultiLangEnumBridge("确认方式", "CheckCreateColumnHelper_5", "epm-epml-business"));
        presetColumns.put("mygroup",new MultiLangEnumBridge("我方组织", "CheckCreateColumnHelper_9", "epm-epml-business"));
        presetColumns.put("myconfamount",new MultiLangEnumBridge("已确认金额", "CheckCreateColumnHelper_10", "epm-epml-business"));
        presetColumns.put("myunconfamount",new MultiLangEnumBridge("未确认金额", "CheckCreateColumnHelper_11", "epm-epml-business"));
        presetColumns.put("myamount",new MultiLangEnumBridge("合计金额", "CheckCreateColumnHelper_12", "epm-epml-business"));
        presetColumns.put("opgroup",new MultiLangEnumBridge("对方组织", "CheckCreateColumnHelper_13", "epm-epml-business"));
        presetColumns.put("opconfamount",new MultiLangEnumBridge("已确认金额", "CheckCreateColumnHelper_10", "epm-epml-business"));
        presetColumns.put("opunconfamount",new MultiLangEnumBridge("未确认金额", "CheckCreateColumnHelper_11", "epm-epml-business"));
        presetColumns.put("opamount",new MultiLangEnumBridge("合计金额", "CheckCreateColumnHelper_12", "epm-epml-business"));
        presetColumns.put("diffamount",new MultiLangEnumBridge("差额", "CheckCreateColumnHelper_14", "epm-epml-business"));
        presetColumns.put("checkmodifier.name",new MultiLangEnumBridge("修改人", "CheckCreateColumnHelper_15", "epm-epml-business"));
        presetColumns.put("checkmodifier",new MultiLangEnumBridge("修改人", "CheckCreateColumnHelper_15", "epm-epml-business"));
        presetColumns.put("checkmodifytime",new MultiLangEnumBridge("修改时间", "CheckCreateColumnHelper_16", "epm-epml-business"));
        // The keys "bpgroup", "cpgroup" and "epgroup" carry group captions. "sbpg", "scpg" and
        // "sepg" all share resource _18, and "tbpg", "tcpg" and "tepg" all share _19.
        presetColumns.put("bpgroup",new MultiLangEnumBridge("期初余额", "CheckCreateColumnHelper_17", "epm-epml-business"));
        presetColumns.put("sbpg",new MultiLangEnumBridge("原币", "CheckCreateColumnHelper_18", "epm-epml-business"));
        presetColumns.put("tbpg",new MultiLangEnumBridge("目标币", "CheckCreateColumnHelper_19", "epm-epml-business"));
        presetColumns.put("cpgroup",new MultiLangEnumBridge("本期发生额", "CheckCreateColumnHelper_20", "epm-epml-business"));
        presetColumns.put("scpg",new MultiLangEnumBridge("原币", "CheckCreateColumnHelper_18", "epm-epml-business"));
        presetColumns.put("tcpg",new MultiLangEnumBridge("目标币", "CheckCreateColumnHelper_19", "epm-epml-business"));
        presetColumns.put("epgroup",new MultiLangEnumBridge("期末余额", "CheckCreateColumnHelper_21", "epm-epml-business"));
        presetColumns.put("sepg",new MultiLangEnumBridge("原币", "CheckCreateColumnHelper_18", "epm-epml-business"));
        presetColumns.put("tepg",new MultiLangEnumBridge("目标币", "CheckCreateColumnHelper_19", "epm-epml-business"));
        presetColumns.put("number",new MultiLangEnumBridge("编码", "CheckCreateColumnHelper_7", "epm-epml-business"));
        presetColumns.put("belongorg",new MultiLangEnumBridge("所属组织", "CheckCreateColumnHelper_22", "epm-epml-business"));
        presetColumns.put("orgstructplan.name",new MultiLangEnumBridge("组织架构方案", "CheckCreateColumnHelper_23", "epm-epml-business"));
        presetColumns.put("elimtmpl.name",new MultiLangEnumBridge("抵销方案", "CheckCreateColumnHelper_24", "epm-epml-business"));
        presetColumns.put("pushstatus",new MultiLangEnumBridge("推送状态", "CheckCreateColumnHelper_25", "epm-epml-business"));
        presetColumns.put("elttask.name",new MultiLangEnumBridge("关联采集任务", "CheckCreateColumnHelper_26", "epm-epml-business"));
        presetColumns.put("process",new MultiLangEnumBridge("推送过程", "CheckCreateColumnHelper_27", "epm-epml-business"));
        presetColumns.put("checktmpl",new MultiLangEnumBridge("对账方案", "CheckCreateColumnHelper_8", "epm-epml-business"));
        presetColumns.put("chknumber",new MultiLangEnumBridge("对账凭证", "CheckCreateColumnHelper_28", "epm-epml-business"));
        presetColumns.put("diff",new MultiLangEnumBridge("差异类型", "CheckCreateColumnHelper_3", "epm-epml-business"));
        presetColumns.put("diff.name",new MultiLangEnumBridge("差异类型", "CheckCreateColumnHelper_3", "epm-epml-business"));
        presetColumns.put("createtime",new MultiLangEnumBridge("创建时间", "CheckCreateColumnHelper_29", "epm-epml-business"));
        presetColumns.put("creator",new MultiLangEnumBridge("创建人", "CheckCreateColumnHelper_30", "epm-epml-business"));
        presetColumns.put("creator.name",new MultiLangEnumBridge("创建人", "CheckCreateColumnHelper_30", "epm-epml-business"));
        presetColumns.put("debit",new MultiLangEnumBridge("借方", "CheckCreateColumnHelper_31", "epm-epml-business"));
        presetColumns.put("credit",new MultiLangEnumBridge("贷方", "CheckCreateColumnHelper_32", "epm-epml-business"));

    }

    /**
     * 处理字段分组字段排序
     *
     * @param fields 需要排序的字段列表
     * @param firstcolumns 排在前面的字段列表，按其中顺序排序
     * @param lastcolumns 排在后面的字段列表，按其中顺序排序
     */
    public static void dealFieldsOrder(List<String> fields, List<String> firstcolumns, List<String> lastcolumns){
        // Sorts fields in place, so the list must support set. The order is: first-list fields by
        // index, then fields in neither list in natural String order, then last-list fields by
        // index. A field found in both lists counts as first. Example with the SUMREPORT lists:
        // [myamount, zz, billno, aa] becomes [billno, aa, zz, myamount].
        fields.sort((u1, u2) -> {
            int index1 = firstcolumns.indexOf(u1);
            int index2 = firstcolumns.indexOf(u2);
            boolean u1InFirst = index1 != -1;
            boolean u2InFirst = index2 != -1;

            // 如果两个都在第一部分列中
            if (u1InFirst && u2InFirst) {
                // Lower index in firstcolumns means earlier, so "billno" (0) sorts before
                // "checkstatus" (4).
                return Integer.compare(index1, index2);
            }

            // 如果只有一个在第一部分列中，它应该排在前面
            if (u1InFirst) return -1;
            if (u2InFirst) return 1;

            // 都不在第一部分列中，检查是否在后面的列中
            int lastIndex1 = lastcolumns.indexOf(u1);
            int lastIndex2 = lastcolumns.indexOf(u2);
            boolean u1InLast = lastIndex1 != -1;
            boolean u2InLast = lastIndex2 != -1;

            // 如果两个都在后面的列中，按照它们在后面列中的顺序排序
            if (u1InLast && u2InLast) {
                // Lower index in lastcolumns means earlier among the trailing fields, so
                // "myconfamount" (0) precedes "diffamount" (6).
                return Integer.compare(lastIndex1, lastIndex2);
            }

            // 如果一个在后面的列中，它应该排在后面
            if (u1InLast) return 1;
            if (u2InLast) return -1;

            // 都不在特殊列表中，按字典序排序
            return u1.compareTo(u2);
        });
    }
}
