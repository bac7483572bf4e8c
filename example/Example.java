// The host's part: boots the stand-in platform, makes input through the platform's own calls and calls the project's
// start classes as the host does: an upgrade, a data model's DDL, an ETL task deployed and started on the integration
// server, and the data integration that the task's flow submits, into a table. It prints what comes back.
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.id.ID;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.DispatchServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.epm.epbs.business.mservice.DataModelMsErHelper;
import kd.epm.epbs.common.IUpgrade;
import kd.epm.epbs.common.constant.epdm.EPDMConstant;
import kd.epm.epbs.common.enums.AppTypeEnum;
import kd.epm.epbs.common.enums.ModelUserTypeEnum;
import kd.epm.epbs.common.enums.epdm.ResourceTypeEnum;
import kd.epm.epbs.common.thread.EpbsThreadPools;
import kd.epm.epdm.business.datamodel.helper.DataModelExcuteDDLHelper;
import kd.epm.epdm.business.di.bo.DIDimMappingBO;
import kd.epm.epdm.business.di.bo.DIDimMappingSrcBO;
import kd.epm.epdm.business.di.bo.DIDimMappingTarBO;
import kd.epm.epdm.business.di.bo.DIMembMappingBO;
import kd.epm.epdm.business.di.bo.DIMembMappingValueBO;
import kd.epm.epdm.business.di.bo.DISchemeBO;
import kd.epm.epdm.business.di.bo.DISchemeParamBO;
import kd.epm.epdm.business.di.enums.DimMappTypeEnum;
import kd.epm.epdm.business.di.service.DISaveConfigService;
import kd.epm.epdm.business.etl.EtlRunningConfigService;
import kd.epm.epdm.business.etl.IscxService;
import kd.epm.epdm.business.etl.vo.RunningConfig;
import kd.epm.epdm.business.etl.vo.RunningStatus;
import kd.epm.epdm.business.etl.vo.iscx.flow.FlowType;
import kd.epm.epdm.common.enums.ETLStatusEnum;

public class Example {
    /**
     * The model id shared by the seeded model and admin rows and by the query that reads the admin
     * rows back.
     */
    static final long MODEL = 1955984159998495744L;
    /**
     * The role id is the primary key of perm_role, and each user and group role row below points
     * to it. It is used exactly as written.
     */
    static final String ADMIN_ROLE = "4KRWH/NGY98+";
    /**
     * Ids of the two data models saved in dataModels(). They are passed to the DDL job and set as
     * the ETL task's source and target models.
     */
    static final long SRC = 101L, IMP = 102L;
    /**
     * All raw SQL here, including the rows() helper, goes through this route. The DI scheme's
     * database and its tarDBRoute parameter use its route key, so the DI reads and writes the same
     * store.
     */
    static final DBRoute ROUTE = EPDMConstant.getDBRoute();

    public static void main(String[] args) throws Exception {
        // Raising the root logger to WARNING keeps platform info logs out of the printed results,
        // so the console shows mostly the lines printed by this class.
        Logger.getLogger("").setLevel(Level.WARNING);
        // The user and tenant go into the request context before any service call. User 1001 is
        // also one of the admin-role users seeded in upgrade().
        RequestContext.get().setCurrUserId(1001L);
        RequestContext.get().setTenantId("demo");
        // The reset runs before the first save, so every step below starts from the same database
        // contents.
        DB.reset();
        upgrade();
        // dataModels() must run before etlTask(). The task reads the database link saved there and
        // points at the SRC and IMP models.
        dataModels();
        long run = etlTask();
        // The run id returned by etlTask() becomes the DI batch number and the callback's
        // stream_id.
        dataIntegration(run);
    }

    /** The admin-permission upgrade, run through IUpgrade.excute() as the host's upgrade service does. */
    static void upgrade() throws Exception {
        // Users 1001 and 1002 and user group 3001 hold the admin role; 1002 already administers the model.
        save("perm_role", "id", ADMIN_ROLE, "number", "epm_admin");
        save("epbs_model", "id", MODEL, "number", "M1", "name", "Model 1");
        save("perm_userrole", "user", 1001L, "role", ADMIN_ROLE);
        save("perm_userrole", "user", 1002L, "role", ADMIN_ROLE);
        // The group's role row is written by plain SQL on the basedata route, with a generated
        // long id for fid, instead of through save().
        DB.execute(DBRoute.basedata, "insert into t_perm_usrgrprole (fid, fusrgrpid, froleid) values (?, ?, ?)",
                new Object[]{ID.genLongId(), 3001L, ADMIN_ROLE});
        // The appnums value is wrapped in commas on both sides. This row makes 1002 an existing
        // USER-type administrator before the upgrade runs.
        save("epbs_model_admin", "model", MODEL, "user", 1002L, "usertype", ModelUserTypeEnum.USER.getType(), "appnums", ",epdm,");

        // The upgrade class is loaded by name and built with its no-argument constructor. If it
        // does not implement IUpgrade, the cast throws ClassCastException.
        IUpgrade upgrade = (IUpgrade) Class.forName("kd.epm.epdm.business.upgrade.EpdmAdminPermUpgrade").getDeclaredConstructor().newInstance();
        System.out.println("== upgrade: " + upgrade.excute());
        // The model's admin rows are read back sorted by id, showing the usertype, type and
        // admintype each user ends up with.
        for (DynamicObject row : QueryServiceHelper.query("epbs_model_admin", "user,usertype,type,admintype",
                new QFilter("model", "=", MODEL).toArray(), "id")) {
            System.out.println("  admin: user " + row.get("user") + ", usertype " + row.get("usertype") + ", type " + row.get("type")
                    + ", admintype " + row.get("admintype"));
        }
    }

    /** Two table models (a source and the import table of the collection), their tables made by the DDL job. */
    static void dataModels() {
        // The link's id is read from the saved object and becomes the dum_link of the database
        // link below.
        long kdb = save("isc_dum_link", "number", "KDB", "name", "KDB").getLong("id");
        // epm_self is the link name later given to doDDl. etlTask() reads the first
        // isc_database_link with no filter, and this is the only one saved.
        save("isc_database_link", "number", "epm_self", "name", "EPM", "database_type", "self", "source_app", "epm", "dum_link", kdb);
        ResourceTypeEnum table = ResourceTypeEnum.DataTable;
        // The data-type row is keyed by the DataTable number, which both data models give as their
        // "type".
        save("epdm_dm_type", "id", table.getNumber(), "number", table.getNumber(), "name", table.getName());
        // Only fid is marked as primary key. The import model adds fbatchno to the source's three
        // fields so that each copied row can carry the run id.
        String fid = "{\"field\":\"fid\",\"label\":\"ID\",\"data_type\":\"long\",\"is_primary_key\":true}";
        String org = "{\"field\":\"org\",\"label\":\"Org\",\"data_type\":\"string\"}";
        String amt = "{\"field\":\"amt\",\"label\":\"Amount\",\"data_type\":\"decimal\"}";
        String batch = "{\"field\":\"fbatchno\",\"label\":\"Batch\",\"data_type\":\"string\"}";
        save("epdm_dm", "id", SRC, "number", "t_demo_src@epm", "name", "Source", "type", table.getNumber(), "source_app", "epm",
                "details_tag", "{\"fields\":[" + fid + "," + org + "," + amt + "]}");
        save("epdm_dm", "id", IMP, "number", "t_demo_imp@epm", "name", "Import", "type", table.getNumber(), "source_app", "epm",
                "details_tag", "{\"fields\":[" + fid + "," + org + "," + amt + "," + batch + "]}");

        DataModelMsErHelper er = new DataModelMsErHelper();
        er.init(AppTypeEnum.EPDM.getAppNum(), "epdm_dm_excuteddl");
        // Both models are built in one DDL call on the epm_self link. The helper passed in was
        // initialised with the EPDM app number and the DDL operation key.
        OperationResult result = new DataModelExcuteDDLHelper(true).doDDl(Arrays.asList(SRC, IMP), "epm_self", er);
        System.out.println("== data model DDL: errors " + result.getAllErrorOrValidateInfo().size());
        for (String t : new String[]{"t_demo_src", "t_demo_imp"}) {
            // lower(table_name) makes the match independent of the case in which the table name
            // was stored. Columns are listed in their defined order.
            System.out.println("  table " + t + ": " + rows("select column_name from information_schema.columns where lower(table_name) = ?"
                    + " order by ordinal_position", t));
        }
        int id = 1;
        // Four rows with ids 1 to 4. Org Z has no member mapping in the DI scheme, so only A
        // (10+5) and B (7) can reach the target.
        for (String[] r : new String[][]{{"A", "10"}, {"A", "5"}, {"B", "7"}, {"Z", "3"}}) {
            DB.execute(ROUTE, "insert into t_demo_src (fid, org, amt) values (?, ?, ?)", new Object[]{id++, r[0], Integer.valueOf(r[1])});
        }
    }

    /** ETL task T1 (t_demo_src to t_demo_imp): deployed on the integration server, then started. Returns the run id. */
    static long etlTask() throws Exception {
        // With no filter this returns the one link saved in dataModels(), and it serves as both
        // the source and the target link.
        long link = QueryServiceHelper.queryOne("isc_database_link", "id", null).getLong("id");
        DynamicObject task = BusinessDataServiceHelper.newDynamicObject("epdm_etl_task");
        set(task, "number", "T1", "name", "Collect demo", "sourcetype", "table", "tartype", "other", "linksrc", link, "linktar", link,
                "datamodesrc", SRC, "datamodetar", IMP, "apptar", "", "max_threads", 2, "batch_size", 100, "timeout", 60);
        // Each of org and amt gets one entry in result_fields, tar_fields and mapping_entries,
        // with the same name on both sides. fid and fbatchno are not mapped.
        for (String[] f : new String[][]{{"org", "varchar"}, {"amt", "decimal"}}) {
            set(task.getDynamicObjectCollection("result_fields").addNew(), "field_name", f[0], "field_label", f[0], "data_type", f[1]);
            set(task.getDynamicObjectCollection("tar_fields").addNew(), "field_name_tar", f[0], "field_label_tar", f[0], "data_type_tar", f[1]);
            set(task.getDynamicObjectCollection("mapping_entries").addNew(), "src_column", f[0], "src_desc", f[0],
                    "tar_column", f[0], "tar_desc", f[0]);
        }
        // The task must be saved before the deploy call, because its id is read back here and used
        // by deploy and by the running config.
        SaveServiceHelper.save(new DynamicObject[]{task});
        long taskId = task.getLong("id");

        IscxService isc = new IscxService();
        System.out.println("== ETL deploy: trigger " + isc.deploy(taskId, FlowType.ManualTable).get("number"));
        // the deploy operation (a plug-in outside this module) marks the task deployed
        SaveServiceHelper.save(new DynamicObject[]{set(BusinessDataServiceHelper.loadSingle(taskId, "epdm_etl_task"),
                "status", ETLStatusEnum.Deployed.getNumber())});
        RunningConfig conf = new RunningConfig();
        conf.setTaskId(taskId);
        // The config carries only the task id. getData() is cast to Long, so a null result would
        // fail on unboxing at this line.
        RunningStatus started = new EtlRunningConfigService().setRunningParams(conf);
        long run = (Long) started.getData();
        System.out.println("== ETL start: code " + started.getCode() + ", status " + ETLStatusEnum.getName(started.getStatus()) + ", run " + run
                + ", integration server state " + isc.getState(run).get("state"));
        return run;
    }

    /** What the task's flow does on the integration server (its stand-in runs no flow): loads the rows, submits the DI. */
    static void dataIntegration(long run) throws Exception {
        // The target table's entity and amount columns match the scheme's target dimensions.
        // fcollecttask, fbatchno and fcollecttime are extra columns.
        DB.execute(ROUTE, "create table t_demo_tar (entity varchar(20), amount decimal(20,2), fcollecttask varchar(30), "
                + "fbatchno varchar(30), fcollecttime timestamp)");
        // The scheme of T1: org mapped to entity by member (A->E1, B->E2; Z matches none), amt to amount as is; summed per entity.
        DISchemeBO scheme = new DISchemeBO();
        // The scheme number equals the ETL task number. DIIntegrationUtil.getSchemeIdByNumber
        // finds the task by that number.
        scheme.setNumber("T1");
        scheme.setApp("");
        scheme.setTargtype("5");
        // When no route row exists yet, getLevelTable takes extendstable as the import table.
        scheme.setExtendstable("t_demo_imp");
        scheme.setDatabase(ROUTE.getRouteKey());
        scheme.setDimMappingList(Arrays.asList(dim("org", "entity"), dim("amt", "amount")));
        // The map key must equal the number that dim() gives the mapping, "target-source", here
        // "entity-org".
        scheme.getMembMappingMap().put("entity-org", Arrays.asList(memb(1, "A", "E1"), memb(2, "B", "E2")));
        // A rule whose first source value is "*" goes, in DIMappedBuilder.buildIndex, into the set
        // applied to every row, so every amt value passes through unchanged.
        scheme.getMembMappingMap().put("amount-amt", Arrays.asList(memb(3, "*", "*")));
        String[] params = {"tarTable", "t_demo_tar", "tarDBRoute", ROUTE.getRouteKey(), "aggrFieldList", "amount", "groupFieldList", "entity"};
        // The array holds name/value pairs read two at a time: 8 entries give 4 parameters.
        for (int i = 0; i < params.length; i += 2) {
            DISchemeParamBO p = new DISchemeParamBO();
            p.setParamname(params[i]);
            p.setDefaultvalue(params[i + 1]);
            scheme.getParamList().add(p);
        }
        System.out.println("== DI scheme saved: " + new DISaveConfigService().saveConfig(scheme).isSuccess());

        // The source rows are copied into the import table stamped with the run id as fbatchno.
        // This happens before the submit so that the batch exists when the DI runs.
        DB.execute(ROUTE, "insert into t_demo_imp (fid, org, amt, fbatchno) select fid, org, amt, ? from t_demo_src",
                new Object[]{String.valueOf(run)});
        Map<String, Object> in = new HashMap<>();
        in.put("number", "T1");
        in.put("batchNo", String.valueOf(run));
        Long exeId = DispatchServiceHelper.invokeBizService("epm", "epdm", "EtlTaskMsService", "submitDITask", in);
        // The submitted DI runs on the thread pool. Waiting for the pool to go idle (up to 30000
        // ms) lets the execution record and target rows be read afterwards.
        EpbsThreadPools.awaitIdle(30000);
        DynamicObject rec = QueryServiceHelper.queryOne("epdm_dischemeexecuterec", "collectstatus,datacount,log",
                new QFilter("id", "=", exeId).toArray());
        System.out.println("== DI run " + exeId + ": collectstatus " + rec.get("collectstatus") + ", datacount " + rec.get("datacount"));
        // With the mappings above, A's 10 and 5 sum to 15 under E1 and B's 7 goes to E2.
        System.out.println("  t_demo_tar: " + rows("select entity, amount, fbatchno from t_demo_tar order by entity"));

        Map<String, Object> done = new HashMap<>();
        done.put("stream_id", run);
        done.put("state", "S");
        // The callback reports state "S" for this run. The running status row is then found by
        // deployid equal to the same run id.
        Map<String, Object> res = DispatchServiceHelper.invokeBizService("epm", "epdm", "EtlCallbackService", "iscxRunningStatus", done);
        DynamicObject status = QueryServiceHelper.queryOne("epdm_etl_running_status", "status,state", new QFilter("deployid", "=", run).toArray());
        System.out.println("== ETL callback: code " + res.get("code") + ", run status " + ETLStatusEnum.getName(status.getString("status"))
                + ", state " + status.get("state"));
    }

    /**
     * Builds a SIMPLE mapping numbered "target-source" with one source and one target dimension,
     * each at seq 1.
     */
    static DIDimMappingBO dim(String src, String tar) {
        DIDimMappingBO d = new DIDimMappingBO();
        d.setNumber(tar + "-" + src);
        d.setMappedtype(DimMappTypeEnum.SIMPLE.getCode());
        DIDimMappingSrcBO s = new DIDimMappingSrcBO();
        s.setSrcdimensionnum(src);
        s.setSeq(1);
        d.getSrcList().add(s);
        DIDimMappingTarBO t = new DIDimMappingTarBO();
        t.setTagdimensionnum(tar);
        t.setSeq(1);
        d.getTarList().add(t);
        return d;
    }

    /**
     * The id also serves as the order. DIMappedBuilder negates only when calculate is 2, so a
     * calculate of 1 keeps the value's sign.
     */
    static DIMembMappingBO memb(int id, String src, String tar) {
        DIMembMappingBO m = new DIMembMappingBO();
        m.setId(id);
        m.setOrder(id);
        m.setWeight(1.0);
        m.setCalculate(1);
        DIMembMappingValueBO s = new DIMembMappingValueBO();
        s.setNumber(src);
        DIMembMappingValueBO t = new DIMembMappingValueBO();
        t.setNumber(tar);
        m.setSourceValue(Arrays.asList(s));
        m.setTargetValue(Arrays.asList(t));
        return m;
    }

    /**
     * Builds the object with set(), saves it, and returns that same instance so that ids can be
     * read from it.
     */
    static DynamicObject save(String entity, Object... values) {
        DynamicObject o = set(BusinessDataServiceHelper.newDynamicObject(entity), values);
        SaveServiceHelper.save(new DynamicObject[]{o});
        return o;
    }

    /**
     * values alternates field name and value. An odd count throws ArrayIndexOutOfBoundsException,
     * and a non-String name throws ClassCastException. The same object is returned so calls can be
     * chained.
     */
    static DynamicObject set(DynamicObject o, Object... values) {
        for (int i = 0; i < values.length; i += 2) {
            o.set((String) values[i], values[i + 1]);
        }
        return o;
    }

    /**
     * Each result row is turned into one string, with columns joined by single spaces. getString
     * prints a SQL null as "null". Parameters bind in order.
     */
    static List<String> rows(String sql, Object... params) {
        return DB.query(ROUTE, sql, params, rs -> {
            List<String> list = new ArrayList<>();
            while (rs.next()) {
                StringBuilder row = new StringBuilder();
                for (int i = 1; i <= rs.getMetaData().getColumnCount(); i++) {
                    row.append(i > 1 ? " " : "").append(rs.getString(i));
                }
                list.add(row.toString());
            }
            return list;
        });
    }
}
