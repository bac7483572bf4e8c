// Stand-in for the base-services module's kinds of node in an integrated (data-combination) model's flow.
package kd.epm.epbs.common.integratedmode;

public enum FlowNodeTypeEnum {
    Table
}
