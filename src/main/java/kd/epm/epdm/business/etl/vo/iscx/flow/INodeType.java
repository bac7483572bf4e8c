/*
 * Implemented by the node type enums so that callers can treat them alike.
 */
package kd.epm.epdm.business.etl.vo.iscx.flow;

/**
 * 数据流节点类型：名称即节点在数据流中的键
 */
public interface INodeType {

    String getName();

    int getStep();
}
