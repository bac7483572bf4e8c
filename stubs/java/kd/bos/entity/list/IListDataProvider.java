// Stand-in for the platform's data provider of a list.
package kd.bos.entity.list;

public interface IListDataProvider {
    QueryBuilder getQueryBuilder();
}
