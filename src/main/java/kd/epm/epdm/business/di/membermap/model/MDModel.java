/*
 * Identifies a multidimensional model and its business model within one app. The app and both ids
 * are fixed at construction, while both numbers can be filled in later through setters.
 * DIMemberMapHelper.getDataModelFields checks the model number to choose between dimension and
 * data-model fields.
 */
package kd.epm.epdm.business.di.membermap.model;

import java.io.Serializable;

/**
 * 多维模型及业务模型
 */
public class MDModel implements Serializable {
    private static final long serialVersionUID = 1L;

    private final String app;
    private final Long modelId;
    private String modelNumber;
    private final Long busModelId;
    private String busModelNumber;
    /**
     * cmOrEb is only ever written here and defaults to false.
     */
    private boolean cmOrEb;

    public MDModel(String app, Long modelId, Long busModelId) {
        // Leaves both numbers null, so until setModelNumber is called the helper falls back to the
        // data model's fields.
        this(app, modelId, null, busModelId, null);
    }

    public MDModel(String app, Long modelId, String modelNumber, Long busModelId, String busModelNumber) {
        this.app = app;
        this.modelId = modelId;
        this.modelNumber = modelNumber;
        this.busModelId = busModelId;
        this.busModelNumber = busModelNumber;
    }

    public String getApp() {
        return app;
    }

    public Long getModelId() {
        return modelId;
    }

    public String getModelNumber() {
        return modelNumber;
    }

    public void setModelNumber(String modelNumber) {
        this.modelNumber = modelNumber;
    }

    public Long getBusModelId() {
        return busModelId;
    }

    public String getBusModelNumber() {
        return busModelNumber;
    }

    public void setBusModelNumber(String busModelNumber) {
        this.busModelNumber = busModelNumber;
    }

    public void setCmOrEb(boolean cmOrEb) {
        this.cmOrEb = cmOrEb;
    }
}
