/*
 * Runs DataModelExcuteDDLHelper against a reset database seeded with one three-field sales table
 * model and checks the tables it creates or alters. Each test calls ddl with model ids, reads
 * per-model refusals through errors, keyed by model id, and then inspects the resulting columns.
 * The tests show that a refused model never stops the others in the same call.
 */
package kd.epm.epdm.business.datamodel.helper;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.logging.Handler;
import java.util.logging.LogRecord;
import java.util.logging.Logger;
import java.util.stream.Collectors;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.db.DB;
import kd.bos.entity.operate.result.OperateErrorInfo;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.validate.ValidateResult;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.epm.epbs.business.mservice.DataModelMsErHelper;
import kd.epm.epbs.common.constant.epdm.EPDMConstant;
import kd.epm.epbs.common.enums.AppTypeEnum;
import kd.epm.epbs.common.enums.epdm.DataModelPresetEnum;
import kd.epm.epbs.common.enums.epdm.ResourceTypeEnum;

class DataModelExcuteDDLHelperTest {
    /**
     * Model id of the sales table; the JSON constants below are its fields, and fid is the only
     * primary key among them.
     */
    private static final long SALES = 501L;
    private static final String FID = "{\"field\":\"fid\",\"label\":\"ID\",\"data_type\":\"long\",\"is_primary_key\":true}";
    private static final String AMOUNT = "{\"field\":\"famount\",\"label\":\"Amount\",\"data_type\":\"decimal\"}";
    private static final String NAME = "{\"field\":\"fname\",\"label\":\"Name\",\"data_type\":\"string\"}";

    @BeforeEach
    void seed() {
        // Clears all tables, so each test starts with only the link and the sales model seeded
        // next.
        DB.reset();
        DmSeed.link();
        DmSeed.resource(SALES, "t_dm_sales@epm", ResourceTypeEnum.DataTable, 1L, FID, AMOUNT, NAME);
    }

    private static OperationResult ddl(Long... ids) {
        DataModelMsErHelper er = new DataModelMsErHelper();
        er.init(AppTypeEnum.EPDM.getAppNum(), "epdm_dm_excuteddl");
        // Each call builds a fresh error helper bound to the EPDM app and the DDL operation, so no
        // errors are shared between calls.
        return new DataModelExcuteDDLHelper(true).doDDl(Arrays.asList(ids), DmSeed.LINK, er);
    }

    private static Map<Object, String> errors(OperationResult result) {
        // Reads only the first ValidateResult. The success checks call isEmpty on it, so doDDl is
        // expected to register one even when nothing fails; otherwise next() would throw
        // NoSuchElementException. toMap throws IllegalStateException if one model is reported
        // twice.
        ValidateResult v = result.getValidateResult().getValidateErrors().values().iterator().next();
        return v.getAllErrorInfo().stream().collect(Collectors.toMap(OperateErrorInfo::getPkValue, OperateErrorInfo::getMessage));
    }

    @Test
    void createsTheTableOfAModelFromItsFields() {
        OperationResult result = ddl(SALES);

        assertTrue(errors(result).isEmpty(), errors(result).toString());
        assertEquals(Arrays.asList("fid", "famount", "fname"), DmSeed.columns("t_dm_sales"));
    }

    @Test
    void aTableWithDataGetsMissingColumnsAddedAndExtraOnesDropped() {
        ddl(SALES);
        // One row makes the table non-empty, and the count check below expects the altered table
        // to keep that row.
        DB.execute(EPDMConstant.getDBRoute(), "insert into t_dm_sales (fid, famount, fname) values (1, 2.5, 'a')");
        // Adds FQty and removes fname from the presets, so the expected columns are fid, famount
        // and fqty: the table name is lowercased while the preset keeps FQty.
        DmSeed.preset(SALES, "FQty", "integer", false);
        DeleteServiceHelper.delete("epdm_dm_preset", new QFilter[]{new QFilter("mainmodel", "=", SALES).and("field", "=", "fname")});

        OperationResult result = ddl(SALES);

        assertTrue(errors(result).isEmpty(), errors(result).toString());
        assertEquals(Arrays.asList("fid", "famount", "fqty"), DmSeed.columns("t_dm_sales"));
        assertEquals(1, (int) DB.query(EPDMConstant.getDBRoute(), "select count(1) from t_dm_sales", rs -> rs.next() ? rs.getInt(1) : 0));
        List<String> fields = DataModelPresetHelper.queryPreset(SALES).stream().map(r -> r.getString("field")).collect(Collectors.toList());
        assertEquals(Arrays.asList("fid", "famount", "FQty"), fields);

        // nothing left to change on a filled table: refused
        assertTrue(errors(ddl(SALES)).get(SALES).startsWith("t_dm_sales@epm："));
    }

    @Test
    void presetKeylessAndOtherTypedModelsAreRefusedWhileTheOthersGoOn() {
        long voucher = DataModelPresetEnum.T_EPM_VOUCHER.getId();
        // Four models that must each be refused: the preset voucher, one with no primary key, a
        // DataEntity resource, and one with a field named order. SALES is listed last to show that
        // it is still built.
        DmSeed.resource(voucher, "t_epm_voucher@epm", ResourceTypeEnum.DataTable, 1L, FID);
        DmSeed.resource(502L, "t_dm_nokey@epm", ResourceTypeEnum.DataTable, 1L, AMOUNT);
        DmSeed.resource(503L, "dm_entity", ResourceTypeEnum.DataEntity, 1L, FID);
        DmSeed.resource(504L, "t_dm_bad@epm", ResourceTypeEnum.DataTable, 1L, FID, "{\"field\":\"order\"}");

        List<String> log = new ArrayList<>();
        Handler handler = new Handler() {
            public void publish(LogRecord r) { log.add(r.getMessage()); }
            public void flush() { }
            public void close() { }
        };
        // Captures messages on the operation log so the test can check that the keyless table's
        // refusal is logged; the handler is removed in finally so it cannot leak into other tests.
        Logger.getLogger("kd.epm.epbs.oplog").addHandler(handler);
        Map<Object, String> errors;
        try {
            errors = errors(ddl(voucher, 502L, 503L, 504L, SALES));
        } finally {
            Logger.getLogger("kd.epm.epbs.oplog").removeHandler(handler);
        }

        assertEquals(4, errors.size(), errors.toString());
        assertTrue(errors.get(voucher).contains("预置模型"), errors.get(voucher));
        assertTrue(errors.get(502L).contains("主键"), errors.get(502L));
        assertTrue(errors.get(503L).contains("DataEntity"), errors.get(503L));
        assertTrue(errors.get(504L).contains("order"), errors.get(504L));
        // The keyless model is refused before any table is created.
        assertFalse(DB.exitsTable(EPDMConstant.getDBRoute(), "t_dm_nokey"));
        assertTrue(log.stream().anyMatch(m -> m.contains("”t_dm_nokey@epm“")), log.toString());
        assertEquals(3, DmSeed.columns("t_dm_sales").size());
    }

    @Test
    void aModelWhoseMainModelCannotBeBoundIsReportedWhileTheOthersGoOn() {
        // fcode has a data_len that cannot be used, so this model is reported under id 500 with a
        // message that starts with its resource number and a full-width colon.
        DmSeed.resource(500L, "t_dm_nolen@epm", ResourceTypeEnum.DataTable, 1L, FID,
                "{\"field\":\"fcode\",\"data_type\":\"string\",\"data_len\":\"\"}");

        Map<Object, String> errors = errors(ddl(500L, SALES));

        assertEquals(1, errors.size(), errors.toString());
        assertTrue(errors.get(500L).startsWith("t_dm_nolen@epm："), errors.get(500L));
        assertEquals(3, DmSeed.columns("t_dm_sales").size());
    }
}
