/*
 * Value-conversion rule kinds, each mapped to the name that gets written.
 */
package kd.epm.epdm.business.etl.vo.iscx.flow;

/**
 * 值转换规则类型，名称写入映射的vc_rule_type
 */
public enum VcRuleType {

    ConstLookupTable("ConstLookupTable"),
    /**
     * The written name is "SqlRule", which differs from the constant, so use getName and not
     * name().
     */
    SQLRule("SqlRule"),
    ScriptRule("ScriptRule"),
    JavaRule("JavaRule");

    private final String name;

    VcRuleType(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }
}
