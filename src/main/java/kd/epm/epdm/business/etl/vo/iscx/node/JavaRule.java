/*
 * Java-class value-convert rule whose one added property, class_name, names the class the rule
 * refers to.
 */
package kd.epm.epdm.business.etl.vo.iscx.node;

import com.fasterxml.jackson.annotation.JsonProperty;

import kd.epm.epdm.business.etl.vo.iscx.flow.CatalogEnum;

/**
 * Java类转换规则
 */
public class JavaRule extends ValueConvertRule {

    @JsonProperty("class_name")
    private String className;

    public JavaRule(CatalogEnum catalogType) {
        super(catalogType);
    }

    public void setClassName(String className) {
        this.className = className;
    }
}
