/*
 * Checks DataModelPresetFormHepler.updateTableModel, which rewrites the fields and digest_format
 * in an iscx_resource's details_tag JSON, either from the saved presets or from a given field
 * list. The seed gives the voucher resource a stale field, a stale digest and an extra keep key,
 * plus a second resource with empty details.
 */
package kd.epm.epdm.business.datamodel.helper;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Map;
import java.util.stream.Collectors;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.db.DB;
import kd.bos.exception.KDBizException;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.epm.epbs.common.enums.epdm.DataModelPresetEnum;
import kd.epm.epdm.business.TestSeed;

class DataModelPresetFormHeplerTest {
    private static final long V = DataModelPresetEnum.T_EPM_VOUCHER.getId();

    @BeforeEach
    void seed() {
        DB.reset();
        // The old field and digest must be replaced, while keep shows that other keys of
        // details_tag survive the update.
        TestSeed.save("iscx_resource", "id", V, "number", "t_epm_voucher", "type", "DataModel.Table",
                "details_tag", "{\"fields\":[{\"field\":\"old\"}],\"digest_format\":\"#{old}\",\"keep\":\"me\"}");
        TestSeed.save("iscx_resource", "id", 1111L, "number", "t_other", "type", "DataModel.Table", "details_tag", "{}");
    }

    private static JSONObject details(long id) {
        return JSON.parseObject(BusinessDataServiceHelper.loadSingle(id, "iscx_resource").getString("details_tag"));
    }

    @Test
    void theResourceGetsThePresetFieldsWithFidFirstAndADigest() {
        DmSeed.preset(V, "fnumber", "varchar", false);
        DmSeed.preset(V, "fname", "varchar", false);

        // The one-argument form reads the presets of V. The two saved fields end up between fid
        // and fpkeyid, and the digest is one of them followed by the other in parentheses, in
        // either order.
        Map<String, Object> result = DataModelPresetFormHepler.updateTableModel(V);

        assertEquals(Arrays.asList(V, "success"), Arrays.asList(result.get("id"), result.get("msg")));
        JSONObject details = details(V);
        assertEquals(Arrays.asList("fid", "fnumber", "fname", "fpkeyid"), details.getJSONArray("fields").stream()
                .map(f -> ((JSONObject) f).getString("field")).collect(Collectors.toList()));
        assertEquals("fname-c", details.getJSONArray("fields").getJSONObject(2).getString("label"));
        assertTrue(details.getString("digest_format").matches("#\\{fnumber}\\(#\\{fname}\\)|#\\{fname}\\(#\\{fnumber}\\)"),
                details.getString("digest_format"));
        assertEquals("me", details.getString("keep"));
    }

    @Test
    void withoutNamingFieldsTheDigestIsNoneAndBadInputIsRefused() {
        // With a single passed field and no naming fields, the digest is the fixed none marker,
        // and one more field is added beside fx, giving two.
        DataModelPresetFormHepler.updateTableModel(1111L, new ArrayList<>(Arrays.asList(JSON.parseObject("{\"field\":\"fx\"}"))));
        assertEquals("无", details(1111L).getString("digest_format"));
        assertEquals(2, details(1111L).getJSONArray("fields").size());
        // For a missing resource the one-argument form returns an empty map, while the list form
        // throws; an empty list is refused even for an existing resource.
        assertTrue(DataModelPresetFormHepler.updateTableModel(1112L).isEmpty());
        assertEquals("fields为空，必须传入字段内容。",
                assertThrows(KDBizException.class, () -> DataModelPresetFormHepler.updateTableModel(1111L, new ArrayList<>())).getMessage());
        assertEquals("id为1112的资源不存在。", assertThrows(KDBizException.class, () -> DataModelPresetFormHepler.updateTableModel(1112L,
                new ArrayList<>(Arrays.asList(JSON.parseObject("{\"field\":\"fx\"}"))))).getMessage());
    }
}
