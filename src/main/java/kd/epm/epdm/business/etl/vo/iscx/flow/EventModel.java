/*
 * Start node types for manual and timer starts. Both sit at step 0, so they sort ahead of every
 * processing step, and getName gives the key used.
 */
package kd.epm.epdm.business.etl.vo.iscx.flow;

/**
 * 启动节点：手工或定时，名称同时作为iscx的事件类型
 */
public enum EventModel implements INodeType {

    EventModelManual("EventModel.Manual", 0),
    EventModelTimer("EventModel.Timer", 0);

    private final String name;
    private final int step;

    EventModel(String name, int step) {
        this.name = name;
        this.step = step;
    }

    @Override
    public String getName() {
        return name;
    }

    @Override
    public int getStep() {
        return step;
    }
}
