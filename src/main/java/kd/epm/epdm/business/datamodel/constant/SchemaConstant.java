/*
 * Defines the string keys of a data-model schema: DATA_SCHEMA for the whole schema object, FIELDS
 * for its field collection, DATA_TYPE for type, and the other keys for per-field attributes such
 * as name, real field, titles, remark, index, primary-key and required flags.
 */
package kd.epm.epdm.business.datamodel.constant;

public final class SchemaConstant {
    /**
     * 名称
     */
    public static final String NAME = "name";
    /**
     * 真实字段
     */
    public static final String FIELD = "field";
    public static final String ID = "id";
    /**
     * 主语言标题
     */
    public static final String TITLE = "label";
    /**
     * 英语标题
     */
    public static final String TITLE_EN_US = "label_en_us";
    /**
     * 备注，描述
     */
    public static final String REMARK = "remark";

    public static final String INDEX = "index";

    public static final String IS_PRIMARY_KEY = "is_primary_key";

    public static final String IS_REQUIRED = "is_required";

    /**
     * schema对象总标识
     */
    public final static String DATA_SCHEMA = "data_model";
    /**
     * 类型
     */
    public final static String DATA_TYPE = "data_type";
    /**
     * 字段集合
     */
    public final static String FIELDS = "fields";
}
