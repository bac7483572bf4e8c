// Stand-in for the base-services data-trace information attached to a save.
package kd.epm.epbs.business.datatrace.model;

import java.io.Serializable;

import kd.epm.epbs.common.enums.EventTypeEnum;

public class TraceInfoParam implements Serializable {
    private final EventTypeEnum eventType;
    private Long sourceId;
    private String opDesc;

    public TraceInfoParam(EventTypeEnum eventType) {
        this.eventType = eventType;
    }

    public TraceInfoParam(EventTypeEnum eventType, Long sourceId, String opDesc) {
        this.eventType = eventType;
        this.sourceId = sourceId;
        this.opDesc = opDesc;
    }

    public void setSourceId(Long sourceId) {
        this.sourceId = sourceId;
    }

    public void setOpDesc(String opDesc) {
        this.opDesc = opDesc;
    }
}
