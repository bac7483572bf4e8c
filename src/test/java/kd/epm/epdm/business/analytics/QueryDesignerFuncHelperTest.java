/*
 * Exercises QueryDesignerFuncHelper's function dialog through its static entry points. Before each
 * test a fresh view gets a model with script, returntype and field, two tree views, a help Html,
 * and a fields custom parameter holding three fields in two nodes. Assertions read back tree node
 * ids, texts and data, model values, help content, update marks and tip notifications.
 */
package kd.epm.epdm.business.analytics;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.datamodel.DataModel;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.property.FieldProp;
import kd.bos.entity.tree.TreeNode;
import kd.bos.exception.KDBizException;
import kd.bos.form.FormView;
import kd.bos.form.control.Html;
import kd.bos.form.control.TreeView;

class QueryDesignerFuncHelperTest {
    private FormView view;
    private IDataModel model;
    private TreeView fieldsTree;
    private TreeView funcsTree;
    private Html help;

    /**
     * Rebuilt before each test so model values and notifications do not carry over.
     */
    @BeforeEach
    void openDialog() {
        MainEntityType type = new MainEntityType("func_dialog");
        for (String f : new String[]{"script", "returntype", "field"}) {
            type.addProperty(new FieldProp(f, String.class, ""));
        }
        view = new FormView("func_dialog");
        model = new DataModel(new DynamicObject(type));
        view.setModel(model);
        fieldsTree = view.addControl(new TreeView("fieldstreeviewap"));
        funcsTree = view.addControl(new TreeView("funcstreeviewap"));
        help = view.addControl(new Html("htmlap"));
        JSONArray fields = new JSONArray();
        // amount sits alone in node n1; org and account share n2, only org names the node and
        // carries mp_number Entity, and account has neither.
        fields.add(field("amount", "金额", "decimal", "n1", "数值", null));
        fields.add(field("org", "组织", "varchar", "n2", "维度", "Entity"));
        fields.add(field("account", "科目", "varchar", "n2", null, null));
        view.getFormShowParameter().setCustomParam("fields", fields);
    }

    private static JSONObject field(String f, String label, String type, String nodeId, String nodeName, String mp) {
        JSONObject o = new JSONObject();
        o.put("field", f);
        o.put("label", label);
        o.put("data_type", type);
        o.put("nodeid", nodeId);
        o.put("nodename", nodeName);
        o.put("mp_number", mp);
        return o;
    }

    /**
     * Null children map to an empty list so id lists compare directly.
     */
    private static List<String> ids(List<TreeNode> nodes) {
        List<String> ids = new ArrayList<>();
        if (nodes != null) {
            nodes.forEach(n -> ids.add(n.getId()));
        }
        return ids;
    }

    @Test
    void fieldsTreeGroupsFieldsByNodeAndFilters() {
        // Without a filter, groups get the id group_ plus nodeid in first-seen order, and n2 takes
        // its text from org. Leaves get the id field#data_type, the text field-label[data_type],
        // and org's mp_number as data.
        QueryDesignerFuncHelper.initFieldsTree(view, null);
        TreeNode root = fieldsTree.getNodes().get(0);
        assertEquals(Arrays.asList("group_n1", "group_n2"), ids(root.getChildren()));
        TreeNode dims = root.getChildren().get(1);
        assertEquals("维度", dims.getText());
        assertEquals(Arrays.asList("org#varchar", "account#varchar"), ids(dims.getChildren()));
        assertEquals("org-组织[varchar]", dims.getChildren().get(0).getText());
        assertEquals("Entity", dims.getChildren().get(0).getData());

        // The filter ACC matches account in lower case, so only group_n2 with that single leaf
        // survives under one root.
        QueryDesignerFuncHelper.initFieldsTree(view, "ACC");
        root = fieldsTree.getNodes().get(0);
        assertEquals(1, fieldsTree.getNodes().size());
        assertEquals(Arrays.asList("group_n2"), ids(root.getChildren()));
        assertEquals(Arrays.asList("account#varchar"), ids(root.getChildren().get(0).getChildren()));
    }

    @Test
    void funcTreeShowsTheOpenFunctionsByCategory() {
        // Unfiltered, functions sit in category nodes under the root and their leaves must be
        // exactly these six; COLASMD, listed as union-model only, is absent.
        view.getFormShowParameter().setCustomParam("onlyforunionmodel", Arrays.asList("COLASMD"));
        QueryDesignerFuncHelper.initFuncTree(view, null);
        Set<String> funcs = new HashSet<>();
        funcsTree.getNodes().get(0).getChildren().forEach(c -> funcs.addAll(ids(c.getChildren())));
        assertEquals(new HashSet<>(Arrays.asList("LOWER", "TRIM", "UPPER", "NOW", "ABS", "ROUND")), funcs);

        // With the filter er, matching ignores case and the matches sit directly under the root in
        // this order; ISHIERARCHY appears even though the unfiltered set lacks it.
        QueryDesignerFuncHelper.initFuncTree(view, "er");
        assertEquals(Arrays.asList("LOWER", "UPPER", "ISHIERARCHY"), ids(funcsTree.getNodes().get(0).getChildren()));
    }

    @Test
    void funcClickWritesTheTemplateAndHelp() {
        // An empty script takes the template ROUND(?,?) and return type number, the help shows the
        // signature, and script is marked updated.
        QueryDesignerFuncHelper.funcClick(view, model, "ROUND", help);
        assertEquals("ROUND(?,?)", model.getValue("script"));
        assertEquals("number", model.getValue("returntype"));
        assertTrue(help.getConent().contains("ROUND(number, [digits])"));
        assertTrue(view.getUpdated().contains("script"));

        // Clicking the same function keeps an edited script, a different function replaces it, and
        // SUM is rejected with KDBizException.
        model.setValue("script", "ROUND(amount,2)");
        QueryDesignerFuncHelper.funcClick(view, model, "ROUND", help);
        assertEquals("ROUND(amount,2)", model.getValue("script"));
        QueryDesignerFuncHelper.funcClick(view, model, "NOW", help);
        assertEquals("NOW()", model.getValue("script"));
        assertThrows(KDBizException.class, () -> QueryDesignerFuncHelper.funcClick(view, model, "SUM", help));
    }

    @Test
    void fieldClickFillsTheFunctionArguments() {
        // With no function chosen, a field click only raises this tip.
        QueryDesignerFuncHelper.fieldClick(view, model, "amount#decimal");
        assertEquals(Arrays.asList("请先选择函数。"), view.getNotifications("tip"));

        // The field fills the first placeholder, and the result is named f_ plus the lower-case
        // function plus the field.
        model.setValue("script", "ROUND(?,?)");
        QueryDesignerFuncHelper.fieldClick(view, model, "amount#decimal");
        assertEquals("ROUND(amount,?)", model.getValue("script"));
        assertEquals("f_round_amount", model.getValue("field"));

        // A varchar field for a number argument leaves the script unchanged, and the second tip
        // names the expected type.
        QueryDesignerFuncHelper.fieldClick(view, model, "org#varchar");
        assertEquals("ROUND(amount,?)", model.getValue("script"));
        assertTrue(view.getNotifications("tip").get(1).contains("number"));

        // COLASMD joins successive fields with +, and the result name follows the last field.
        model.setValue("script", "COLASMD(?)");
        QueryDesignerFuncHelper.fieldClick(view, model, "org#varchar");
        QueryDesignerFuncHelper.fieldClick(view, model, "account#varchar");
        assertEquals("COLASMD(org+account)", model.getValue("script"));
        assertEquals("f_colasmd_account", model.getValue("field"));
    }

    @Test
    void nestedClicksInsertAtTheCursor() {
        model.setValue("script", "UPPER()");
        // Cursor 6 is just after UPPER( so TRIM() lands inside it; cursor 11 is just after
        // UPPER(TRIM( for the next insert.
        QueryDesignerFuncHelper.nestFuncClick(view, model, "TRIM", help, 6);
        assertEquals("UPPER(TRIM())", model.getValue("script"));
        QueryDesignerFuncHelper.nestFieldClick(view, model, "org#varchar", 11);
        assertEquals("UPPER(TRIM(org))", model.getValue("script"));

        model.setValue("script", "ISHIERARCHY(,'1001')");
        // Cursor 12 follows ISHIERARCHY(, and the inserted text is org's mp_number Entity rather
        // than the field name.
        QueryDesignerFuncHelper.nestFieldClick(view, model, "org#varchar", 12);
        assertEquals("ISHIERARCHY(Entity,'1001')", model.getValue("script"));
    }
}
