/*
 * Holds the configuration of a scheduled-start event node; Jackson writes its cron text under the
 * key schedule, and nothing here validates it.
 */
package kd.epm.epdm.business.etl.vo.iscx.node;

import com.fasterxml.jackson.annotation.JsonProperty;

import kd.epm.epdm.business.etl.vo.iscx.flow.CatalogEnum;

/**
 * 定时启动节点
 */
public class Timer extends EventModelNode {

    /**
     * cron表达式
     */
    @JsonProperty("schedule")
    private String schedule;

    public Timer(CatalogEnum catalogType) {
        super(catalogType);
    }

    public void setSchedule(String schedule) {
        this.schedule = schedule;
    }
}
