// Stand-in for the base-services module's caches of the data platform (root of its permission tree, permission sets).
package kd.epm.epbs.common.cache.model.epdm;

import kd.epm.epbs.common.cache.permset.AuthSetBeanCache;

public class EpdmDataModelCacheHelper {
    /** Root id of the data platform's permissions. */
    public static final Long EPM_ROOT_ID = 7686577343970153149L;
    private static final EpdmDataModelCacheHelper INSTANCE = new EpdmDataModelCacheHelper();

    public static EpdmDataModelCacheHelper get() {
        return INSTANCE;
    }

    public AuthSetBeanCache getAuthSet() {
        return new AuthSetBeanCache(EPM_ROOT_ID);
    }
}
