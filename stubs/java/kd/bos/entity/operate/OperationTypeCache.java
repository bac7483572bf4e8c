// Stand-in for the platform's registry of operation types: the entity operations the stand-in executes.
package kd.bos.entity.operate;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class OperationTypeCache {
    /**
     * Just four types here; the platform also has submit, audit and more.
     */
    public static final List<String> ENTITY_OPERATIONS = Arrays.asList("save", "delete", "enable", "disable");

    public static OperationTypeCache loadAll() {
        return new OperationTypeCache();
    }

    public static boolean isEntityOperation(String op) {
        return ENTITY_OPERATIONS.contains(op);
    }

    public List<OperationType> getOpTypes() {
        List<OperationType> list = new ArrayList<>();
        ENTITY_OPERATIONS.forEach(op -> list.add(new OperationType(op)));
        return list;
    }
}
