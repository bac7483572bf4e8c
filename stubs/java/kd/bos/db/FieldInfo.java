// Stand-in for the platform's column description of a table.
package kd.bos.db;

public class FieldInfo {
    private final String fieldName;
    private final String dataType;
    private final int dataLength;

    public FieldInfo(String fieldName, String dataType, int dataLength) {
        this.fieldName = fieldName;
        this.dataType = dataType;
        this.dataLength = dataLength;
    }

    public String getFieldName() {
        return fieldName;
    }

    public String getDataType() {
        return dataType;
    }

    public int getDataLength() {
        return dataLength;
    }
}
