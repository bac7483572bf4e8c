// Stand-in for the platform's error code (code and message).
package kd.bos.exception;

import java.io.Serializable;

public class ErrorCode implements Serializable {
    private final String message;

    public ErrorCode(String code, String message) {
        // Keeps no code, unlike the platform's ErrorCode, which stores it.
        this.message = message;
    }

    public String getMessage() {
        return message;
    }
}
