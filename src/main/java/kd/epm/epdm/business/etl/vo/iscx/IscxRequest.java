/*
 * Top-level payload for building an iscx data-flow trigger, serialized with Jackson under
 * snake_case keys. It carries run settings, start and end notice channels, success and error
 * notices, connector references, a status callback, the data flow itself and start parameters. As
 * a Base with the Trigger catalog, it shares the id, number and name fields with the nodes it
 * carries. Setters return void, so a request is filled step by step before serialization.
 */
package kd.epm.epdm.business.etl.vo.iscx;

import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.Map;

import kd.epm.epdm.business.etl.vo.iscx.flow.CatalogEnum;
import kd.epm.epdm.business.etl.vo.iscx.node.Notice;
import kd.epm.epdm.business.etl.vo.iscx.node.StatusCallback;

/**
 * iscx数据流触发器的构建请求，编码即触发器编码 EPM_[任务编码]
 */
public class IscxRequest extends Base {

    @JsonProperty("event_type")
    private String eventType;

    /**
     * These int settings have no unset state, so a value never set goes out as 0 unless the mapper
     * is configured to skip defaults.
     */
    @JsonProperty("max_threads")
    private int maxThreads;

    @JsonProperty("work_area_size")
    private int workAreaSize;

    @JsonProperty("checkpoint")
    private int checkpoint;

    @JsonProperty("max_retry_times")
    private int maxRetryTimes;

    /**
     * Kept as text, unlike the int retry count.
     */
    @JsonProperty("retry_interval")
    private String retryInterval;

    @JsonProperty("log_level")
    private String logLevel;

    @JsonProperty("start_notice_mq")
    private String startNoticeMq;

    @JsonProperty("end_notice_mq")
    private String endNoticeMq;

    @JsonProperty("start_mq_topic")
    private String startMqTopic;

    @JsonProperty("end_mq_topic")
    private String endMqTopic;

    /**
     * Both notices are Base resources with their own catalog, not entries in the flow's node map.
     */
    @JsonProperty("success_notice")
    private Notice successNotice;

    @JsonProperty("error_notice")
    private Notice errorNotice;

    @JsonProperty("connector_ref")
    private Map<String, String> connectorRef;

    @JsonProperty("callback")
    private StatusCallback callback;

    @JsonProperty("callback_function")
    private Map<String, String> callbackFunction;

    /**
     * Holds the flow as given, so call DataFlow.sort before serializing if node order matters.
     */
    @JsonProperty("data_flow")
    private DataFlow dataFlow;

    /**
     * 启动参数及其默认值
     */
    @JsonProperty("param")
    private Map<String, String> param;

    public IscxRequest() {
        // Trigger has an empty catalog number and step 0.
        super(CatalogEnum.Trigger);
    }

    public void setEventType(String eventType) {
        this.eventType = eventType;
    }

    public void setMaxThreads(int maxThreads) {
        this.maxThreads = maxThreads;
    }

    public void setWorkAreaSize(int workAreaSize) {
        this.workAreaSize = workAreaSize;
    }

    public void setCheckpoint(int checkpoint) {
        this.checkpoint = checkpoint;
    }

    public void setMaxRetryTimes(int maxRetryTimes) {
        this.maxRetryTimes = maxRetryTimes;
    }

    public void setRetryInterval(String retryInterval) {
        this.retryInterval = retryInterval;
    }

    public void setLogLevel(String logLevel) {
        this.logLevel = logLevel;
    }

    public void setStartNoticeMq(String startNoticeMq) {
        this.startNoticeMq = startNoticeMq;
    }

    public void setEndNoticeMq(String endNoticeMq) {
        this.endNoticeMq = endNoticeMq;
    }

    public void setStartMqTopic(String startMqTopic) {
        this.startMqTopic = startMqTopic;
    }

    public void setEndMqTopic(String endMqTopic) {
        this.endMqTopic = endMqTopic;
    }

    public void setSuccessNotice(Notice successNotice) {
        this.successNotice = successNotice;
    }

    public void setErrorNotice(Notice errorNotice) {
        this.errorNotice = errorNotice;
    }

    /**
     * Returns the held map itself, which is null until setConnectorRef is called, so a map must be
     * set before filling it in place. The same holds for callbackFunction and param.
     */
    public Map<String, String> getConnectorRef() {
        return connectorRef;
    }

    public void setConnectorRef(Map<String, String> connectorRef) {
        this.connectorRef = connectorRef;
    }

    public void setCallback(StatusCallback callback) {
        this.callback = callback;
    }

    public Map<String, String> getCallbackFunction() {
        return callbackFunction;
    }

    public void setCallbackFunction(Map<String, String> callbackFunction) {
        this.callbackFunction = callbackFunction;
    }

    public void setDataFlow(DataFlow dataFlow) {
        this.dataFlow = dataFlow;
    }

    public Map<String, String> getParam() {
        return param;
    }

    public void setParam(Map<String, String> param) {
        this.param = param;
    }
}
