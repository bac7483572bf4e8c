// Stand-in for the base-services module's global id generator (the platform's ids).
package kd.epm.epbs.common.util;

import kd.bos.id.ID;

public class GlobalIdUtil {

    public static long genGlobalLongId() {
        return ID.genLongId();
    }

    public static String genStringId() {
        return ID.genStringId();
    }
}
