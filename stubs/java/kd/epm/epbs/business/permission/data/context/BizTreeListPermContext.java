// Stand-in for the base-services data-permission context of a tree list (records grouped by catalog).
package kd.epm.epbs.business.permission.data.context;

import kd.epm.epbs.common.enums.DataPermTypeEnum;

public class BizTreeListPermContext extends EpbsPermContext {

    public BizTreeListPermContext(Long rootId, String bizNum, DataPermTypeEnum dataPermType) {
        super(rootId, bizNum, dataPermType);
    }
}
