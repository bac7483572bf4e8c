// Stand-in for the base-services result of a cube save (success, cells written, message).
package kd.epm.epbs.business.olap;

public class VerifyResult {
    private final boolean success;
    private final int count;
    private final String message;

    public VerifyResult(boolean success, int count, String message) {
        this.success = success;
        this.count = count;
        this.message = message;
    }

    @Override
    public String toString() {
        return "VerifyResult{success=" + success + ", count=" + count + ", message=" + message + "}";
    }
}
