/*
 * Declares how an integration step's data is read: a request is built for the step's table and
 * chosen fields, then queryData runs it to give a DataSet.
 */
package kd.epm.epdm.business.di.service;

import java.util.List;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.db.DBRoute;
import kd.epm.epbs.business.mservice.BizTableRequest;

/**
 * 集成各步骤数据的查询：step1 导入表，step2 转换表
 */
public interface IDIDataQueryService {

    List<String> getColumnNames(DBRoute route, String step, Long executeId, String compTable, Object param);

    BizTableRequest buildDataSql(DBRoute route, String step, String extendsTable, String compTable, Long executeId,
                                 Set<String> fields, Object param);

    DataSet queryData(BizTableRequest request);
}
