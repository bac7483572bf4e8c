// Stand-in for the base-services response of a business-data save (code 200 = success).
package kd.epm.epbs.business.mservice;

public class BizDataModelCUDResponse {
    private final int code;
    private final String message;

    public BizDataModelCUDResponse(int code, String message) {
        this.code = code;
        this.message = message;
    }

    public int getCode() {
        return code;
    }

    public String getMessage() {
        return message;
    }

    public boolean isSuccess() {
        return code == 200;
    }
}
