/*
 * Mutable holder for the options passed to Item.openF7 when a selection dialog is opened: model
 * and business model ids, application code, single or multiple selection, F8 mode, title, codes to
 * exclude, the close-callback key, and custom parameter codes with their names. Every field is
 * plain get/set with no validation, and isMulSelect is the only field that starts at a non-default
 * value (true).
 */
package kd.epm.epdm.business.fieldrange;

import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * desc: item F7弹窗用参数
 */
public class ItemF7Param {
    //模型
    private Long modelId;
    //业务模型id
    private Long bizModelId;
    //应用编码
    private String appNumber;

    //是否多选 默认多选
    private boolean isMulSelect = true;

    //是否F8
    private boolean isF8;
    //弹框标题
    private String caption;
    //需要排除的编码
    private Set<String> excludeNumbers;
    //关闭callback的key
    private String closeCallBackKey;

    //自定义参数编码
    private List<String> paramNumbers;
    //自定义参数编码、名称映射
    private Map<String,String> paramNames;

    public String getCloseCallBackKey() {
        return closeCallBackKey;
    }

    public void setCloseCallBackKey(String closeCallBackKey) {
        this.closeCallBackKey = closeCallBackKey;
    }

    public String getAppNumber() {
        return appNumber;
    }

    public void setAppNumber(String appNumber) {
        this.appNumber = appNumber;
    }

    public Long getModelId() {
        return modelId;
    }

    public void setModelId(Long modelId) {
        this.modelId = modelId;
    }

    public boolean isMulSelect() {
        return isMulSelect;
    }

    /**
     * JavaBean property names come from these accessors as mulSelect and f8, not isMulSelect or
     * isF8.
     */
    public void setMulSelect(boolean mulSelect) {
        isMulSelect = mulSelect;
    }

    public String getCaption() {
        return caption;
    }

    public void setCaption(String caption) {
        this.caption = caption;
    }

    /**
     * Returns the stored set itself; it is null until set, so readers must handle null.
     */
    public Set<String> getExcludeNumbers() {
        return excludeNumbers;
    }

    public void setExcludeNumbers(Set<String> excludeNumbers) {
        this.excludeNumbers = excludeNumbers;
    }

    public Long getBizModelId() {
        return bizModelId;
    }

    public void setBizModelId(Long bizModelId) {
        this.bizModelId = bizModelId;
    }

    public boolean isF8() {
        return isF8;
    }

    public void setF8(boolean f8) {
        isF8 = f8;
    }

    public List<String> getParamNumbers() {
        return paramNumbers;
    }

    public void setParamNumbers(List<String> paramNumbers) {
        this.paramNumbers = paramNumbers;
    }

    public Map<String, String> getParamNames() {
        return paramNames;
    }

    /**
     * Nothing ties these keys to getParamNumbers; the list and the map are set separately.
     */
    public void setParamNames(Map<String, String> paramNames) {
        this.paramNames = paramNames;
    }
}
