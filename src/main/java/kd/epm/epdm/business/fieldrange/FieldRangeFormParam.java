/*
 * A plain carrier of what a field-range form needs: the model and business model ids, the app
 * number, the field list as a string, the close callback key, and the parameter numbers with a map
 * of parameter names. It has only getters and setters, with no defaults or checks, so any field
 * may be null until set.
 */
package kd.epm.epdm.business.fieldrange;

import java.util.List;
import java.util.Map;

public class FieldRangeFormParam {

	private Long modelId;
	private Long bizModelId;
	private String appNumber;
	private String fieldListStr;

	/**
	 * Key handed back to the caller's close callback when the form closes.
	 */
	private String closeCallbackKey;

	private List<String> paramNumbers;

	private Map<String, String> paramNames;

	public Long getModelId() {
		return modelId;
	}

	public void setModelId(Long modelId) {
		this.modelId = modelId;
	}

	public Long getBizModelId() {
		return bizModelId;
	}

	public void setBizModelId(Long bizModelId) {
		this.bizModelId = bizModelId;
	}

	public String getAppNumber() {
		return appNumber;
	}

	public void setAppNumber(String appNumber) {
		this.appNumber = appNumber;
	}

	public String getFieldListStr() {
		return fieldListStr;
	}

	public void setFieldListStr(String fieldListStr) {
		this.fieldListStr = fieldListStr;
	}

	public String getCloseCallbackKey() {
		return closeCallbackKey;
	}

	public void setCloseCallbackKey(String closeCallbackKey) {
		this.closeCallbackKey = closeCallbackKey;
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

	public void setParamNames(Map<String, String> paramNames) {
		this.paramNames = paramNames;
	}
}
