// Stand-in for the base-services module's real-time job builder: carries a job's context in its parameter map.
package kd.epm.epbs.common.util.job;

import java.util.Map;

import kd.epm.epbs.common.util.ObjectSerialUtil;

public class RealTimeJobBuilder {
    /** Parameter key of the context. */
    public static final String CONTEXT = "realtimejob_context";

    /** Puts the context into the job's parameters, serialised so that it survives the job queue. */
    public static void putContext(Map<String, Object> params, Object context) {
        params.put(CONTEXT, ObjectSerialUtil.toByteSerialized(context));
    }

    public static Object getContext(Map<String, Object> params) {
        Object c = params.get(CONTEXT);
        return c instanceof String ? ObjectSerialUtil.deSerializedBytes((String) c) : c;
    }
}
