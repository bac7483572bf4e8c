/*
 * Checks the field-row rules of DataModelFieldValidator. Single rows are checked first: each
 * broken rule yields its own message, prefixed with the one-based entry row. Next, one validator
 * instance is fed a sequence of rows to check repeated names, repeated descriptions and the
 * 200-field cap. Last, a stored preset object is validated the same way as a map row.
 */
package kd.epm.epdm.business.datamodel.valid;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import java.util.HashMap;
import java.util.Map;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.db.DB;
import kd.bos.servicehelper.BusinessDataServiceHelper;

class DataModelFieldValidatorTest {

    @BeforeEach
    void seed() {
        // Clears the in-memory database so no rows saved by one test reach another.
        DB.reset();
    }

    /**
     * Builds a map row with the keys the validator reads; a remark is added separately only where
     * a test needs one.
     */
    private static Map<String, Object> row(Object datatype, Object len, String field, String content) {
        Map<String, Object> row = new HashMap<>();
        row.put("datatype", datatype);
        row.put("datalen", len);
        row.put("field", field);
        row.put("content", content);
        return row;
    }

    private static String check(Map<String, Object> row) {
        // Index 2 shows up as "第3行" in the messages, so the prefix is one-based; a new validator
        // per call keeps earlier rows from counting as duplicates.
        return new DataModelFieldValidator(true).validate(row, 2);
    }

    @Test
    void eachRuleRefusesItsRowWithTheRowNumber() {
        String pre = "“字段”分录第3行：";
        assertNull(check(row("varchar", 50, "fname", "名称_1")));
        assertEquals(pre + "数据类型为空或不正确。", check(row(null, 50, "fname", "名称")));
        assertEquals(pre + "长度格式不正确。", check(row("varchar", "x", "fname", "名称")));
        assertEquals(pre + "数据类型为“varchar”时，长度不能为空。", check(row("varchar", 0, "fname", "名称")));
        assertNull(check(row("datetime", 0, "fdate", "日期")));
        // The upper bound 4000 is inclusive, so 4001 is the smallest refused length.
        assertEquals(pre + "长度超出数据范围[0,4000]。", check(row("varchar", 4001, "fname", "名称")));
        assertEquals(pre + "字段名“1x”不合法：须以字母开头，只含字母、数字和下划线，长度不超过30。", check(row("varchar", 5, "1x", "名称")));
        assertEquals(pre + "f_sys_primary为系统预留字段。", check(row("varchar", 5, "f_sys_primary", "名称")));
        assertEquals(pre + "字段描述不能为空。", check(row("varchar", 5, "fname", " ")));
        assertEquals(pre + "字段描述仅支持：中文、英文、数字、下划线、横线。", check(row("varchar", 5, "fname", "a b")));
        // Builds a 51-character string of 'a'; 50 is the longest accepted description.
        assertEquals(pre + "字段描述长度不能超过50。", check(row("varchar", 5, "fname", new String(new char[51]).replace('\0', 'a'))));
        Map<String, Object> longRemark = row("varchar", 5, "fname", "名称");
        longRemark.put("remark", new String(new char[51]).replace('\0', 'r'));
        assertEquals(pre + "备注长度不能超过50。", check(longRemark));
    }

    @Test
    void namesAndDescriptionsMayNotRepeatAndTheFieldsAreCappedAt200() {
        Map<String, Integer> old = new HashMap<>();
        // 198 existing fields named fold0..fold197, mapped to one-based row numbers 1..198, so
        // fold7 is reported as row 8.
        for (int i = 0; i < 198; i++) {
            old.put("fold" + i, i + 1);
        }
        // With the flag false, the duplicate and cap messages in this test carry no row prefix.
        DataModelFieldValidator validator = new DataModelFieldValidator(old, false);
        // Row index 0 becomes "第1行" in the later clash message; the validator remembers each name
        // and description it accepts.
        assertNull(validator.validate(row("varchar", 5, "fa", "A"), 0));
        assertEquals("与第1行字段名相同fa。", validator.validate(row("varchar", 5, "fa", "B"), 1));
        assertEquals("与分录第8行字段名相同fold7。", validator.validate(row("varchar", 5, "fold7", "B"), 2));
        assertEquals("字段描述不能重复：A。", validator.validate(row("varchar", 5, "fb", "A"), 3));
        assertNull(validator.validate(row("varchar", 5, "fc", "C"), 4));
        // Count: 198 existing + fa + fc = 200 accepted; fd would be the 201st. The refused rows at
        // indexes 1–3 were never counted.
        assertEquals("总字段数已超过200的数量限制。", validator.validate(row("varchar", 5, "fd", "D"), 5));
    }

    @Test
    void aStoredFieldRowIsValidated() {
        // A stored DynamicObject row is accepted alongside maps; the isunique flag does not make a
        // valid row fail.
        DynamicObject preset = BusinessDataServiceHelper.newDynamicObject("epdm_dm_preset");
        preset.set("datatype", "varchar");
        preset.set("datalen", 20);
        preset.set("field", "fcode");
        preset.set("content", "编码");
        preset.set("isunique", true);
        assertNull(new DataModelFieldValidator(false).validate(preset, 0));
    }
}
