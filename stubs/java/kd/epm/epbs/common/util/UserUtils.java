// Stand-in for the base-services module's current-user helper.
package kd.epm.epbs.common.util;

import kd.bos.context.RequestContext;

public class UserUtils {

    public static long getUserId() {
        return RequestContext.get().getCurrUserId();
    }
}
