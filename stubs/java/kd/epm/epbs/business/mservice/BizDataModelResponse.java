// Stand-in for the base-services response of a streamed business-data query.
package kd.epm.epbs.business.mservice;

public class BizDataModelResponse {
    private final boolean success;
    private final String message;
    private final BizResultDataSet data;

    public BizDataModelResponse(boolean success, String message, BizResultDataSet data) {
        this.success = success;
        this.message = message;
        this.data = data;
    }

    public boolean isSuccess() {
        return success;
    }

    public String getMessage() {
        return message;
    }

    public BizResultDataSet getData() {
        return data;
    }
}
