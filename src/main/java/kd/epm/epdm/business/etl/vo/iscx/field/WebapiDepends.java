/*
 * One Web API dependency of a script query, filled from an entry row: the referenced API's id, its
 * alias and the connector used.
 */
package kd.epm.epdm.business.etl.vo.iscx.field;

import com.fasterxml.jackson.annotation.JsonProperty;

import kd.bos.dataentity.entity.DynamicObject;

/**
 * 脚本查询依赖的WebAPI，来自任务分录 web_api_depends
 */
public class WebapiDepends implements IField {

    /**
     * WebAPI（isc_apic_webapi）id
     */
    @JsonProperty("depence_api")
    private String api;

    /**
     * 脚本中调用时的别名，如 api_query
     */
    @JsonProperty("depens_api_alias")
    private String alias;

    /**
     * 使用的连接器，如 $src
     */
    @JsonProperty("depence_api_connector")
    private String connector;

    @Override
    public WebapiDepends init(DynamicObject obj) {
        DynamicObject webapi = obj.getDynamicObject("depence_api");
        // An empty reference leaves api null instead of failing, and only the id of the referenced
        // object is kept.
        this.api = webapi == null ? null : webapi.getString("id");
        this.alias = obj.getString("depens_api_alias");
        this.connector = obj.getString("depence_api_connector");
        return this;
    }
}
