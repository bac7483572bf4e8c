/*
 * Seeds the platform rows that ETL tests need. boot resets the database and sets the current user,
 * then saves a database link over a dum link and two table data models, and creates the physical
 * target table. model writes a resource, a main model and its preset field rows, and task builds
 * an unsaved task between those two models. boot must run first, because task uses the link id it
 * returns and the models SRC and TAR.
 */
package kd.epm.epdm.business.etl;

import static kd.epm.epdm.business.TestSeed.row;
import static kd.epm.epdm.business.TestSeed.save;
import static kd.epm.epdm.business.TestSeed.set;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.db.DB;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.epm.epbs.common.constant.epdm.EPDMConstant;
import kd.epm.epbs.common.enums.epdm.ResourceTypeEnum;

/** Seeds ETL tasks through the platform: links, data models with field rows and tables, tasks with entries. */
public final class EtlSeed {
    /**
     * Each id serves as both the resource id and the main model id of one model. Tests compare
     * deployed node inputs and outputs with them.
     */
    public static final long SRC = 101L;
    public static final long TAR = 102L;

    /** Boots the platform with a self link, a source table model t_src and a target table model t_tar (with its table). */
    public static long boot() {
        // The reset comes before any save, so every boot starts from the same empty state.
        DB.reset();
        RequestContext.get().setCurrUserId(7L);
        long kdb = save("isc_dum_link", "number", "KDB", "name", "KDB").getLong("id");
        long link = save("isc_database_link", "number", "epm_self", "name", "EPM", "database_type", "self", "source_app", "epm",
                "dum_link", kdb).getLong("id");
        model(SRC, "t_src", ResourceTypeEnum.DataTable, "fnumber:varchar:pk", "famount:decimal");
        model(TAR, "t_tar", ResourceTypeEnum.DataTable, "fnumber:varchar:pk", "famount:decimal", "fbatchno:varchar", "fcollecttask:varchar",
                "fcreatetime:datetime");
        // Only the target table is created, and it has an f_sys_primary column that is not among
        // the model's preset fields.
        DB.execute(EPDMConstant.getDBRoute(), "create table t_tar (fid bigint, fnumber varchar(50), famount decimal(19,6), fbatchno varchar(50), "
                + "fcollecttask varchar(50), fcreatetime timestamp, f_sys_primary varchar(100))");
        return link;
    }

    /** A data model (resource and main model with the same id) with field rows "name:type[:pk]". */
    public static void model(long id, String number, ResourceTypeEnum type, String... fields) {
        // The type row is written only if it is missing, so a second model of the same type reuses
        // it.
        if (!QueryServiceHelper.exists("epdm_dm_type", type.getNumber())) {
            save("epdm_dm_type", "id", type.getNumber(), "number", type.getNumber(), "name", type.getName());
        }
        save("epdm_dm", "id", id, "number", number, "name", number, "type", type.getNumber(), "source_app", "epm");
        save("epdm_datamodel", "id", id, "number", number, "name", number, "table", number, "type", type.getNumber(), "appid", "epdm");
        int seq = 0;
        for (String f : fields) {
            String[] p = f.split(":");
            // A field "name:type[:pk]" becomes a preset row in dseq order from 1, with label
            // name-label and length 50. Only a third part makes it primary, so
            // "fnumber:varchar:pk" is primary and "famount:decimal" is not.
            save("epdm_dm_preset", "mainmodel", id, "datamodel", id, "dseq", ++seq, "field", p[0], "content", p[0] + "-label",
                    "datatype", p[1], "datalen", 50, "isprimary", p.length > 2);
        }
    }

    /** An unsaved table-to-table task mapping t_src to t_tar (fnumber and famount). */
    public static DynamicObject task(String number, long link) {
        DynamicObject t = BusinessDataServiceHelper.newDynamicObject("epdm_etl_task");
        set(t, "number", number, "name", number + "-name", "sourcetype", "table", "tartype", "other", "linksrc", link, "linktar", link,
                "datamodesrc", SRC, "datamodetar", TAR, "max_threads", 2, "batch_size", 100, "timeout", 60, "status", "1");
        // Each field gets a result field, a target field and a one-to-one mapping entry. fnumber
        // is typed varchar and the other field decimal.
        for (String f : new String[]{"fnumber", "famount"}) {
            row(t, "result_fields", "field_name", f, "field_label", f + "-label", "data_type", "fnumber".equals(f) ? "varchar" : "decimal");
            row(t, "tar_fields", "field_name_tar", f, "field_label_tar", f + "-label", "data_type_tar", "fnumber".equals(f) ? "varchar" : "decimal");
            row(t, "mapping_entries", "src_column", f, "src_desc", f, "tar_column", f, "tar_desc", f);
        }
        return t;
    }

    public static DynamicObject load(long taskId) {
        return BusinessDataServiceHelper.loadSingle(taskId, "epdm_etl_task");
    }

    private EtlSeed() {
    }
}
