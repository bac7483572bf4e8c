// Stand-in for the base-services module's upgrade job interface, run by the host's upgrade service.
package kd.epm.epbs.common;

import kd.epm.epbs.common.util.EpbsOperationResult;

public interface IUpgrade {
    EpbsOperationResult excute();
}
