/*
 * Checks the Item kinds Dimension and Field. Their values must survive a nested JSON round trip
 * through ObjectSerialUtil, and each must produce the right display text. Each kind must also open
 * its own selector form. member() builds a MemberRange. plugin() binds an anonymous
 * AbstractFormPlugin to a FormView, so openF7 can show forms that the test reads back through
 * getShownForms.
 */
package kd.epm.epdm.business.fieldrange;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.db.DB;
import kd.bos.form.FormShowParameter;
import kd.bos.form.FormView;
import kd.bos.form.IFormView;
import kd.bos.form.ShowType;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.epm.epbs.common.util.ObjectSerialUtil;
import kd.sdk.epm.epbs.f7.member.SdkMemberF7Parameter;

class ItemTest {

    private static MemberRange member(long id, String number, String name, int scope) {
        MemberRange m = new MemberRange();
        m.setMemberId(id);
        m.setMemberNumber(number);
        m.setMemberName(name);
        m.setScope(scope);
        return m;
    }

    /**
     * openF7 only needs a plugin bound to a view, so an empty anonymous subclass is enough.
     */
    private static AbstractFormPlugin plugin(IFormView view) {
        AbstractFormPlugin plugin = new AbstractFormPlugin() { };
        plugin.setView(view);
        return plugin;
    }

    @Test
    void rangesSurviveTheStoredJsonAndShowTheirValues() {
        Dimension entity = new Dimension("Entity", "组织", true);
        // The value list mixes two MemberRange objects with a plain string. The display text lists
        // only the members, falling back to the number 1002 where the name is null.
        entity.setValue(Arrays.asList(member(11L, "1001", "华北", 1), member(12L, "1002", null, 2), "ignored"));
        Field amount = new Field("famount", "金额", false);
        FieldRange range = new FieldRange();
        range.setScope(5);
        amount.setValue(range);

        // Item.class is passed as the element type so that parsing restores the concrete
        // subclasses; the instanceof check below depends on it.
        String json = ObjectSerialUtil.toJson4Nested(Arrays.asList(entity, amount), List.class, new Class[]{Item.class});
        List<Item> items = ObjectSerialUtil.parseObject4Nested(json, List.class, new Class[]{Item.class});

        assertTrue(items.get(0) instanceof Dimension);
        assertEquals("组织[华北,1002]", items.get(0).getValShowStr(true));
        MemberRange first = (MemberRange) items.get(0).getValList().get(0);
        assertEquals(Long.valueOf(11L), first.getMemberId());
        assertEquals(1, first.getScope());
        assertTrue(first.isMember());
        // A FieldRange with scope 5 displays as IS_NULL, and a Field with no value displays as an
        // empty string.
        assertEquals("IS_NULL", items.get(1).getValShowStr(false));
        assertEquals("", new Field("f", "f", false).getValShowStr(true));
        assertEquals("field", amount.getType());
        assertEquals("dimension", entity.getType());
    }

    @Test
    void fieldOpensTheFieldSelectorWithItsValues() {
        FormView view = new FormView("epdm_etl_task");
        Field amount = new Field("famount", "金额", false);
        // The selector receives these values serialized into the custom parameter ColFieldStr,
        // which decodes back to FieldRange objects.
        amount.setValue(Collections.singletonList(new FieldRange()));
        ItemF7Param param = new ItemF7Param();
        param.setAppNumber("cm");
        param.setCloseCallBackKey("fieldback");
        param.setParamNumbers(Arrays.asList("P1"));

        amount.openF7(param, plugin(view));

        FormShowParameter shown = view.getShownForms().get(0);
        assertEquals("epdm_field_select", shown.getFormId());
        assertEquals(ShowType.Modal, shown.getOpenStyle().getShowType());
        assertEquals("金额", shown.getCustomParam("name"));
        assertEquals(Arrays.asList("P1"), shown.getCustomParam("paramNumbers"));
        assertEquals("fieldback", shown.getCloseCallBack().getActionId());
        Object values = ObjectSerialUtil.deSerializedBytes((String) shown.getCustomParam("ColFieldStr"));
        assertTrue(((List<?>) values).get(0) instanceof FieldRange);
    }

    @Test
    void dimensionOpensTheMemberPickerOfItsModel() {
        // Clearing the store leaves the dimension saved below as the only epbs_dimension row.
        DB.reset();
        DynamicObject dim = BusinessDataServiceHelper.newDynamicObject("epbs_dimension");
        // Model 7 and number Entity match the parameter's modelId and the Dimension's number, so
        // getId(7L) must return this row's pk.
        dim.set("model", 7L);
        dim.set("number", "Entity");
        SaveServiceHelper.save(new DynamicObject[]{dim});
        FormView view = new FormView("epdm_etl_task");
        ItemF7Param param = new ItemF7Param();
        param.setAppNumber("cm");
        param.setModelId(7L);
        param.setF8(true);
        param.setCaption("组织");
        param.setCloseCallBackKey("memberback");
        Dimension entity = new Dimension("Entity", "组织", false);
        entity.setValue(member(11L, "1001", "华北", 1));

        // A Dimension opens the member picker instead, using the caption and callback key from the
        // parameter.
        entity.openF7(param, plugin(view));

        FormShowParameter shown = view.getShownForms().get(0);
        assertEquals("epbs_memberf8", shown.getFormId());
        assertEquals("组织", shown.getCaption());
        assertEquals("memberback", shown.getCloseCallBack().getActionId());
        assertTrue(shown.getCustomParam("memberF7Parameter") instanceof SdkMemberF7Parameter);
        assertEquals(dim.getPkValue(), entity.getId(7L));
    }
}
