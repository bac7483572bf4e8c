/*
 * Tests the EMR period mapping of an org-structure plan, a map from source period number to a pair
 * of target year and period members. The data forms a chain: the plan names member map 501 and
 * target model 801. Range 701 ties the map to the source period model, field 601 is that model's
 * fnumber preset, and model 801 points through bizext at data set 302 of model 301, whose domain
 * 401 types the dimensions. Group map rows under the range give the member pairs.
 * namesTheMissingPiece builds the chain one link at a time and checks that each error names the
 * first missing link.
 */
package kd.epm.epdm.business.check.factory;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.util.Map;
import java.util.TreeMap;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.db.DB;
import kd.bos.exception.KDBizException;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.epm.epbs.common.enums.AppTypeEnum;
import kd.epm.epbs.common.enums.epdm.DataModelPresetEnum;
import kd.epm.epbs.common.util.Pair;
import kd.epm.epdm.business.TestSeed;
import kd.epm.epdm.business.check.model.orgstruct.OrgStructPlan;

class CheckCommonFactoryTest {
    /**
     * Fixed ids shared by the helpers so their rows point at each other.
     */
    private static final long MAP = 501L, RANGE = 701L, SRC_FIELD = 601L, TARGET = 801L;
    private final OrgStructPlan plan = new OrgStructPlan(1L, "P1", MAP, TARGET, OrgStructPlan.ModelType.DATAMODEL, "");

    @BeforeEach
    void boot() {
        DB.reset();
    }

    private static long idOf(DynamicObject o, String entry, String number) {
        // get() throws when no entry row has the number, failing the test early.
        return o.getDynamicObjectCollection(entry).stream().filter(r -> number.equals(r.getString("number"))).findFirst().get().getLong("id");
    }

    private static void range(String srcFields) {
        // srcfields names the source field the mapping reads; the source model is the preset
        // period model.
        TestSeed.save("epdm_disrcrange", "id", RANGE, "number", "R1", "membermap", MAP, "srcfields", srcFields,
                "srcmodel", DataModelPresetEnum.T_EPML_PERIOD.getId(), "srcmodeltype", "epdm_dm");
    }

    /** The target data model of a management-report data set whose domain has the dimensions; returns the data set. */
    private static DynamicObject target(String... dimTypes) {
        TestSeed.save("epbs_model", "id", 301L, "number", "EMR1", "shownumber", "EMR1");
        DynamicObject domain = BusinessDataServiceHelper.newDynamicObject("emr_businessdomain");
        domain.set("id", 401L);
        DynamicObject set = BusinessDataServiceHelper.newDynamicObject("emr_bizmodel");
        set.set("id", 302L);
        set.set("number", "DS1");
        set.set("model", 301L);
        set.set("businessdomainid", 401L);
        for (String type : dimTypes) {
            // Domain dimension and data-set dim share the upper-cased number; dimtype keeps the
            // given case, e.g. "Year" gives number YEAR with dimtype Year.
            TestSeed.row(domain, "dimensions", "number", type.toUpperCase(), "dimtype", type);
            TestSeed.row(set, "dims", "number", type.toUpperCase());
        }
        SaveServiceHelper.save(new DynamicObject[]{domain, set});
        // bizext holds model id, data-set number and data-set id, comma-separated.
        TestSeed.save("epdm_datamodel", "id", TARGET, "number", "T1", "appid", "emr", "bizext", "301,DS1,302");
        return set;
    }

    private static void groupRow(long yearDim, long periodDim, String src, String year, String period) {
        DynamicObject row = BusinessDataServiceHelper.newDynamicObject("epdm_digroupmap");
        row.set("srcrange", RANGE);
        // The source side uses field 601; the target sides use entry ids of the saved data set.
        TestSeed.row(row, "isgroupsrcmapentry", "srcdimension", SRC_FIELD, "srcmembnumber", src);
        // A null year leaves only the period target row.
        if (year != null) {
            TestSeed.row(row, "isgrouptargmapentry", "tardimension", yearDim, "tarmembnumber", year);
        }
        TestSeed.row(row, "isgrouptargmapentry", "tardimension", periodDim, "tarmembnumber", period);
        SaveServiceHelper.save(new DynamicObject[]{row});
    }

    private void fails(String message) {
        // Returns the exception's message so each step can compare its own text.
        assertEquals(message, assertThrows(KDBizException.class, () -> CheckCommonFactory.getMsService(AppTypeEnum.EMR).getPeriodMapping(plan)).getMessage());
    }

    private static void sourceField() {
        TestSeed.save("epdm_dm", "id", DataModelPresetEnum.T_EPML_PERIOD.getId(), "number", "period");
        TestSeed.save("epdm_dm_preset", "id", SRC_FIELD, "datamodel", DataModelPresetEnum.T_EPML_PERIOD.getId(), "field", "fnumber", "datatype", "string");
    }

    @Test
    void mapsSourcePeriodsToTargetYearAndPeriod() {
        TestSeed.save("epdm_dimembermap", "id", MAP, "number", "MM1");
        range("fnumber");
        sourceField();
        DynamicObject set = target("Year", "Period");
        long year = idOf(set, "dims", "YEAR"), period = idOf(set, "dims", "PERIOD");
        groupRow(year, period, "202401", "FY2024", "M01");
        groupRow(year, period, "202402", "FY2024", "M02");
        // 202403 has no year target, so it is missing from the result below.
        groupRow(year, period, "202403", null, "M03");

        Map<String, Pair<String, String>> mapping = CheckCommonFactory.getMsService(AppTypeEnum.EMR).getPeriodMapping(plan);
        Map<String, String> flat = new TreeMap<>();
        // TreeMap sorts the keys so the string is stable.
        mapping.forEach((k, v) -> flat.put(k, v.p1 + "/" + v.p2));
        assertEquals("{202401=FY2024/M01, 202402=FY2024/M02}", flat.toString());
    }

    @Test
    void namesTheMissingPiece() {
        // Nothing saved yet, so the plan itself lacks a period mapping.
        fails("架构方案P1未配置期间映射。");
        TestSeed.save("epdm_dimembermap", "id", MAP, "number", "MM1");
        fails("映射方案MM1未配置会计期间映射。");
        // A range naming fname, and then fnumber without the source field preset, both fail on the
        // fnumber field mapping.
        range("fname");
        fails("映射方案MM1未配置会计期间fnumber字段映射。");
        range("fnumber");
        fails("映射方案MM1未配置会计期间fnumber字段映射。");
        sourceField();
        // A target with only a Period dimension fails for the missing fiscal-year dimension.
        target("Period");
        fails("架构方案P1配置的目标体系未找到财年期间维度。");
        // A full chain but no group map rows fails again as an unconfigured member map.
        DB.reset();
        TestSeed.save("epdm_dimembermap", "id", MAP, "number", "MM1");
        range("fnumber");
        sourceField();
        target("Year", "Period");
        fails("映射方案MM1未配置会计期间映射。");
    }
}
