package kd.epm.epdm.business.di.ctx;

/**
 * 源数据集标记接口，R 为行类型
 */
public interface IDataSet<R> {
}
