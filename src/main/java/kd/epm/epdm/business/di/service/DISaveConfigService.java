/*
 * Saves an integration scheme and its configuration in one transaction: the epdm_discheme header
 * with its parameter rows, base attributes, import model, dimension mappings and member mappings.
 * saveConfig wraps save, which finds the scheme by number and model, clears old children and
 * conversion tables when the scheme exists, rewrites the header, and then writes child rows that
 * point to the header id. Dimension mappings are saved one at a time because member mappings need
 * each mapping's id. Any exception marks the transaction for rollback and comes back as a failed
 * DIResult instead of being thrown.
 */
package kd.epm.epdm.business.di.service;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.epm.epbs.common.log.EpbsLogFactory;
import kd.epm.epbs.common.log.WatchLogger;
import kd.epm.epbs.common.util.ThrowableHelper;
import kd.epm.epdm.business.di.bo.DIBaseAttrBO;
import kd.epm.epdm.business.di.bo.DIDimMappingBO;
import kd.epm.epdm.business.di.bo.DIDimMappingSrcBO;
import kd.epm.epdm.business.di.bo.DIDimMappingTarBO;
import kd.epm.epdm.business.di.bo.DIDimMappingTarDefBO;
import kd.epm.epdm.business.di.bo.DIImportModelBO;
import kd.epm.epdm.business.di.bo.DIMembMappingBO;
import kd.epm.epdm.business.di.bo.DIMembMappingValueBO;
import kd.epm.epdm.business.di.bo.DIResult;
import kd.epm.epdm.business.di.bo.DISchemeBO;
import kd.epm.epdm.business.di.bo.DISchemeParamBO;
import kd.epm.epdm.business.di.enums.IntegrateProductEnum;

/**
 * 保存集成方案：方案头及参数(epdm_discheme)、基础属性、维度映射、成员映射、导入模型。
 * 同编码同模型的方案整体覆盖，其转换表随之删除，下次集成按新映射重建。
 */
public class DISaveConfigService {
    private static final WatchLogger log = EpbsLogFactory.getWatchLogInstance(DISaveConfigService.class);
    /**
     * These child entities are linked by the scheme field, and clearOld deletes all of them before
     * a scheme is rewritten.
     */
    private static final String[] CHILDREN = {"epdm_dibaseentlist", "epdm_didimmapping", "epdm_dimembmapping", "epdm_diimportmodel"};

    public DIResult saveConfig(DISchemeBO bo) {
        // All writes in save, including the deletes and any new product row, run under this
        // transaction handle, which closes when the block ends, including after a return.
        try (TXHandle tx = TX.required()) {
            try {
                save(bo);
                return new DIResult(true, null);
            } catch (Exception e) {
                // The writes made so far in save are marked for rollback; the error is logged, and
                // its message is returned rather than thrown.
                tx.markRollback();
                log.error("save di scheme " + bo.getNumber() + " failed", e);
                return new DIResult(false, ThrowableHelper.generateFirstThreadCauseMessageInfo(e, 10));
            }
        }
    }

    private void save(DISchemeBO bo) {
        // A scheme is identified by number plus model, so the same number under another model is a
        // separate scheme.
        DynamicObject scheme = BusinessDataServiceHelper.loadSingle("epdm_discheme", new QFilter[]{
                new QFilter("number", "=", bo.getNumber()), new QFilter("model", "=", bo.getModel())});
        if (scheme == null) {
            scheme = BusinessDataServiceHelper.newDynamicObject("epdm_discheme");
        } else {
            // clearOld runs before the header changes, so it drops conversion tables through the
            // database stored on the old scheme, not the new one.
            clearOld(scheme);
        }
        scheme.set("number", bo.getNumber());
        scheme.set("name", bo.getName());
        // Status is always set to 1 on save, whether the scheme is new or overwritten.
        scheme.set("status", "1");
        scheme.set("model", bo.getModel());
        scheme.set("busmodel", bo.getBusModel());
        scheme.set("app", bo.getApp());
        scheme.set("istarg", bo.getIstarg());
        scheme.set("datasrctype", bo.getDatasrctype());
        scheme.set("targtype", bo.getTargtype());
        scheme.set("singlemetric", bo.getSinglemetric());
        scheme.set("textfield", bo.getTextfield());
        scheme.set("specialmappingable", bo.isSpecialmappingable());
        scheme.set("startodefault", bo.isStartodefault());
        scheme.set("calculate", bo.isCalculate());
        scheme.set("creator", bo.getCreator());
        scheme.set("createtime", bo.getCreatetime());
        scheme.set("extendstable", bo.getExtendstable());
        scheme.set("database", bo.getDatabase());
        // issrc points to the product record for the target type, which is created if missing.
        scheme.set("issrc", getProduct(getProductByTargetType(bo.getTargtype())));
        DynamicObjectCollection params = scheme.getDynamicObjectCollection("paramentry");
        // Parameter rows are rebuilt from the BO, so any parameter left out of the BO disappears.
        params.clear();
        for (DISchemeParamBO p : bo.getParamList()) {
            DynamicObject row = params.addNew();
            row.set("paramname", p.getParamname());
            row.set("defaultvalue", p.getDefaultvalue());
        }
        // The header is saved first so that its id exists for every child row below.
        SaveServiceHelper.save(new DynamicObject[]{scheme});
        long schemeId = scheme.getLong("id");

        List<DynamicObject> rows = new ArrayList<>();
        for (DIBaseAttrBO a : bo.getBaseAttrList()) {
            DynamicObject attr = BusinessDataServiceHelper.newDynamicObject("epdm_dibaseentlist");
            attr.set("scheme", schemeId);
            attr.set("number", a.getNumber());
            attr.set("name", a.getName());
            attr.set("entitynumber", a.getEntitynumber());
            attr.set("issys", a.isIssys());
            attr.set("creator", a.getCreator());
            attr.set("createtime", a.getCreatetime());
            rows.add(attr);
        }
        if (bo.getImportModel() != null) {
            rows.add(importModel(schemeId, bo.getImportModel()));
        }
        // Base attributes and the optional import model are saved in a single call.
        SaveServiceHelper.save(rows.toArray(new DynamicObject[0]));

        Map<String, List<DIMembMappingBO>> membMappings = bo.getMembMappingMap();
        for (DIDimMappingBO d : bo.getDimMappingList()) {
            DynamicObject dim = dimMapping(schemeId, d);
            // Each dimension mapping is saved on its own so that dim.getLong("id") holds its id
            // before its member mappings are built.
            SaveServiceHelper.save(new DynamicObject[]{dim});
            // Member mappings are keyed by dimension mapping number; a mapping with no entry, or
            // with an empty list, gets no member rows.
            List<DIMembMappingBO> members = membMappings.get(d.getNumber());
            if (members != null && !members.isEmpty()) {
                List<DynamicObject> memberRows = new ArrayList<>(members.size());
                members.forEach(m -> memberRows.add(membMapping(schemeId, dim.getLong("id"), m)));
                SaveServiceHelper.save(memberRows.toArray(new DynamicObject[0]));
            }
        }
    }

    /** 删除方案原有的配置和转换表 */
    private void clearOld(DynamicObject scheme) {
        // One filter on the scheme id serves both the child deletes and the route lookup.
        QFilter[] byScheme = new QFilter("scheme", "=", scheme.getLong("id")).toArray();
        for (String entity : CHILDREN) {
            DeleteServiceHelper.delete(entity, byScheme);
        }
        DBRoute route = new DBRoute(scheme.getString("database"));
        for (DynamicObject r : QueryServiceHelper.query("epdm_ditableroute", "comptable", byScheme)) {
            // "if exists" keeps a route whose table is already gone from failing the drop.
            DB.execute(route, "drop table if exists " + r.getString("comptable"));
        }
        // Route rows are deleted after the drops, because the drops read table names from them.
        DeleteServiceHelper.delete("epdm_ditableroute", byScheme);
    }

    /** 目标类型对应的集成产品：1 多维、2 合并业务模型、3 扩展多维、4 关系模型、5 表、6 分录 */
    private static IntegrateProductEnum getProductByTargetType(String targtype) {
        // A null target type is treated as empty and, like "1" or any unlisted value, maps to
        // DIMIDProduct.
        switch (targtype == null ? "" : targtype) {
            case "2":
                return IntegrateProductEnum.DIMIDEXBcmProduct;
            case "3":
            case "4":
                return IntegrateProductEnum.DIMIDEXProduct;
            case "5":
                return IntegrateProductEnum.DITableProduct;
            case "6":
                return IntegrateProductEnum.DIMIDEntriesProduct;
            default:
                return IntegrateProductEnum.DIMIDProduct;
        }
    }

    /** 集成产品资料，预置数据不存在时补建 */
    private static DynamicObject getProduct(IntegrateProductEnum product) {
        DynamicObject row = BusinessDataServiceHelper.loadSingle("epdm_diproduct", new QFilter("number", "=", product.getNumber()).toArray());
        // A missing product row is created with the enum constant's name as its name and saved at
        // once, so the scheme can reference it.
        if (row == null) {
            row = BusinessDataServiceHelper.newDynamicObject("epdm_diproduct");
            row.set("number", product.getNumber());
            row.set("name", product.name());
            SaveServiceHelper.save(new DynamicObject[]{row});
        }
        return row;
    }

    private static DynamicObject importModel(long schemeId, DIImportModelBO bo) {
        DynamicObject model = BusinessDataServiceHelper.newDynamicObject("epdm_diimportmodel");
        model.set("scheme", schemeId);
        model.set("number", bo.getNumber());
        model.set("name", bo.getName());
        model.set("importmode", bo.getImportmode());
        model.set("otherdim", bo.getOtherdim());
        model.set("app", bo.getApp());
        model.set("model", bo.getModel());
        model.set("busmodel", bo.getBusmodel());
        model.set("forceclear", bo.isForceclear());
        model.set("creator", bo.getCreator());
        model.set("createdate", bo.getCreatedate());
        // Each other-dimension map becomes one otherentry row, and only the keys dim, memberid,
        // membernumber and scope are read.
        DynamicObjectCollection others = model.getDynamicObjectCollection("otherentry");
        for (Map<String, Object> o : bo.getOtherList()) {
            DynamicObject row = others.addNew();
            row.set("dim", o.get("dim"));
            row.set("memberid", o.get("memberid"));
            row.set("membernumber", o.get("membernumber"));
            row.set("scope", o.get("scope"));
        }
        return model;
    }

    private static DynamicObject dimMapping(long schemeId, DIDimMappingBO bo) {
        DynamicObject dim = BusinessDataServiceHelper.newDynamicObject("epdm_didimmapping");
        dim.set("scheme", schemeId);
        dim.set("number", bo.getNumber());
        dim.set("name", bo.getName());
        dim.set("mappedtype", bo.getMappedtype());
        dim.set("priority", bo.getPriority());
        dim.set("sequence", bo.getSequence());
        dim.set("creator", bo.getCreator());
        dim.set("createtime", bo.getCreatetime());
        // Source rows keep the seq values from the BO, narrowed to int.
        DynamicObjectCollection srcs = dim.getDynamicObjectCollection("srcentry");
        for (DIDimMappingSrcBO s : bo.getSrcList()) {
            DynamicObject row = srcs.addNew();
            row.set("seq", (int) s.getSeq());
            row.set("srcbyfrom", s.getSrcbyfrom());
            row.set("srcdimtype", s.getSrcdimtype());
            row.set("srcdimensionnum", s.getSrcdimensionnum());
        }
        DynamicObjectCollection tars = dim.getDynamicObjectCollection("tarentry");
        // Default-member rows of all targets go into one tardefentry collection, and tardimnum
        // records which target dimension each row belongs to.
        DynamicObjectCollection defs = dim.getDynamicObjectCollection("tardefentry");
        for (DIDimMappingTarBO t : bo.getTarList()) {
            DynamicObject row = tars.addNew();
            row.set("seq", (int) t.getSeq());
            row.set("tagbyfrom", t.getTagbyfrom());
            row.set("tagdimtype", t.getTagdimtype());
            row.set("tagdimension", t.getTagdimension());
            row.set("tagdimensionnum", t.getTagdimensionnum());
            for (DIDimMappingTarDefBO def : t.getDimMappingTarDefList()) {
                DynamicObject defRow = defs.addNew();
                defRow.set("seq", (int) def.getSeq());
                defRow.set("tardimnum", t.getTagdimensionnum());
                defRow.set("tagmemb", def.getTagmemb());
                defRow.set("targetmemnum", def.getTargetmemnum());
                defRow.set("tagmemname", def.getTagmemname());
            }
        }
        return dim;
    }

    private static DynamicObject membMapping(long schemeId, long dimMappingId, DIMembMappingBO bo) {
        DynamicObject member = BusinessDataServiceHelper.newDynamicObject("epdm_dimembmapping");
        member.set("scheme", schemeId);
        member.set("dimmapping", dimMappingId);
        member.set("memberid", bo.getId());
        member.set("order", bo.getOrder());
        // The weight is stored as a BigDecimal built from the BO value.
        member.set("weight", BigDecimal.valueOf(bo.getWeight()));
        member.set("calculate", bo.getCalculate());
        member.set("level", bo.getLevel());
        member.set("dseq", bo.getDseq());
        member.set("creator", bo.getCreator());
        member.set("createtime", bo.getCreatetime());
        // Source values carry a scope, and target values do not.
        addValues(member.getDynamicObjectCollection("srcvalentry"), bo.getSourceValue(), true);
        addValues(member.getDynamicObjectCollection("tarvalentry"), bo.getTargetValue(), false);
        return member;
    }

    /** 值按列表顺序写入，序号即位置 */
    private static void addValues(DynamicObjectCollection entries, List<DIMembMappingValueBO> values, boolean withScope) {
        // A null list adds no rows.
        if (values == null) {
            return;
        }
        int seq = 1;
        for (DIMembMappingValueBO v : values) {
            DynamicObject row = entries.addNew();
            // Example: three values get seq 1, 2 and 3, whatever order information the BOs hold.
            row.set("seq", seq++);
            row.set("name", v.getName());
            row.set("number", v.getNumber());
            if (withScope) {
                row.set("scope", v.getScope());
            }
        }
    }
}
