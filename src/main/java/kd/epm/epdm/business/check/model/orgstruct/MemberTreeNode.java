package kd.epm.epdm.business.check.model.orgstruct;

import java.io.Serializable;

/**
 * 架构成员树节点
 */
public class MemberTreeNode implements Serializable {
}
