/*
 * String keys under which integration steps share values: dimension, extend, metric, aggregate and
 * group field lists, execution id, OLAP insert count and time, and target table and route.
 */
package kd.epm.epdm.business.di.ctx;

public class DIContextParam {

    public static String DIM_FIELD_LIST = "dimFieldList";

    public static String EXTEND_FIELD_LIST = "extendFieldList";

    public static String METRIC_LIST = "metricList";

    public static String EXEID = "exeId";

    public static String INSERTOLAP_COUNT = "InsertOlapCount";
    public static String OLAP_TIME = "OlapTime";

    public static String TAR_TABLE = "tarTable";
    public static String TAR_DBROUTE = "tarDBRoute";

    //合并相关字段
    public static String AGGR_FIELD_LIST = "aggrFieldList";

    public static String GROUP_FIELD_LIST = "groupFieldList";
}
