/*
 * Backs a query-designer dialog for building a function expression: it fills a field tree and a
 * function tree from the dialog's custom parameters and the EpdmQueryFuncsEnum constants, and
 * reacts to clicks on their nodes. Node ids carry what the click handlers need: function nodes use
 * the constant name, field nodes use "field#data_type". A function click renders the function's
 * help card into an Html control and seeds the script value with a placeholder call. A field click
 * then edits that script and may derive an output field name, so a function must be chosen first;
 * the nest variants pass a cursor index to FormulaEditHelper.insertCharacter instead.
 */
package kd.epm.epdm.business.analytics;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.designer.botp.FormulaEditHelper;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.tree.TreeNode;
import kd.bos.exception.KDBizException;
import kd.bos.form.IFormView;
import kd.bos.form.control.Html;
import kd.bos.form.control.TreeView;
import kd.bos.util.StringUtils;
import kd.epm.epbs.common.util.CollectionUtils;
import kd.epm.epbs.common.util.D;
import kd.epm.epdm.common.enums.EpdmQueryFuncsEnum;
import kd.epm.epdm.common.enums.form.EpdmAnalysisFuncEnum;

public class QueryDesignerFuncHelper {

    /**
     * Help-card template: funcClick and nestFuncClick replace each ${name} with what func.invokeBy
     * returns for "get" plus the name passed through D.upperFirst, e.g. ${useRemark} is filled
     * from the function's use remark getter.
     */
    private final static String funcHtml =
            "<p style=\"font-weight: bold;\">${func}</p> <dev style=\"padding-left: 2em;\">${funcRemark}</dev> <dev style=\"height:20px;\"> </dev> <p style=\"font-weight: bold;\">${use}</p> <dev style=\"padding-left: 2em;\">${useRemark}</dev> <dev style=\"height:20px;\"> </dev> <p style=\"font-weight: bold;\">${params}</p> <dev style=\"padding-left: 2em;\">${paramsRemark}</dev> <dev style=\"height:20px;\"> </dev> <p style=\"font-weight: bold;\">${returns}</p> <dev style=\"padding-left: 2em;\">${returnsRemark}</dev> <dev style=\"height:20px;\"> </dev> <p style=\"font-weight: bold;\">${example}</p> <dev style=\"padding-left: 2em;\">${exampleRemark}</dev>\n";

    public static List<String> extractVariables( String str) {
        // Returns the text inside each ${...} in order, duplicates kept; e.g. "a ${func} b ${use}"
        // gives [func, use]. The group stops at the first '}', so an unclosed "${x" yields
        // nothing, and "${}" is skipped because at least one character is required.
        Pattern pattern = Pattern.compile("\\$\\{([^}]+)\\}");
        Matcher matcher = pattern.matcher(str);
        List<String> variables = new ArrayList<>(8);
        while (matcher.find()) {
            variables.add(matcher.group(1));
        }
        return variables;
    }

    /**
     * Splits the function's comma-separated parameter types. A null or empty value, or one whose
     * first comma is at index 0, comes back as a single unsplit element, so callers can always
     * read index 0 and test it for emptiness; e.g. "number,..." gives [number, ...] and "varchar"
     * gives [varchar].
     */
    public static String[] getParamTypes(EpdmQueryFuncsEnum func){
         String paramTypes = func.getParamTypes();
        if (StringUtils.isEmpty(paramTypes)){
            return new String[]{paramTypes};
        }
        if (paramTypes.indexOf(",") < 1) {
            return new String[]{paramTypes};
        }
        return paramTypes.split(",");
    }

    public static Map<String, List<String>> getParams(EpdmQueryFuncsEnum func){
        // Buckets the argument names found between the first '(' and the first ')' of the use
        // remark, with '[' and ']' removed. substring throws when ')' is missing or precedes the
        // first '('. E.g. "SUBSTR(str, start[, len])" gives {varchar=[str], other=[start, len]}.
        int start = func.getUseRemark().indexOf("(");
        int end = func.getUseRemark().indexOf(")");
        String sub = func.getUseRemark().substring(start+1, end);
        sub = sub.replace("[", "");
        sub = sub.replace("]", "");
        String[] array = sub.split(",");
        Map<String, List<String>> rs = new HashMap<>(array.length);
        for (String col : array){
            col = col.trim();
            String type ;
            // Order matters: "strDate" is varchar because the "str" test runs first, while
            // "startDate" lowercases to "startdate", which ends with "date" and so is datetime.
            if (col.toLowerCase(Locale.ROOT).startsWith("str")){
                type = "varchar";
            }else if (col.toLowerCase(Locale.ROOT).equals("datetime") ||
                 col.toLowerCase(Locale.ROOT).startsWith("date") ||
                    col.toLowerCase(Locale.ROOT).endsWith("date")){
                type = "datetime";
            }else if (col.toLowerCase(Locale.ROOT).startsWith("number")){
                type = "number";
            }else {
                type = "other";
            }
            if (!rs.containsKey(type)){
                rs.put(type, new ArrayList<>());
            }
            rs.get(type).add(col);
        }

        return rs;
    }

    /**
     * True only when the "uFields" custom parameter is a JSONArray holding an object whose "field"
     * equals the name ignoring case. Each element is cast to JSONObject, so a non-object element
     * throws ClassCastException; a blank name or a missing parameter gives false.
     */
    public static boolean fieldExists(IFormView view, String field){
        if (StringUtils.isEmpty(field)){
            return false;
        }

        Object obj = view.getFormShowParameter().getCustomParam("uFields");
        if (obj instanceof JSONArray){
            JSONArray fields = (JSONArray) obj;
            if (!fields.isEmpty()){
                for (Object dataModelField : fields) {
                    JSONObject jObject = (JSONObject) dataModelField;
                    if (field.equalsIgnoreCase(jObject.getString("field"))) {
                        return true;
                    }
                }
            }
        }
        return false;
    }


    /**
     * Rebuilds the field tree from the "fields" custom parameter: one group node per nodeid, one
     * leaf per field, optionally filtered by a case-insensitive substring.
     */
    public static void initFieldsTree(IFormView view,String match){
        // 获取树控件
        TreeView tv = view.getControl(EpdmAnalysisFuncEnum.fieldstreeviewap.s());
        // 清空树内容
        tv.deleteAllNodes();
        tv.setRootVisible(false);
        // Root id "#" is hidden; each group node names it as parent.
        TreeNode root = new TreeNode("", "#", ResManager.loadKDString("字段", "QueryDesignerFuncHelper_1", "epm-epml-business"));
        tv.addNode(root);
        tv.setMulti(false);
        tv.expand("#");
        if (null != view.getFormShowParameter()){
            // 获取组件参数
            Object obj = view.getFormShowParameter().getCustomParam("fields");
            if (obj instanceof JSONArray){
                JSONArray fields = (JSONArray) obj;
                // Lowercased once here, so each comparison below only lowercases the field side.
                if (!StringUtils.isEmpty(match)){
                    match = match.toLowerCase(Locale.ROOT);
                }
                // 处理字段
                if (!fields.isEmpty()) {
                    // 按nodeid分组字段
                    Map<String, List<JSONObject>> groupedFields = new LinkedHashMap<>();
                    // 存储nodeid对应的nodename
                    Map<String, String> nodeNameMap = new HashMap<>();

                    for (Object dataModelField : fields) {
                        JSONObject field = (JSONObject) dataModelField;
                        String id = field.getString("field");
                        // Entries without a field id are dropped before grouping, so they never
                        // make a group appear.
                        if (StringUtils.isEmpty(id)) {
                            continue;
                        }

                        String nodeId = field.getString("nodeid");
                        String nodeName = field.getString("nodename");

                        // 如果nodeid为空，使用默认值
                        if (StringUtils.isEmpty(nodeId)) {
                            nodeId = "default";
                        }

                        // Only non-empty names are stored and later ones overwrite earlier ones,
                        // so the last non-empty nodename for a nodeid labels the group; with none,
                        // the nodeid itself is shown.
                        if (!StringUtils.isEmpty(nodeName)) {
                            nodeNameMap.put(nodeId, nodeName);
                        }

                        // LinkedHashMap keeps groups in the order their first field appears.
                        if (!groupedFields.containsKey(nodeId)) {
                            groupedFields.put(nodeId, new ArrayList<>());
                        }
                        groupedFields.get(nodeId).add(field);
                    }

                    // 创建树节点
                    for (Map.Entry<String, List<JSONObject>> entry : groupedFields.entrySet()) {
                        String nodeId = entry.getKey();
                        List<JSONObject> fieldList = entry.getValue();

                        // 获取节点名称
                        String nodeName = nodeNameMap.getOrDefault(nodeId, nodeId);

                        // 创建组节点
                        TreeNode groupNode = new TreeNode("#", "group_" + nodeId, nodeName);

                        // Set when at least one leaf is added; groups the filter empties are not
                        // attached to the root.
                        boolean hasChild=false;

                        // 添加该组下的字段节点
                        for (JSONObject field : fieldList) {
                            String id = field.getString("field");
                            // 显示字段标识、名称及字段类型
                            String name = field.getString("field") +"-"+field.getString("label")+"[" + field.getString("data_type") + "]";
                            String type = field.getString("data_type");
                            String mp_number = field.getString("mp_number");
                            if (!StringUtils.isEmpty(match)){
                                // Matches the raw field id or the displayed "field-label[type]"
                                // text; e.g. match "dec" hits every decimal field through its
                                // "[decimal]" suffix.
                                boolean find = id.toLowerCase(Locale.ROOT).contains(match) ;
                                if (!find){
                                    find = !StringUtils.isEmpty(name) && name.toLowerCase(Locale.ROOT).contains(match);
                                }
                                if (find){
                                    // Leaf id is field + "#" + data_type, e.g. "amount#decimal";
                                    // fieldClick and nestFieldClick split it at the first '#'.
                                    groupNode.addChild(new TreeNode("group_" + nodeId, id + "#" + type, name,mp_number));
                                    hasChild=true;
                                }
                            }else {
                                // 添加该组下的字段节点
                                groupNode.addChild(new TreeNode("group_" + nodeId, id + "#" + type, name,mp_number));
                                hasChild=true;
                            }
                        }
                        if (hasChild)
                            root.addChild(groupNode);
                    }
                }
            }
        }
    }

    /**
     * Reads "onlyforunionmodel" as function constant names to hide; when it is absent, not a List,
     * or reading it throws, an empty list is returned.
     */
    private static List<String> getOnlyForUnionModel(IFormView view){
        List<String> onlyForUnionModel = new ArrayList<>(0);
        try {
            if (view.getFormShowParameter().getCustomParams().get("onlyforunionmodel") instanceof List){
                onlyForUnionModel = (List<String>) view.getFormShowParameter().getCustomParams().get("onlyforunionmodel");
            }
        } catch (Exception e) {
        }
        return onlyForUnionModel;
    }

    /**
     * Limits the category view to seven functions; a non-empty match bypasses this list in the
     * overload.
     */
    public static void initFuncTree(IFormView view,String match){
        // 当前仅开放以下函数
        List<EpdmQueryFuncsEnum> SUPPORT_FUNCTIONS = Arrays.asList(
                EpdmQueryFuncsEnum.LOWER,
                EpdmQueryFuncsEnum.TRIM,
                EpdmQueryFuncsEnum.UPPER,
                EpdmQueryFuncsEnum.NOW,
                EpdmQueryFuncsEnum.ABS,
                EpdmQueryFuncsEnum.ROUND,
                EpdmQueryFuncsEnum.COLASMD
        );
        initFuncTree(view, match, SUPPORT_FUNCTIONS);
    }

    /**
     * Node ids are constant names, which funcClick and nestFuncClick turn back into constants with
     * valueOf.
     */
    public static void initFuncTree(IFormView view,String match, List<EpdmQueryFuncsEnum> supportFunctions){
        List<String> onlyForUnionModel = getOnlyForUnionModel(view);
        // 获取树控件
        TreeView tv = view.getControl(EpdmAnalysisFuncEnum.funcstreeviewap.s());
        // 清空树内容
        tv.deleteAllNodes();
        tv.setRootVisible(false);
        TreeNode root = new TreeNode("","#", ResManager.loadKDString("函数", "QueryDesignerFuncHelper_2", "epm-epml-business"));
        tv.addNode(root);
        tv.setMulti(false);
        tv.expand("#");

        // 按分类组织函数
        Map<EpdmQueryFuncsEnum.FuncCategory, TreeNode> categoryNodes = new LinkedHashMap<>(5);
        // One node per category is created up front in the category enum's order, which fixes
        // display order; a category node's id is its code.
        for (EpdmQueryFuncsEnum.FuncCategory category : EpdmQueryFuncsEnum.FuncCategory.values()) {
            TreeNode node = new TreeNode("#", category.getCode(), category.getDisplayName());
            categoryNodes.put(category, node);
        }

        if (!StringUtils.isEmpty(match)){
            // 所有函数在同一目录显示
            List<EpdmQueryFuncsEnum> search = EpdmQueryFuncsEnum.search(match);
            onlyForUnionModel.forEach(func -> {
                EpdmQueryFuncsEnum e = EpdmQueryFuncsEnum.valueOf(func);
                search.remove(e);
            });
            if (!search.isEmpty()){
                for (EpdmQueryFuncsEnum func : search){
                    root.addChild(new TreeNode("#", func.name(), func.name()));
                }
            }
        } else {
            // 按分类显示
            EpdmQueryFuncsEnum[] values = CollectionUtils.isEmpty(supportFunctions) ? EpdmQueryFuncsEnum.values() : Arrays.stream(EpdmQueryFuncsEnum.values()).filter(supportFunctions::contains).toArray(EpdmQueryFuncsEnum[]::new);
            for (EpdmQueryFuncsEnum func : values) {
                if (!onlyForUnionModel.contains(func.name())){
                    EpdmQueryFuncsEnum.FuncCategory category = func.getCategory();
                    // Functions without a category, or whose category has no node, are left out.
                    if (category != null) {
                        TreeNode categoryNode = categoryNodes.get(category);
                        if (categoryNode != null) {
                            categoryNode.addChild(new TreeNode(category.getCode(), func.name(), func.name()));
                        }
                    }
                }
            }

            // 将分类节点添加到根节点
            for (TreeNode categoryNode : categoryNodes.values()) {
                // Categories with no visible function are not shown.
                if (categoryNode.getChildren() != null && !categoryNode.getChildren().isEmpty()) {
                    root.addChild(categoryNode);
                }
            }
        }

    }

    public static void funcClick(IFormView view, IDataModel model, String nodeId, Html ctl){
        // Unknown names throw KDBizException before the view is touched.
        if (!EpdmQueryFuncsEnum.exists(nodeId)){
            throw new KDBizException(String.format(ResManager.loadKDString("暂时不支持函数%s。", "QueryDesignerFuncHelper_3", "epm-epml-business"), nodeId));
        }
        EpdmQueryFuncsEnum func = EpdmQueryFuncsEnum.valueOf(nodeId);

        String html = funcHtml;

        List<String> vars = extractVariables(html);
        for (String method : vars){
            html = html.replace("${"+method+"}", func.invokeBy("get"+ D.upperFirst(method)));
        }
        ctl.setConent(html);

        String[] paramTypes = getParamTypes(func);
        StringBuilder params = new StringBuilder();
        // E.g. types [number, ...] give "?" then ",?" (the "..." entry is non-empty, so it counts
        // too), and the check below appends ",...", yielding "?,?,..."; [varchar] gives "?", and
        // [""] gives nothing, e.g. "NOW()".
        for (int i = 0; i < paramTypes.length; i++) {
            if (!StringUtils.isEmpty(paramTypes[i])){
                if (params.length() < 1){
                    params.append("?");
                }else {
                    params.append(",").append("?");
                }
            }
        }
        if ("...".equals(paramTypes[paramTypes.length-1])){
            params.append(",").append("...");
        }
        String script = D.s(model.getValue(EpdmAnalysisFuncEnum.script.s()));
        // A script already calling this function, e.g. "ROUND(amount,?)" on a second ROUND click,
        // is kept so entered arguments survive; any other script is replaced by the placeholder
        // call.
        if (StringUtils.isEmpty(script) || !script.startsWith(func.name()+"(")){
            script = func.name()+"("+params+")";
        }
        model.setValue(EpdmAnalysisFuncEnum.script.s(), script);
        view.updateView(EpdmAnalysisFuncEnum.script.s());
        // Return type is stored as the lowercase constant name of getrType.
        model.setValue(EpdmAnalysisFuncEnum.returntype.s(), func.getrType().name().toLowerCase(Locale.ROOT));
    }

    public static void fieldClick(IFormView view, IDataModel model, String nodeId){
        // 获取当前公式
        String script = D.s(model.getValue(EpdmAnalysisFuncEnum.script.s()));
        // A '(' at index 0 or none at all means no function name, so the user is asked to choose
        // one first.
        if (StringUtils.isEmpty(script) || script.indexOf("(") < 1) {
            view.showTipNotification(ResManager.loadKDString("请先选择函数。", "QueryDesignerFuncHelper_4", "epm-epml-business"));
            return;
        }
        int pos = script.indexOf("(");
        String funcName = script.substring(0, pos);
        if (!EpdmQueryFuncsEnum.exists(funcName)){
            throw new KDBizException(String.format(ResManager.loadKDString("暂时不支持函数%s。", "QueryDesignerFuncHelper_3", "epm-epml-business"), funcName));
        }
        EpdmQueryFuncsEnum func = EpdmQueryFuncsEnum.valueOf(funcName);
        Map<String, List<String>> params = getParams(func);
        String[] paramTypes = getParamTypes(func);
        // nodeId must be "field#type" as built by initFieldsTree; e.g. "amount#decimal" yields
        // type "decimal".
        pos = nodeId.indexOf("#");
        String type = nodeId.substring(pos+1);
        String key = "";
        // Numeric types collapse to "number" so they compare with the "number" parameter type and
        // the getParams bucket; other types such as "varchar" pass through as is.
        switch (type){
            case "decimal":
            case "integer":
            case "long":
            case "bigint": {
                key = "number";
                break;
            }
            default:key = type;
        }
        // An empty first type accepts any field, as do COLASMD and IF. Only the first type is
        // checked: ROUND with [number, ...] rejects a varchar field with a tip and leaves the
        // script unchanged.
        if (StringUtils.isEmpty(paramTypes[0])){
            ;
        }else if (!key.equals(paramTypes[0]) && !Arrays.asList(EpdmQueryFuncsEnum.COLASMD, EpdmQueryFuncsEnum.IF).contains(func)){
            view.showTipNotification(String.format(ResManager.loadKDString("字段类型不符，函数参数类型：%1$s，字段类型：%2$s。",
                    "QueryDesignerFuncHelper_5", "epm-epml-business"), paramTypes[0], key));
            return;
        }
        if (EpdmQueryFuncsEnum.COLASMD == func){
            // 去掉末尾的")"及"?"占位符
            script = script.substring(0, script.length() - 1);
            while (script.endsWith("?")) {
                script = script.substring(0, script.length() - 1);
            }
            if (script.endsWith("(")){
                script = script + nodeId.substring(0,pos)+")";
            }else {
                script = script + "+" + nodeId.substring(0,pos)+")";
            }
        }else if (EpdmQueryFuncsEnum.ROUND == func){
            // Replaces the first argument and keeps everything from the first comma, e.g.
            // "ROUND(?,?)" with amount becomes "ROUND(amount,?)"; with no comma, index -1 makes
            // substring throw.
            int dPos = script.indexOf(",");
            script = func +"(" + nodeId.substring(0,pos) + script.substring(dPos);
        }else if (EpdmQueryFuncsEnum.IF == func){
            // Counts comma-separated pieces of the whole script, so any script with two or more
            // commas ignores the click; otherwise "IF()" with amount becomes "IF(amount)", and
            // then qty gives "IF(amount,qty)".
            if (script.split(",").length >= 3){
                // 已有3个参数时不再追加
                return;
            }
            // 去掉末尾的")"及"?"占位符
            script = script.substring(0, script.length() - 1);
            while (script.endsWith("?")) {
                script = script.substring(0, script.length() - 1);
            }
            if (script.endsWith("(")){
                script = script + nodeId.substring(0,pos)+")";
            }else {
                script = script + "," + nodeId.substring(0,pos)+")";
            }
        } else {
            // Any other function is rebuilt around this field alone, dropping whatever was inside
            // the parentheses.
            script = func +"(" + nodeId.substring(0,pos)+")";
        }
        // Output name is "F_" plus the function name, plus "_" and the field when the use remark
        // lists an argument of the field's kind; e.g. LOWER with remark "LOWER(str)" and node
        // "name#varchar" gives "f_lower_name".
        StringBuilder field = new StringBuilder();
        field.append("F_").append(func.name());
        if (null != params.get(key)  && !params.get(key).isEmpty()){
            field.append("_").append(nodeId,0,pos);
        }
        String currField = D.s(model.getValue(EpdmAnalysisFuncEnum.field.s()));
        // A field name the user set is kept; it is overwritten only when blank or when
        // EpdmQueryFuncsEnum.inString returns true for it.
        if (StringUtils.isEmpty(currField) || EpdmQueryFuncsEnum.inString(currField)){
            if (field.length() > 1) {
                model.setValue(EpdmAnalysisFuncEnum.field.s(), field.toString().toLowerCase(Locale.ROOT));
            }
        }
        model.setValue(EpdmAnalysisFuncEnum.script.s(), script);
        view.updateView(EpdmAnalysisFuncEnum.script.s());
    }

    /**
     * 嵌套函数点击处理
     * 支持光标定位，在光标位置插入函数
     *
     * @param view 表单视图
     * @param model 数据模型
     * @param nodeId 函数节点ID
     * @param ctl HTML控件
     * @param cursorIndex 光标位置（-1表示使用默认行为）
     */
    public static void nestFuncClick(IFormView view, IDataModel model, String nodeId, Html ctl, int cursorIndex){
        if (!EpdmQueryFuncsEnum.exists(nodeId)){
            throw new KDBizException(String.format(ResManager.loadKDString("暂时不支持函数%s。", "QueryDesignerFuncHelper_3", "epm-epml-business"), nodeId));
        }
        EpdmQueryFuncsEnum func = EpdmQueryFuncsEnum.valueOf(nodeId);

        String html = funcHtml;

        List<String> vars = extractVariables(html);
        for (String method : vars){
            html = html.replace("${"+method+"}", func.invokeBy("get"+ D.upperFirst(method)));
        }
        ctl.setConent(html);

        // 嵌套函数不带?占位符
        StringBuilder params = new StringBuilder();
        String script = D.s(model.getValue(EpdmAnalysisFuncEnum.script.s()));
        // params stays empty, so both targets are "FUNC()", e.g. "LOWER()", with no placeholders.
        String targetScript = func.name()+"("+params+")";
        String targetScriptEx = func.name()+"()";

        // With a cursor index, the current script (blank becomes "") and "FUNC()" go to
        // insertCharacter whatever function the script already calls; without one, a script
        // starting with "FUNC(" is kept and anything else replaced.
        if (cursorIndex >= 0) {
            // 提供了有效的光标位置，在光标位置插入
            String oldScript = (StringUtils.isNotEmpty(script)) ? script : "";
            script = FormulaEditHelper.insertCharacter(oldScript, targetScriptEx, cursorIndex);
        } else if (StringUtils.isEmpty(script) || !script.startsWith(func.name()+"(")){
            // 光标位置无效且script为空或不是该函数，直接替换为该函数
            script = targetScript;
        }

        model.setValue(EpdmAnalysisFuncEnum.script.s(), script);
        view.updateView(EpdmAnalysisFuncEnum.script.s());
    }

    /**
     * 嵌套字段点击处理
     * 在光标位置插入字段名（公式含ISHIERARCHY时优先插入mp_number）
     *
     * @param view 表单视图
     * @param model 数据模型
     * @param nodeId 字段节点ID
     * @param cursorIndex 光标位置（-1表示使用默认行为）
     */
    public static void nestFieldClick(IFormView view, IDataModel model, String nodeId, int cursorIndex){
        // 获取当前公式
        String script = D.s(model.getValue(EpdmAnalysisFuncEnum.script.s()));
        // Unlike fieldClick, only a blank script is rejected here; a script without '(' still
        // takes a field when a cursor index is given.
        if (StringUtils.isEmpty(script)) {
            view.showTipNotification(ResManager.loadKDString("请先选择函数。", "QueryDesignerFuncHelper_4", "epm-epml-business"));
            return;
        }

        // 若光标无效，回退原始逻辑
        if (cursorIndex < 0) {
            // A negative index hands over to fieldClick, with its type check, argument rules and
            // field-name derivation.
            fieldClick(view, model, nodeId);
            return;
        }

        // 在光标位置插入字段名
        int pos = nodeId.indexOf("#");
        // nodeId must contain '#'; the text before the first '#' is the field name, e.g. "amount"
        // from "amount#decimal".
        String fieldName = nodeId.substring(0,pos);
        String insertText = fieldName;

        // When the script contains the ISHIERARCHY name anywhere, the matching entry's mp_number
        // replaces the field name; matching is case-sensitive, stops at the first entry with that
        // field, and an empty mp_number keeps the field name.
        if (script.contains(EpdmQueryFuncsEnum.ISHIERARCHY.name()) && view.getFormShowParameter() != null) {
            Object obj = view.getFormShowParameter().getCustomParam("fields");
            if (obj instanceof JSONArray) {
                JSONArray fields = (JSONArray) obj;
                for (Object f : fields) {
                    if (!(f instanceof JSONObject)) {
                        continue;
                    }
                    JSONObject field = (JSONObject) f;
                    if (fieldName.equals(field.getString("field"))) {
                        String mpNumber = field.getString("mp_number");
                        if (!StringUtils.isEmpty(mpNumber)) {
                            insertText = mpNumber;
                        }
                        break;
                    }
                }
            }
        }

        // No type check or output field name here; only the script value changes.
        String finalScript = FormulaEditHelper.insertCharacter(script, insertText, cursorIndex);
        model.setValue(EpdmAnalysisFuncEnum.script.s(), finalScript);
        view.updateView(EpdmAnalysisFuncEnum.script.s());
    }
}
