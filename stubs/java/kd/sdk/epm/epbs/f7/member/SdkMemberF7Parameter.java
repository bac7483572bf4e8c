// Stand-in for the SDK's parameters of the dimension-member picker.
package kd.sdk.epm.epbs.f7.member;

import java.util.ArrayList;
import java.util.List;

import kd.bos.orm.query.QFilter;

public class SdkMemberF7Parameter {
    private final Long modelId;
    private final Long bizModelId;
    private final String dimensionNumber;
    private final Long dimensionId;
    private final List<QFilter> customCommFilters = new ArrayList<>();
    private List<ISelectRange> selectRange;
    private String caption;
    private String returnClassName;
    private boolean multiSelect;

    public SdkMemberF7Parameter(Long modelId, Long bizModelId, String dimensionNumber, Long dimensionId) {
        this.modelId = modelId;
        this.bizModelId = bizModelId;
        this.dimensionNumber = dimensionNumber;
        this.dimensionId = dimensionId;
    }

    public void addCustomCommFilter(QFilter filter) {
        customCommFilters.add(filter);
    }

    public void setSelectRange(List<ISelectRange> selectRange) {
        this.selectRange = selectRange;
    }

    public String getCaption() {
        return caption;
    }

    public void setCaption(String caption) {
        this.caption = caption;
    }

    public void setReturnClassName(String returnClassName) {
        this.returnClassName = returnClassName;
    }

    public void setMultiSelect(boolean multiSelect) {
        this.multiSelect = multiSelect;
    }
}
