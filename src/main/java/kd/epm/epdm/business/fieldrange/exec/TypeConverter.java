package kd.epm.epdm.business.fieldrange.exec;

import kd.epm.epbs.business.relation.storage.filter.DataCompareUtils;
import kd.epm.epbs.common.enums.BizModelErDataTypeEnum;

/**
 * 通用类型转换器，基于字段元数据的 BizModelErDataTypeEnum 进行类型转换
 * 用于将字符串值转换为字段对应的 Java 类型
 */
public class TypeConverter {

    /**
     * Static utility; it is never instantiated.
     */
    private TypeConverter() {
    }

    /**
     * 根据字段类型枚举将值转换为对应的 Java 类型
     *
     * @param value    原始字符串值
     * @param dataType 字段数据类型枚举
     * @return 转换后的 Java 类型对象，类型由 DataCompareUtils 决定
     */
    public static Object convert(String value, BizModelErDataTypeEnum dataType) {
        // Conversion is delegated entirely, so failure and null behaviour come from
        // DataCompareUtils.
        return DataCompareUtils.trans2GivenDataType(value, dataType);
    }
}
