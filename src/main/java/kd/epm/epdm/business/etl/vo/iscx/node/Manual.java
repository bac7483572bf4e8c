/*
 * Concrete EventModelNode that adds no fields; its node_type serializes as Manual.
 */
package kd.epm.epdm.business.etl.vo.iscx.node;

import kd.epm.epdm.business.etl.vo.iscx.flow.CatalogEnum;

/**
 * 手工启动节点
 */
public class Manual extends EventModelNode {

    public Manual(CatalogEnum catalogType) {
        super(catalogType);
    }
}
