/*
 * Contract for steps that each turn a collection task into one data flow node.
 */
package kd.epm.epdm.business.etl.step;

import kd.bos.dataentity.entity.DynamicObject;
import kd.epm.epdm.business.etl.vo.iscx.node.Node;

/**
 * 由采集任务生成数据流中的一个节点
 */
public interface FlowStepInterface {

    Node genStepNode(DynamicObject etlTaskInfo);
}
