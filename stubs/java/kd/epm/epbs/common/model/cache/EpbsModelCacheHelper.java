// Stand-in for the base-services module's access to model caches (each call reads the store afresh).
package kd.epm.epbs.common.model.cache;

public class EpbsModelCacheHelper {

    public static EpbsModelCache get(Long modelId) {
        return new EpbsModelCache(modelId);
    }
}
