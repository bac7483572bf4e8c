/*
 * Holds what a task run needs: the task id, a list of parameters and a remark. listToParams
 * converts loosely typed parameter maps into Param objects and turns each value into text.
 */
package kd.epm.epdm.business.etl.vo;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * 采集任务的运行配置：任务id与运行参数
 */
public class RunningConfig {

    /**
     * Boxed so that an unset id is null, and the getter reports that as 0.
     */
    private Long taskId;

    private List<Param> params;

    /**
     * No setter is declared for the remark, so no code in this class assigns it.
     */
    private String remark;

    /**
     * 未设置任务id时为0
     */
    public long getTaskId() {
        // Unboxes safely: a null id gives 0L instead of throwing a NullPointerException.
        return taskId == null ? 0L : taskId;
    }

    public void setTaskId(Long taskId) {
        this.taskId = taskId;
    }

    public List<Param> getParams() {
        return params;
    }

    public void setParams(List<Param> params) {
        this.params = params;
    }

    public String getRemark() {
        return remark;
    }

    /**
     * 参数行（键 number/value/name/type/desc）转为运行参数
     */
    public List<Param> listToParams(List<Map<String, Object>> list) {
        // The result is sized to the input, and a null list gives an empty list; the result is
        // returned but not stored in params.
        List<Param> result = new ArrayList<>(list == null ? 0 : list.size());
        if (list == null) {
            return result;
        }
        // Each map is read by fixed keys, and a missing key leaves that property null.
        for (Map<String, Object> map : list) {
            Param param = new Param();
            param.setNumber(str(map.get("number")));
            param.setValue(str(map.get("value")));
            param.setName(str(map.get("name")));
            param.setType(str(map.get("type")));
            param.setDesc(str(map.get("desc")));
            result.add(param);
        }
        return result;
    }

    /**
     * Converts with toString, so the number 5 becomes "5" and null stays null instead of becoming
     * "null".
     */
    private static String str(Object value) {
        return value == null ? null : value.toString();
    }

    /**
     * One run parameter with its code, display name, type, value and description, all held as
     * text.
     */
    public static class Param {

        private String number;

        private String name;

        private String type;

        private String value;

        private String desc;

        public String getNumber() {
            return number;
        }

        public void setNumber(String number) {
            this.number = number;
        }

        public String getName() {
            return name;
        }

        public void setName(String name) {
            this.name = name;
        }

        public String getType() {
            return type;
        }

        public void setType(String type) {
            this.type = type;
        }

        public String getValue() {
            return value;
        }

        public void setValue(String value) {
            this.value = value;
        }

        public String getDesc() {
            return desc;
        }

        public void setDesc(String desc) {
            this.desc = desc;
        }
    }
}
