// Stand-in for the platform's store of form metadata.
package kd.bos.metadata.dao;

import kd.bos.entity.EntityMetadataCache;
import kd.bos.exception.KDBizException;

public class MetadataDao {
    /** Whether metadata with this number exists. */
    public static boolean checkNumber(String number) {
        try {
            EntityMetadataCache.getDataEntityType(number);
            return true;
        } catch (KDBizException e) {
            return false;
        }
    }
}
