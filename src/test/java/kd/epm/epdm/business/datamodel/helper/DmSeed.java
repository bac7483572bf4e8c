/*
 * Writes data-model test data through TestSeed.save: catalogs, resource rows (epdm_dm) with their
 * type rows, main-model rows (epdm_datamodel), field rows (epdm_dm_preset), and the database link.
 * Resource, main model and field rows share one id, which is how the helpers under test join them.
 * The generated names follow fixed patterns ("-name", "-main", "-c"), and tests assert against
 * these patterns.
 */
package kd.epm.epdm.business.datamodel.helper;

import static kd.epm.epdm.business.TestSeed.save;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.epm.epbs.common.constant.epdm.EPDMConstant;
import kd.epm.epbs.common.enums.epdm.ResourceTypeEnum;
import kd.epm.epdm.common.service.EPDMDBCommonService;

/** Seeds data models through the platform: resources (epdm_dm), main models (epdm_datamodel), field rows. */
final class DmSeed {
    /**
     * Number of the database link that link() saves and that tests query for by number.
     */
    static final String LINK = "epm_self";

    static void link() {
        save("isc_database_link", "number", LINK, "name", "EPM", "database_type", "self", "source_app", "epm");
    }

    /**
     * The short number is the segment after the last '/': root + "/B/B1" gives "B1". A string with
     * no '/' gives lastIndexOf -1, so the whole string is used.
     */
    static long catalog(long id, long parent, String longNumber, String name) {
        save("iscx_catalog", "id", id, "parent", parent, "number", longNumber.substring(longNumber.lastIndexOf('/') + 1),
                "name", name, "long_number", longNumber, "priority", 1);
        return id;
    }

    /** A resource with its details_tag fields given as JSON objects, e.g. {field:'fid',is_primary_key:true}. */
    static void resource(long id, String number, ResourceTypeEnum type, long catalog, String... fields) {
        // A type row is saved only when its number is not stored yet, so several resources of one
        // type share one row.
        if (!QueryServiceHelper.exists("epdm_dm_type", type.getNumber())) {
            save("epdm_dm_type", "id", type.getNumber(), "number", type.getNumber(), "name", type.getName());
        }
        // details_tag wraps the given JSON objects in a "fields" array; with no arguments it holds
        // an empty array.
        save("epdm_dm", "id", id, "number", number, "name", number + "-name", "type", type.getNumber(), "catalog", catalog,
                "source_app", "epm", "details_tag", "{\"fields\":[" + String.join(",", fields) + "]}");
    }

    static DynamicObject main(long id, String table, ResourceTypeEnum type, long catalog, String appid, String bizext) {
        // The name is the table plus "-main"; the tree test expects this in node texts such as
        // "t_901-main".
        return save("epdm_datamodel", "id", id, "number", table, "name", table + "-main", "table", table, "type", type.getNumber(),
                "catalog", catalog, "appid", appid, "bizext", bizext);
    }

    /** A field row of model id (resource and main model share it). */
    static DynamicObject preset(long model, String field, String datatype, boolean primary, Object... more) {
        // The field row points at the same id as both mainmodel and datamodel. The content is the
        // field plus "-c", which tests read back as the label ("fid-c").
        Object[] base = {"mainmodel", model, "datamodel", model, "field", field, "content", field + "-c", "datatype", datatype,
                "datalen", 50, "isprimary", primary};
        // Extra key/value pairs follow the base pairs, so more must hold an even count of
        // alternating keys and values.
        Object[] all = new Object[base.length + more.length];
        System.arraycopy(base, 0, all, 0, base.length);
        System.arraycopy(more, 0, all, base.length, more.length);
        return save("epdm_dm_preset", all);
    }

    static List<String> columns(String table) {
        // Reads the column names of a table through the EPM database route.
        return new EPDMDBCommonService(EPDMConstant.getDBRoute()).getColumnNames(table);
    }

    /**
     * The private constructor stops instances being made; only the static methods are meant to be
     * used.
     */
    private DmSeed() {
    }
}
