/*
 * Abstract layer between Base and the flow node classes, adding no fields or behavior.
 */
package kd.epm.epdm.business.etl.vo.iscx.node;

import kd.epm.epdm.business.etl.vo.iscx.Base;
import kd.epm.epdm.business.etl.vo.iscx.flow.CatalogEnum;

/**
 * 数据流节点
 */
public abstract class Node extends Base {

    protected Node(CatalogEnum catalogType) {
        super(catalogType);
    }
}
