// Stand-in for the base-services data set returned by a business-data query.
package kd.epm.epbs.business.mservice;

import java.util.List;

import kd.bos.algo.DataSet;
import kd.bos.algo.RowMeta;

public class BizResultDataSet extends DataSet {

    public BizResultDataSet(RowMeta meta, List<Object[]> rows) {
        super(meta, rows);
    }
}
