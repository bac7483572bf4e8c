/*
 * Supplies the source rows for one integration run as an algo DataSet.
 */
package kd.epm.epdm.business.di.provider;

import kd.bos.algo.DataSet;

/**
 * 集成的源数据提供者
 */
public interface IDIDataProvider<T> {
    DataSet loadDataSet();
}
