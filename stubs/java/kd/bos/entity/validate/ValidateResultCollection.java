// Stand-in for the platform's validation results of an operation, by validation title.
package kd.bos.entity.validate;

import java.util.LinkedHashMap;
import java.util.Map;

public class ValidateResultCollection {
    private final Map<String, ValidateResult> results = new LinkedHashMap<>();

    public void addValidateError(String title, ValidateResult result) {
        results.put(title, result);
    }

    public Map<String, ValidateResult> getValidateErrors() {
        return results;
    }
}
