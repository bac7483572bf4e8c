// Stand-in for the base-services data-permission context: whose, on what, which kind, how decided.
package kd.epm.epbs.business.permission.data.context;

import kd.epm.epbs.business.permission.data.handler.BizDataPermHandler;
import kd.epm.epbs.common.cache.permset.AuthSetBeanCache;
import kd.epm.epbs.common.enums.DataPermTypeEnum;

public interface IPermContext {
    String getBizNum();

    DataPermTypeEnum getDataPermType();

    boolean isAdmin();

    AuthSetBeanCache getAuthSetCache();

    BizDataPermHandler getBizHandler();
}
