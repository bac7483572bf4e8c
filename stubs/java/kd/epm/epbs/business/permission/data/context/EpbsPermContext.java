// Stand-in for the base-services data-permission context of an application root (model, scene ...).
package kd.epm.epbs.business.permission.data.context;

import kd.bos.context.RequestContext;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.epm.epbs.business.permission.data.handler.BizDataPermHandler;
import kd.epm.epbs.common.cache.permset.AuthSetBeanCache;
import kd.epm.epbs.common.enums.DataPermTypeEnum;
import kd.epm.epbs.common.enums.ModelUserTypeEnum;

public class EpbsPermContext implements IPermContext {
    private final Long rootId;
    private final DataPermTypeEnum dataPermType;
    private String bizNum;
    private BizDataPermHandler handler = new BizDataPerm2CreatorHandler();
    private Object customParam;

    public EpbsPermContext(Long rootId, DataPermTypeEnum dataPermType) {
        this(rootId, null, dataPermType);
    }

    public EpbsPermContext(Long rootId, String bizNum, DataPermTypeEnum dataPermType) {
        this.rootId = rootId;
        this.bizNum = bizNum;
        this.dataPermType = dataPermType;
    }

    @Override
    public String getBizNum() {
        return bizNum;
    }

    public void setBizNum(String bizNum) {
        this.bizNum = bizNum;
    }

    @Override
    public DataPermTypeEnum getDataPermType() {
        return dataPermType;
    }

    /** The current user is an admin of the root (epbs_model_admin, as a user). */
    @Override
    public boolean isAdmin() {
        return QueryServiceHelper.exists("epbs_model_admin", new QFilter("model", "=", rootId)
                .and("user", "=", RequestContext.get().getCurrUserId()).and("usertype", "=", ModelUserTypeEnum.USER.getType()).toArray());
    }

    @Override
    public AuthSetBeanCache getAuthSetCache() {
        return new AuthSetBeanCache(rootId);
    }

    @Override
    public BizDataPermHandler getBizHandler() {
        return handler;
    }

    public void setHandler(BizDataPermHandler handler) {
        this.handler = handler;
    }

    public void setCustomParam(Object customParam) {
        this.customParam = customParam;
    }
}
