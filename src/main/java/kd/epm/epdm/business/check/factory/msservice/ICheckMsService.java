/*
 * Declares the member-query, adjust-entry, model-field and period-mapping calls a check feature
 * makes through a micro-service; each method takes the query DTO, model identifiers or plan it
 * works on. EmrCheckMsServiceImpl implements it and returns real data only from getPeriodMapping.
 */
package kd.epm.epdm.business.check.factory.msservice;

import java.util.Collection;
import java.util.List;
import java.util.Map;

import kd.bos.entity.operate.result.OperationResult;
import kd.epm.epbs.common.util.Pair;
import kd.epm.epdm.business.check.model.ddl.Field;
import kd.epm.epdm.business.check.model.orgstruct.MemberTreeNode;
import kd.epm.epdm.business.check.model.orgstruct.OrgStructPlan;
import kd.epm.epdm.business.check.model.orgstruct.QueryMemberDTO;
import kd.epm.epdm.business.di.membermap.model.MDModel;

public interface ICheckMsService {

    Map<Long, MemberTreeNode> invokeQueryEntityMember(QueryMemberDTO queryMemberDTO);

    List<String> invokeQueryProcssMember(QueryMemberDTO queryMemberDTO);

    /**
     * orgNumPair carries pairs of organisation numbers; EmrCheckMsServiceImpl ignores them and
     * returns an empty map.
     */
    Map<String, Map<String, MemberTreeNode>> invokeQueryMinCommonParentEntity(QueryMemberDTO queryMemberDTO,
                                                                              Collection<Pair<String, String>> orgNumPair);

    Map<String, Object> invokePushAdjustEntry(QueryMemberDTO queryMemberDTO, Map<String, Object> createParam);

    OperationResult invokeBackAdjustEntry(QueryMemberDTO queryMemberDTO, Map<String, Object> createParam);

    Map<String, Field> getEntryModelSyncFields(String modeltype, long modelid, String modelbasetype, MDModel epbsModel);

    /**
     * 获取和会计期间的映射
     * @param orgStructPlan 架构方案
     * @return 会计期间->{年，期间}
     */
    Map<String, Pair<String, String>> getPeriodMapping(OrgStructPlan orgStructPlan);
}
