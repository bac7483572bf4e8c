// Stand-in for the base-services parameters of a cube save.
package kd.epm.epbs.business.aspectservice.model;

import kd.bos.olap.common.CellSet;
import kd.bos.olap.dataSources.SaveCommandInfo;
import kd.epm.epbs.business.datatrace.model.TraceInfoParam;

public class OlapSaveParameter {
    private final String cube;
    private final Long modelId;
    private final CellSet cellSet;
    private final boolean cover;
    private final boolean verify;
    private final TraceInfoParam traceInfo;

    private OlapSaveParameter(String cube, Long modelId, SaveCommandInfo info, CellSet cellSet, boolean cover,
                              boolean verify, TraceInfoParam traceInfo) {
        this.cube = cube;
        this.modelId = modelId;
        this.cellSet = cellSet;
        this.cover = cover;
        this.verify = verify;
        this.traceInfo = traceInfo;
    }

    /** cover: a saved value replaces the stored one (else it is added to it); verify: members must not be empty. */
    public static OlapSaveParameter of(String cube, Long modelId, SaveCommandInfo info, CellSet cellSet, boolean cover,
                                       boolean verify, TraceInfoParam traceInfo) {
        return new OlapSaveParameter(cube, modelId, info, cellSet, cover, verify, traceInfo);
    }

    public String getCube() {
        return cube;
    }

    public Long getModelId() {
        return modelId;
    }

    public CellSet getCellSet() {
        return cellSet;
    }

    public boolean isCover() {
        return cover;
    }

    public boolean isVerify() {
        return verify;
    }
}
