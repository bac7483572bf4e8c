// Stand-in for the platform's data-set column types.
package kd.bos.algo;

import java.math.BigDecimal;
import java.util.Date;

public class DataType {
    public static final DataType StringType = new DataType("String", String.class);
    public static final DataType LongType = new DataType("Long", Long.class);
    public static final DataType IntegerType = new DataType("Integer", Integer.class);
    public static final DataType BigDecimalType = new DataType("BigDecimal", BigDecimal.class);
    public static final DataType BooleanType = new DataType("Boolean", Boolean.class);
    public static final DataType TimestampType = new DataType("Timestamp", Date.class);
    public static final DataType AnyType = new DataType("Any", Object.class);
    private final String name;
    private final Class<?> javaType;

    private DataType(String name, Class<?> javaType) {
        this.name = name;
        this.javaType = javaType;
    }

    public static DataType of(Class<?> c) {
        for (DataType t : new DataType[]{StringType, LongType, IntegerType, BigDecimalType, BooleanType}) {
            if (t.javaType == c) {
                return t;
            }
        }
        return c != null && Date.class.isAssignableFrom(c) ? TimestampType : AnyType;
    }

    @Override
    public String toString() {
        return name;
    }
}
