/*
 * A value conversion rule whose conversion is SQL text with a title. Jackson writes these as sql
 * and sql_title next to ValueConvertRule's fields.
 */
package kd.epm.epdm.business.etl.vo.iscx.node;

import com.fasterxml.jackson.annotation.JsonProperty;

import kd.epm.epdm.business.etl.vo.iscx.flow.CatalogEnum;

/**
 * SQL转换规则
 */
public class SqlRule extends ValueConvertRule {

    @JsonProperty("sql")
    private String sql;

    @JsonProperty("sql_title")
    private String sqlTitle;

    public SqlRule(CatalogEnum catalogType) {
        super(catalogType);
    }

    public void setSql(String sql) {
        this.sql = sql;
    }

    public void setSqlTitle(String sqlTitle) {
        this.sqlTitle = sqlTitle;
    }
}
