/*
 * Checks how MultiDsHelper reads multi-data-source records. Dimension entries become FieldInfo
 * objects in entry order, and a data source's app, model and business model form an MDModel that
 * is cached. Business-model labels come from the emr or eb tables, keyed by app and id. Database
 * link types decide which links count as the current account, and a data source with a repeated
 * dimension is refused.
 */
package kd.epm.epdm.business.datasourse;

import static kd.epm.epdm.business.TestSeed.save;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.db.DB;
import kd.bos.exception.KDBizException;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.epm.epbs.common.util.Tuple;
import kd.epm.epdm.business.di.membermap.model.FieldInfo;
import kd.epm.epdm.business.di.membermap.model.MDModel;

class MultiDsHelperTest {

    @BeforeEach
    void seed() {
        DB.reset();
    }

    /**
     * Every data source points at model 50; each dimension row derives its id from the hash of its
     * number, its name as "<dim>-name" and its type as "T<dim>", so the asserts can rebuild the
     * expected values.
     */
    private static DynamicObject dataSource(long id, String app, long bizModelId, String... dims) {
        DynamicObject ds = BusinessDataServiceHelper.newDynamicObject("epdm_ds_multi");
        ds.set("id", id);
        ds.set("app", app);
        ds.set("model", 50L);
        ds.set("bizmodelid", bizModelId);
        for (String dim : dims) {
            DynamicObject row = ds.getDynamicObjectCollection("entryentity").addNew();
            row.set("dimnumber", dim);
            row.set("dimname", dim + "-name");
            row.set("dimensionid", (long) dim.hashCode());
            row.set("dimtype", "T" + dim);
        }
        SaveServiceHelper.save(new DynamicObject[]{ds});
        return ds;
    }

    @Test
    void readsTheDimensionsModelAndBusinessModelsOfDataSources() {
        save("epbs_model", "id", 50L, "number", "m50");
        save("emr_businessdomain", "id", 60L, "number", "dom", "name", "Domain");
        save("emr_bizmodel", "id", 70L, "name", "Sales", "businessdomainid", 60L);
        save("eb_dataset", "id", 80L, "name", "Budget");
        dataSource(1L, "emr", 70L, "Entity", "Account");
        dataSource(2L, "eb", 80L);
        dataSource(3L, "eb", 0L);

        List<FieldInfo> fields = MultiDsHelper.get().getMultiDsFields(1L);
        // Field order follows the order of the entry rows.
        assertEquals(Arrays.asList("Entity", "Account"), fields.stream().map(FieldInfo::getNumber).collect(Collectors.toList()));
        assertEquals("Account-name", fields.get(1).getName());
        assertEquals((long) "Account".hashCode(), fields.get(1).getId());

        MDModel model = MultiDsHelper.get().getMultiDsMDModel(1L);
        assertEquals("emr", model.getApp());
        assertEquals(50L, model.getModelId());
        assertEquals(70L, model.getBusModelId());
        // A second call returns the very same object, so the MDModel is cached per data source.
        assertSame(model, MultiDsHelper.get().getMultiDsMDModel(1L));

        // Three records give two entries, emr_70 and eb_80; the eb source with business model 0
        // adds none.
        Map<String, Tuple<String, String, String>> info = MultiDsHelper.get().getBizModelInfo(QueryServiceHelper.query("epdm_ds_multi", "app,bizmodelid", null));
        assertEquals(2, info.size());
        Tuple<String, String, String> emr = info.get(MultiDsHelper.get().getBizModelInfoKey("emr", 70L));
        // For emr the tuple holds the business model name, then the number and name of its domain.
        assertEquals(Arrays.asList("Sales", "dom", "Domain"), Arrays.asList(emr.p1, emr.p2, emr.p3));
        Tuple<String, String, String> eb = info.get("eb_80");
        // For eb only the dataset name is filled; the domain parts are empty strings.
        assertEquals(Arrays.asList("Budget", "", ""), Arrays.asList(eb.p1, eb.p2, eb.p3));
    }

    @Test
    void databaseLinksOfTheCurrentAccountAndDimensionsWithoutDuplicates() {
        // Both "self" and "CURRENTDB" count as the current account; other types count as neither
        // the same account nor self.
        assertTrue(MultiDsHelper.get().isSameAccount(save("isc_database_link", "database_type", "self")));
        assertTrue(MultiDsHelper.get().isSameAccount(save("isc_database_link", "database_type", "CURRENTDB")));
        DynamicObject other = save("isc_database_link", "database_type", "KD_CLICKHOUSE");
        assertFalse(MultiDsHelper.get().isSameAccount(other));
        assertFalse(MultiDsHelper.get().isSelf(other));

        assertEquals(2, MultiDsHelper.get().getDimsFieldInfo(dataSource(4L, "eb", 0L, "Entity", "Account")).size());
        // A repeated dimension number (Entity twice) is refused with KDBizException, not silently
        // merged.
        assertThrows(KDBizException.class, () -> MultiDsHelper.get().getDimsFieldInfo(dataSource(5L, "eb", 0L, "Entity", "Account", "Entity")));
    }
}
