// Stand-in for the platform's operation type.
package kd.bos.entity.operate;

public class OperationType {
    private final String id;

    public OperationType(String id) {
        this.id = id;
    }

    public String getId() {
        return id;
    }
}
