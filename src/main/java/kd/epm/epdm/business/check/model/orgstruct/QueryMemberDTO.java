package kd.epm.epdm.business.check.model.orgstruct;

import java.io.Serializable;

/**
 * 架构成员查询参数
 */
public class QueryMemberDTO implements Serializable {
}
