/*
 * Builds the data-integration test fixture and reads its results back. imp fills the import table
 * and model saves the model, business domain, business model, data model and its physical table.
 * task saves ETL task T1, and dim, membs and memb assemble the mapping objects that scheme saves
 * through DISaveConfigService. run submits T1 for batch B1 and waits for the thread pool, and
 * rows, converted and cells then read the convert tables and cube cells as plain values. All SQL
 * goes through ROUTE, and MODEL and BIZ tie task, scheme and business model together, so a test
 * seeds model, task and scheme before it calls run.
 */
package kd.epm.epdm.business.di.service;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.DispatchServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.epm.epbs.common.thread.EpbsThreadPools;
import kd.epm.epbs.common.util.ObjectSerialUtil;
import kd.epm.epdm.business.TestSeed;
import kd.epm.epdm.business.di.bo.DIDimMappingBO;
import kd.epm.epdm.business.di.bo.DIDimMappingSrcBO;
import kd.epm.epdm.business.di.bo.DIDimMappingTarBO;
import kd.epm.epdm.business.di.bo.DIDimMappingTarDefBO;
import kd.epm.epdm.business.di.bo.DIMembMappingBO;
import kd.epm.epdm.business.di.bo.DIMembMappingValueBO;
import kd.epm.epdm.business.di.bo.DISchemeBO;
import kd.epm.epdm.business.di.bo.DISchemeParamBO;
import kd.epm.epdm.business.di.enums.DimMappTypeEnum;
import kd.epm.epdm.business.fieldrange.Dimension;
import kd.epm.epdm.business.fieldrange.Item;
import kd.epm.epdm.business.fieldrange.MemberRange;

import static kd.epm.epdm.business.TestSeed.save;
import static org.junit.jupiter.api.Assertions.assertTrue;

/** Input of the data-integration tests: model, ETL task T1, its scheme saved as the program saves it, import rows. */
final class DiSeed {
    /**
     * Every table this fixture creates or reads goes through this route, and scheme stores its
     * route key as the scheme's database.
     */
    static final DBRoute ROUTE = DBRoute.of("epm");
    /**
     * scheme records this name as the scheme's extends table, so the import rows and the scheme
     * point at the same table.
     */
    static final String IMP = "t_di_imp";
    /**
     * Passing 0 instead of this id to task or scheme means no model, and both then also leave the
     * business model at 0 instead of BIZ.
     */
    static final long MODEL = 100L;
    static final long BIZ = 300L;

    private DiSeed() {
    }

    /** Import table (fid, fbatchno, org, acct, amt) holding rows {org, acct, amt} of batch B1. */
    static void imp(Object[]... rows) {
        // The create has no existence check, so imp is called once per database state. Row ids
        // start at 1 and follow the order of rows.
        DB.execute(ROUTE, "create table " + IMP + " (fid bigint primary key, fbatchno varchar(20), org varchar(20), acct varchar(20), amt decimal(20,2))");
        long id = 1;
        for (Object[] r : rows) {
            // Every row gets batch B1, the batch run submits. The amount goes through toString
            // into BigDecimal, so r("O1","1001",5) stores 5 in the two-decimal amt column.
            DB.execute(ROUTE, "insert into " + IMP + " values (?,?,?,?,?)", new Object[]{id++, "B1", r[0], r[1], new BigDecimal(r[2].toString())});
        }
    }

    /**
     * Packs one import row in the column order imp expects: org, acct, amt.
     */
    static Object[] r(String org, String acct, int amt) {
        return new Object[]{org, acct, amt};
    }

    /**
     * Model 100 (cube C1), business domain 200 and business model 300 over data model 500 (table t_di_bm, app emr) with
     * dimensions FY, Period, Entity, Account and, if asked, the measure Amount; accounts 1001 and 1002 are members.
     */
    static void model(boolean measure) {
        save("epbs_model", "id", MODEL, "number", "C1", "shownumber", "M1");
        DynamicObject domain = BusinessDataServiceHelper.newDynamicObject("emr_businessdomain");
        domain.set("id", 200L);
        // The list is mutable because Amount is appended later for the business model only. The
        // domain loop runs over types.length, so the domain never gets a fifth dimension.
        List<String> dims = new ArrayList<>(Arrays.asList("FY", "Period", "Entity", "Account"));
        String[] types = {"Year", "Period", "Entity", "Account"};
        // Pairs each dimension number with its type by index, so FY is Year and Entity is Entity.
        for (int i = 0; i < types.length; i++) {
            DynamicObject row = domain.getDynamicObjectCollection("dimensions").addNew();
            row.set("number", dims.get(i));
            row.set("dimtype", types[i]);
        }
        SaveServiceHelper.save(new DynamicObject[]{domain});
        DynamicObject biz = BusinessDataServiceHelper.newDynamicObject("emr_bizmodel");
        biz.set("id", BIZ);
        biz.set("number", "BM");
        biz.set("model", MODEL);
        biz.set("datamodel", 500L);
        biz.set("businessdomainid", domain);
        // Appending after the domain save keeps the measure out of the domain and adds it as the
        // last business model dimension.
        if (measure) {
            dims.add("Amount");
        }
        for (String d : dims) {
            DynamicObject row = biz.getDynamicObjectCollection("dims").addNew();
            row.set("number", d);
            // Amount is written with mddimtype 3 and NUMBER data, and every other dimension with 1
            // and STRING.
            row.set("mddimtype", "Amount".equals(d) ? "3" : "1");
            row.set("datatype", "Amount".equals(d) ? "NUMBER" : "STRING");
        }
        SaveServiceHelper.save(new DynamicObject[]{biz});
        save("epdm_dm", "id", 500L, "number", "t_di_bm");
        // bizext joins the model id and the business model id around an x, giving "100,x,300"
        // here.
        save("epdm_datamodel", "id", 500L, "number", "t_di_bm", "table", "t_di_bm", "appid", "emr", "bizext", MODEL + ",x," + BIZ);
        // The physical table has a column for every dimension plus amount, whether or not measure
        // was asked for.
        DB.execute(ROUTE, "create table t_di_bm (fid bigint, fy varchar(20), period varchar(20), entity varchar(20), account varchar(20), amount decimal(20,2))");
        // Both accounts are saved as members of the Account dimension of MODEL.
        for (String acct : new String[]{"1001", "1002"}) {
            save("epbs_member", "model", MODEL, "dimension", "Account", "number", acct);
        }
    }

    /** ETL task T1 of the target app, model and business model, with more fields. */
    static DynamicObject task(String app, long model, Object... more) {
        // The extra name/value pairs are set first, so number, apptar, modeltar and bizmodeltarid
        // below override any pair in more with the same name.
        DynamicObject t = TestSeed.set(BusinessDataServiceHelper.newDynamicObject("epdm_etl_task"), more);
        t.set("number", "T1");
        t.set("apptar", app);
        // A model of 0 leaves modeltar null and bizmodeltarid 0. Any other id loads that model,
        // while the business model is always BIZ.
        t.set("modeltar", model == 0L ? null : BusinessDataServiceHelper.loadSingle(model, "epbs_model"));
        t.set("bizmodeltarid", model == 0L ? 0L : BIZ);
        SaveServiceHelper.save(new DynamicObject[]{t});
        return t;
    }

    /** A clear range of Entity members, as the task stores it. */
    static String entityRange(String... members) {
        Dimension entity = new Dimension("Entity", "Entity", true);
        List<Object> ranges = new ArrayList<>();
        for (String m : members) {
            MemberRange r = new MemberRange();
            // Every range gets member id 1 and scope 0, so only the member number differs from one
            // range to the next.
            r.setMemberId(1L);
            r.setMemberNumber(m);
            r.setScope(0);
            ranges.add(r);
        }
        entity.setValue(ranges);
        // The single Entity dimension is wrapped in a one-element list and serialized with Item as
        // the nested element class.
        return ObjectSerialUtil.toJson4Nested(Arrays.asList(entity), List.class, new Class[]{Item.class});
    }

    /** A dimension mapping (targets "a,b"); a TARGET_DEFAULT one takes its fixed member. */
    static DIDimMappingBO dim(DimMappTypeEnum type, String srcs, String tars, String fixed) {
        DIDimMappingBO d = new DIDimMappingBO();
        // The number joins targets and sources with a dash, so tars "Entity" and srcs "org" give
        // "Entity-org". membs keys its map by this number.
        d.setNumber(tars + "-" + srcs);
        d.setMappedtype(type.getCode());
        int seq = 1;
        // The empty check matters because splitting an empty string yields one empty element. With
        // it, an empty srcs gives no source rows at all.
        for (String s : srcs.isEmpty() ? new String[0] : srcs.split(",")) {
            DIDimMappingSrcBO src = new DIDimMappingSrcBO();
            src.setSrcdimensionnum(s);
            src.setSeq(seq++);
            d.getSrcList().add(src);
        }
        // Resetting seq numbers the targets from 1, independent of how many sources there were.
        seq = 1;
        for (String t : tars.split(",")) {
            DIDimMappingTarBO tar = new DIDimMappingTarBO();
            tar.setTagdimensionnum(t);
            tar.setSeq(seq++);
            // The same fixed member goes to every target, so tars "a,b" with fixed M gives both a
            // and b a default of M. A null fixed adds no default rows.
            if (fixed != null) {
                DIDimMappingTarDefBO def = new DIDimMappingTarDefBO();
                def.setTargetmemnum(fixed);
                tar.getDimMappingTarDefList().add(def);
            }
            d.getTarList().add(tar);
        }
        return d;
    }

    /** Member mapping rows of a dimension mapping: {id, source values by position ("A;1001"), targets likewise}, in order. */
    static Map<String, List<DIMembMappingBO>> membs(DIDimMappingBO dim, Object... rows) {
        List<DIMembMappingBO> list = new ArrayList<>();
        // rows must hold whole triples of id, sources and targets, and the id must be an Integer.
        // Every row gets weight 1.0 and calculate 1.
        for (int i = 0; i < rows.length; i += 3) {
            list.add(memb((Integer) rows[i], (String) rows[i + 1], (String) rows[i + 2], 1.0, 1));
        }
        Map<String, List<DIMembMappingBO>> map = new HashMap<>();
        // Keying by the dimension mapping's number lets scheme merge several of these maps into
        // one.
        map.put(dim.getNumber(), list);
        return map;
    }

    static DIMembMappingBO memb(int id, String srcs, String tar, double weight, int calculate) {
        DIMembMappingBO m = new DIMembMappingBO();
        m.setId(id);
        // The order equals the id, so rows apply in the order of their ids.
        m.setOrder(id);
        m.setWeight(weight);
        m.setCalculate(calculate);
        List<DIMembMappingValueBO> src = new ArrayList<>();
        // Sources and targets split on semicolons by position, so "A;1001" gives the values A and
        // 1001 in that order.
        for (String n : srcs.split(";")) {
            DIMembMappingValueBO v = new DIMembMappingValueBO();
            v.setNumber(n);
            src.add(v);
        }
        List<DIMembMappingValueBO> tars = new ArrayList<>();
        for (String n : tar.split(";")) {
            DIMembMappingValueBO t = new DIMembMappingValueBO();
            t.setNumber(n);
            tars.add(t);
        }
        m.setSourceValue(src);
        m.setTargetValue(tars);
        return m;
    }

    /** Saves the scheme of T1 with these mappings and scheme parameters (name, value ...). */
    static void scheme(String app, long model, String targtype, String metric, List<DIDimMappingBO> dims,
                       List<Map<String, List<DIMembMappingBO>>> membs, String... params) {
        DISchemeBO bo = new DISchemeBO();
        bo.setNumber("T1");
        bo.setModel(model);
        // Mirrors task: a model of 0 gives business model 0, any other model gives BIZ.
        bo.setBusModel(model == 0L ? 0L : BIZ);
        bo.setApp(app);
        bo.setTargtype(targtype);
        bo.setSinglemetric(metric);
        bo.setExtendstable(IMP);
        bo.setDatabase(ROUTE.getRouteKey());
        bo.setDimMappingList(dims);
        // Each map is merged in list order, so if two maps share a dimension number the later list
        // replaces the earlier one.
        membs.forEach(bo.getMembMappingMap()::putAll);
        // params is read in name/value pairs, each becoming a scheme parameter whose default value
        // is the second element.
        for (int i = 0; i < params.length; i += 2) {
            DISchemeParamBO p = new DISchemeParamBO();
            p.setParamname(params[i]);
            p.setDefaultvalue(params[i + 1]);
            bo.getParamList().add(p);
        }
        // The test fails at this point if the save does not report success, before anything runs.
        assertTrue(new DISaveConfigService().saveConfig(bo).isSuccess());
    }

    /** Runs T1 as the flow's script node does (dynamic params name, value ...), waits for it; the execute record. */
    static DynamicObject run(String... dyParams) throws InterruptedException {
        Map<String, Object> params = new HashMap<>();
        for (int i = 0; i < dyParams.length; i += 2) {
            // The dynamic params go in first, so a caller's number or batchNo is overwritten by T1
            // and B1.
            params.put(dyParams[i], dyParams[i + 1]);
        }
        params.put("number", "T1");
        params.put("batchNo", "B1");
        // The returned id is the one used below to find the execute record.
        Long exeId = DispatchServiceHelper.invokeBizService("epm", "epdm", "EtlTaskMsService", "submitDITask", params);
        // Waits up to 30000 ms for the thread pool to go idle and fails the test otherwise, so the
        // record is read only after the pool has no work left.
        assertTrue(EpbsThreadPools.awaitIdle(30000));
        return QueryServiceHelper.queryOne("epdm_dischemeexecuterec", "id,collectstatus,datacount,log", new QFilter("id", "=", exeId).toArray());
    }

    static List<Map<String, Object>> rows(String sql) {
        return DB.query(ROUTE, sql, rs -> {
            List<Map<String, Object>> list = new ArrayList<>();
            while (rs.next()) {
                Map<String, Object> row = new HashMap<>();
                for (int i = 1; i <= rs.getMetaData().getColumnCount(); i++) {
                    Object v = rs.getObject(i);
                    // Column labels are lowercased and decimals are stripped of trailing zeros, so
                    // 5.00 comes back as "5" and 1.50 as "1.5". All other values are kept as
                    // returned.
                    row.put(rs.getMetaData().getColumnLabel(i).toLowerCase(), v instanceof BigDecimal ? ((BigDecimal) v).stripTrailingZeros().toPlainString() : v);
                }
                list.add(row);
            }
            return list;
        });
    }

    /** Rows of the scheme's convert tables. */
    static List<Map<String, Object>> converted() {
        List<Map<String, Object>> all = new ArrayList<>();
        // Every table listed in epdm_ditableroute is read in query order, each sorted by fimpid.
        // With no route rows the result is empty.
        for (DynamicObject r : QueryServiceHelper.query("epdm_ditableroute", "comptable", null)) {
            all.addAll(rows("select * from " + r.getString("comptable") + " order by fimpid"));
        }
        return all;
    }

    /** Cube cells as "Account:..,Entity:..,FY:..,Period:..=value". */
    static List<String> cells() {
        List<String> list = new ArrayList<>();
        for (DynamicObject c : QueryServiceHelper.query("epbs_olapcell", "coord,value", null, "coord")) {
            // Braces and quotes are stripped from the coordinate, so {"Account":"1001"} reads
            // Account:1001. The value is normalized the same way rows does, and cells come sorted
            // by coord.
            list.add(c.getString("coord").replaceAll("[{}\"]", "") + "=" + new BigDecimal(c.getString("value")).stripTrailingZeros().toPlainString());
        }
        return list;
    }
}
