/*
 * Singleton helper that reads member-mapping data: a mapping's number, its source ranges with
 * their source model, and the group-mapping rows under those ranges, plus field lookups for a
 * model. Source-range queries always filter on the member mapping id first and then append any
 * optional filters to the same filter array. Group rows are loaded for a set of range ids and
 * returned sorted by order and then dseq.
 */
package kd.epm.epdm.business.di.membermap;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Comparator;
import java.util.List;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.epm.epbs.common.enums.AppTypeEnum;
import kd.epm.epdm.business.datamodel.helper.DataModelServiceHelper;
import kd.epm.epdm.business.di.membermap.model.FieldInfo;
import kd.epm.epdm.business.di.membermap.model.MDModel;
import kd.epm.epdm.business.di.membermap.model.MemberMap;
import kd.epm.epdm.business.di.membermap.model.ModelInfo;
import kd.epm.epdm.business.di.membermap.model.SrcRange;
import kd.epm.epdm.business.di.util.StringUtils;
import kd.epm.epdm.business.quota.helper.QuotaHelper;

/**
 * 成员映射：映射方案(epdm_dimembermap)、源范围(epdm_disrcrange)、分组映射(epdm_digroupmap)
 */
public class DIMemberMapHelper {
    /**
     * Created eagerly and holding no state, so get always returns the same instance.
     */
    private static final DIMemberMapHelper INSTANCE = new DIMemberMapHelper();
    private static final String RANGE = "epdm_disrcrange";
    private static final String GROUPMAP = "epdm_digroupmap";

    private DIMemberMapHelper() {
    }

    public static DIMemberMapHelper get() {
        return INSTANCE;
    }

    public MemberMap queryMemberMap(long memberMapId) {
        DynamicObject map = QueryServiceHelper.queryOne("epdm_dimembermap", "number", new QFilter("id", "=", memberMapId).toArray());
        // Returns null when no mapping has that id; only the number is read.
        return map == null ? null : new MemberMap(map.getString("number"));
    }

    /** 映射方案下的源范围 id，按两个可选条件过滤 */
    public List<Long> querySrcRangesIds(long memberMapId, QFilter rangeFilter, QFilter extra) {
        // Passing null for rangeFilter or extra simply drops that condition.
        return QueryServiceHelper.query(RANGE, "id", rangeFilters(memberMapId, rangeFilter, extra)).stream()
                .map(r -> r.getLong("id")).collect(Collectors.toList());
    }

    public List<SrcRange> querySrcRanges(long memberMapId, QFilter extra) {
        DynamicObject[] rows = BusinessDataServiceHelper.load(RANGE,
                "id,number,membermap,ispreset,srcfields,srcmodel,srcmodeltype,srcmodelbasetype,model",
                rangeFilters(memberMapId, null, extra));
        List<SrcRange> ranges = new ArrayList<>(rows.length);
        for (DynamicObject row : rows) {
            SrcRange range = new SrcRange();
            range.setId(row.getLong("id"));
            range.setNumber(row.getString("number"));
            range.setMembermap(row.getLong("membermap"));
            range.setIspreset(row.getBoolean("ispreset"));
            range.setSrcFields(row.getString("srcfields"));
            range.setModel(row.getLong("model"));
            // When the row has no source model, the range's source model is left unset.
            DynamicObject srcModel = row.getDynamicObject("srcmodel");
            if (srcModel != null) {
                ModelInfo info = new ModelInfo();
                info.setModelid(srcModel.getLong("id"));
                // Model type and base type come from the range row itself; only the id is read
                // from the referenced source model.
                info.setModeltype(row.getString("srcmodeltype"));
                info.setModelbasetype(row.getString("srcmodelbasetype"));
                String fields = row.getString("srcfields");
                // srcfields is comma-separated and not trimmed; "a,b" becomes [a, b] and an empty
                // value gives an empty ArrayList. Arrays.asList is fixed-size, so elements cannot
                // be added to the non-empty list.
                info.setFields(StringUtils.isEmpty(fields) ? new ArrayList<>() : Arrays.asList(fields.split(",")));
                range.setSrcmodel(info);
            }
            ranges.add(range);
        }
        return ranges;
    }

    private static QFilter[] rangeFilters(long memberMapId, QFilter rangeFilter, QFilter extra) {
        // Capacity 3 covers the mandatory membermap filter plus the two optional ones.
        List<QFilter> filters = new ArrayList<>(3);
        filters.add(new QFilter("membermap", "=", memberMapId));
        if (rangeFilter != null) {
            filters.add(rangeFilter);
        }
        if (extra != null) {
            filters.add(extra);
        }
        return filters.toArray(new QFilter[0]);
    }

    /** 源范围下的分组映射行（含源、目标分录），按顺序号排序 */
    public List<DynamicObject> loadGroupmap(Collection<Long> srcRangeIds) {
        // Null or empty ids return a new empty list without querying, so no in filter with an
        // empty set is built.
        if (srcRangeIds == null || srcRangeIds.isEmpty()) {
            return new ArrayList<>();
        }
        DynamicObject[] rows = BusinessDataServiceHelper.load(GROUPMAP,
                "id,srcrange,order,weight,computeoprt,level,dseq,"
                        + "isgrouptargmapentry.tardimension,isgrouptargmapentry.tarmembname,isgrouptargmapentry.tarmembnumber,"
                        + "isgroupsrcmapentry.srcdimension,isgroupsrcmapentry.scope,isgroupsrcmapentry.srcmembname,isgroupsrcmapentry.srcmembnumber",
                new QFilter("srcrange", "in", srcRangeIds).toArray());
        // Sorts by order and breaks ties by dseq; rows (order 2, dseq 1), (1, 5) and (1, 2) come
        // out as (1, 2), (1, 5), (2, 1). The sort is stable, so rows equal on both keys keep their
        // load order.
        return Arrays.stream(rows).sorted(Comparator.comparingInt((DynamicObject r) -> r.getInt("order"))
                .thenComparingInt(r -> r.getInt("dseq"))).collect(Collectors.toList());
    }

    /**
     * 模型的字段：有多维模型编码时取多维模型的维度，否则取数据模型的字段
     */
    public List<FieldInfo> getDataModelFields(String modeltype, long modelid, String modelbasetype, MDModel mdModel) {
        // A model number on mdModel selects the multidimensional model's dimensions, looked up by
        // app, model number and business model number; otherwise, including when mdModel is null,
        // the data model's fields are read by modelid.
        if (mdModel != null && StringUtils.isNotEmpty(mdModel.getModelNumber())) {
            return QuotaHelper.get().getDimsFieldInfo(mdModel.getApp(), mdModel.getModelNumber(), mdModel.getBusModelNumber());
        }
        return DataModelServiceHelper.get().getDataModelFieldInfo(modelid);
    }

    /** 去掉空的和重复的应用类型 */
    public List<AppTypeEnum> getAppTypesByValidate(List<AppTypeEnum> appTypes) {
        // Drops nulls and entries with empty app numbers, then removes duplicates, which for enum
        // constants means the same constant, keeping first-seen order.
        return appTypes.stream().filter(a -> a != null && StringUtils.isNotEmpty(a.getAppNum())).distinct()
                .collect(Collectors.toList());
    }

    public boolean isEb(String app) {
        // Calling equals on the constant makes a null app return false.
        return AppTypeEnum.BGMD.getAppNum().equals(app);
    }

    public boolean isBcm(String app) {
        // Same check against the CM app number; null gives false.
        return AppTypeEnum.CM.getAppNum().equals(app);
    }
}
