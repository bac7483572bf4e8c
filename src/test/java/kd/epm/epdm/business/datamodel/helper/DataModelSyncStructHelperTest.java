/*
 * Checks DataModelSyncStructHelper.syncStruct, which records a multidimensional model's data set
 * as data models: a resource, a main model carrying the bizext link, and one field row per
 * dimension plus an amount field. Before each test a database link, the model M1 and the EMR
 * business model BM1 (dimensions Entity and Account, cube t_cube_sales) are saved. The tests call
 * syncStruct with an app number, the model, the set or a database link, and the two numbers, and
 * read the empty-or-message Optional it returns before querying what was stored.
 */
package kd.epm.epdm.business.datamodel.helper;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;

import java.util.Arrays;
import java.util.List;
import java.util.Optional;
import java.util.stream.Collectors;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.db.DB;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.epm.epbs.common.constant.epdm.EPDMConstant;
import kd.epm.epbs.common.enums.AppTypeEnum;
import kd.epm.epbs.common.enums.epdm.ResourceTypeEnum;
import kd.epm.epdm.business.TestSeed;
import kd.epm.epdm.common.enums.DataModelPresetLabelEnum;

class DataModelSyncStructHelperTest {
    /**
     * The model and the business model are saved fresh for each test, after the database reset.
     */
    private DynamicObject model;
    private DynamicObject bizModel;

    @BeforeEach
    void seed() {
        DB.reset();
        // The database link must exist before syncStruct runs; the link test looks it up by
        // DmSeed.LINK.
        DmSeed.link();
        model = TestSeed.save("epbs_model", "number", "M1", "shownumber", "M1", "name", "Model one");
        bizModel = BusinessDataServiceHelper.newDynamicObject("emr_bizmodel");
        bizModel.set("number", "BM1");
        bizModel.set("name", "Sales set");
        bizModel.set("model", model.getLong("id"));
        // The cube number becomes the number of the resource that syncStruct records.
        bizModel.set("cubenumber", "t_cube_sales");
        for (String dim : new String[]{"Entity", "Account"}) {
            DynamicObject row = bizModel.getDynamicObjectCollection("dims").addNew();
            row.set("number", dim);
            row.set("name", dim + " dim");
        }
        SaveServiceHelper.save(new DynamicObject[]{bizModel});
    }

    @Test
    void recordsTheDataModelWithOneFieldPerDimension() {
        // There is no database link here; the model and the business model are passed in directly.
        Optional<String> error = DataModelSyncStructHelper.syncStruct(AppTypeEnum.EMR.getAppNum(), model, bizModel, null, "M1", "BM1");

        assertFalse(error.isPresent(), error.toString());
        DynamicObject res = QueryServiceHelper.queryOne("epdm_dm", "id,catalog,type", new QFilter("number", "=", "t_cube_sales")
                .and("type", "=", ResourceTypeEnum.DataStruct.getNumber()).toArray());
        // EMR resources are filed under the fixed EMR catalog.
        assertEquals(EPDMConstant.EMR_CATALOG_ID, (Long) res.getLong("catalog"));
        long id = res.getLong("id");
        DynamicObject main = BusinessDataServiceHelper.loadSingle(id, "epdm_datamodel");
        // bizext joins the model id, 0 and the business-model id; with ids 5 and 9 it would read
        // "5,0,9".
        assertEquals(model.getLong("id") + ",0," + bizModel.getLong("id"), main.getString("bizext"));
        assertEquals("emr", main.getString("appid"));
        List<String> fields = QueryServiceHelper.query("epdm_dm_preset", "field,srcfield,label", new QFilter("mainmodel", "=", id).toArray(), "dseq")
                .stream().map(r -> r.getString("field") + "/" + r.getString("label")).collect(Collectors.toList());
        String dim = DataModelPresetLabelEnum.DIM.getValue();
        // Dimension numbers are lowercased and labelled as dimensions, in order; the fixed amount
        // field fmoney comes last with no label text.
        assertEquals(Arrays.asList("entity/" + dim, "account/" + dim, "fmoney/"), fields);
        // the entity model of the same number is saved after both calls succeed
        assertFalse(QueryServiceHelper.query("epdm_dm", "id", new QFilter("number", "=", "t_cube_sales")
                .and("type", "=", ResourceTypeEnum.DataEntity.getNumber()).toArray()).isEmpty());
    }

    @Test
    void aBudgetDataSetGivesOneFieldPerDimensionOfTheSet() {
        DynamicObject set = budgetSet("Entity", "Account", "Year", "Period", "Version");

        Optional<String> error = DataModelSyncStructHelper.syncStruct(AppTypeEnum.BGMD.getAppNum(), model, set, null, "M1", "DS1");

        assertFalse(error.isPresent(), error.toString());
        // Budget data models are stored with appid "eb" and are found by that appid.
        long id = QueryServiceHelper.queryOne("epdm_datamodel", "id", new QFilter("appid", "=", "eb").toArray()).getLong("id");
        assertEquals(Arrays.asList("entity", "account", "year", "period", "version", "fmoney"), QueryServiceHelper.query("epdm_dm_preset",
                "field", new QFilter("mainmodel", "=", id).toArray(), "dseq").stream().map(r -> r.getString("field")).collect(Collectors.toList()));
    }

    @Test
    void throughADatabaseLinkTheDataModelKeepsTheLink() {
        // Saves DS1 with a single dimension; this call passes no model and no set objects, only
        // their numbers and the link.
        budgetSet("Entity");
        DynamicObject link = QueryServiceHelper.queryOne("isc_database_link", "id", new QFilter("number", "=", DmSeed.LINK).toArray());

        Optional<String> error = DataModelSyncStructHelper.syncStruct(AppTypeEnum.BGMD.getAppNum(), null, null, link, "M1", "DS1");

        assertFalse(error.isPresent(), error.toString());
        // The id of the link passed in is stored in the main model's dsmulti field.
        assertEquals(link.getLong("id"), QueryServiceHelper.queryOne("epdm_datamodel", "dsmulti", new QFilter("appid", "=", "eb").toArray()).getLong("dsmulti"));
    }

    @Test
    void anUnknownModelIsReportedAndNothingRecorded() {
        // The model is never saved, so syncStruct cannot find it and reports the error through its
        // show number.
        DynamicObject ghost = BusinessDataServiceHelper.newDynamicObject("epbs_model");
        ghost.set("shownumber", "NOPE");

        Optional<String> error = DataModelSyncStructHelper.syncStruct(AppTypeEnum.EMR.getAppNum(), ghost, bizModel, null, "NOPE", "BM1");

        assertEquals("体系NOPE不存在。", error.orElse(null));
        // The failure leaves no resource with the cube number, so nothing is recorded when the
        // model is unknown.
        assertNull(QueryServiceHelper.queryOne("epdm_dm", "id", new QFilter("number", "=", "t_cube_sales").toArray()));
    }

    /** Saves the budget data set DS1 of the model with the given dimensions. */
    private DynamicObject budgetSet(String... dims) {
        DynamicObject set = BusinessDataServiceHelper.newDynamicObject("eb_dataset");
        set.set("number", "DS1");
        set.set("name", "Budget set");
        set.set("model", model.getLong("id"));
        for (String dim : dims) {
            set.getDynamicObjectCollection("dims").addNew().set("number", dim);
        }
        SaveServiceHelper.save(new DynamicObject[]{set});
        return set;
    }
}
