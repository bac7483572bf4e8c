// Stand-in for the integration server's metadata copy service (isc/iscb/ISCDataCopyService): records the syncs asked.
package kd.isc.server;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import kd.bos.exception.KDBizException;

public class ISCDataCopyService {
    /** Syncs asked: "<package>/<type>/<number>". */
    static final List<String> SYNCED = new CopyOnWriteArrayList<>();

    /** The syncs asked so far, for the host to read. */
    public static List<String> synced() {
        return SYNCED;
    }

    public void syncMetaData(String pkg, String type, String number) {
        if (number == null || number.isEmpty()) {
            throw new KDBizException("Nothing to sync.");
        }
        SYNCED.add(pkg + "/" + type + "/" + number);
    }
}
