/*
 * Success or error notice for a trigger, with a data model, a user expression, header and content
 * text, and a map from user id to name, all serialized by Jackson. It extends Base directly, so it
 * is not a flow node.
 */
package kd.epm.epdm.business.etl.vo.iscx.node;

import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.Map;

import kd.epm.epdm.business.etl.vo.iscx.Base;
import kd.epm.epdm.business.etl.vo.iscx.flow.CatalogEnum;

/**
 * 执行成功/失败通知
 */
public class Notice extends Base {

    @JsonProperty("data_model")
    private String dataModel;

    @JsonProperty("user_expr")
    private String userExpr;

    @JsonProperty("header")
    private String header;

    @JsonProperty("content")
    private String content;

    /**
     * 用户id -> 用户名
     */
    @JsonProperty("users")
    private Map<String, String> users;

    public Notice(CatalogEnum catalogType) {
        super(catalogType);
    }

    public void setDataModel(String dataModel) {
        this.dataModel = dataModel;
    }

    public void setUserExpr(String userExpr) {
        this.userExpr = userExpr;
    }

    public void setHeader(String header) {
        this.header = header;
    }

    public void setContent(String content) {
        this.content = content;
    }

    /**
     * Returns the held map, which is null until setUsers is called, so set a map before adding
     * users.
     */
    public Map<String, String> getUsers() {
        return users;
    }

    public void setUsers(Map<String, String> users) {
        this.users = users;
    }
}
