/*
 * Returns a new data-handling service for a source product number by comparing it with several
 * IntegrateProductEnum numbers. Each call builds a fresh instance, and a number that matches none
 * of them gives null.
 */
package kd.epm.epdm.business.di.service;

import kd.epm.epdm.business.di.enums.IntegrateProductEnum;

/**
 * Description 数据处理工厂
 */
public class DIDataHandleFactory {
    
    private DIDataHandleFactory(){}

    public static IDIDataHandleService getDataHandleService(String src) {
        if(IntegrateProductEnum.DIMIDProduct.getNumber().equals(src)) {
            return new DIMidDataHandleService();
        }
        // Two product numbers, the plain EX one and the BCM EX one, share the same service.
        if(IntegrateProductEnum.DIMIDEXProduct.getNumber().equals(src) || IntegrateProductEnum.DIMIDEXBcmProduct.getNumber().equals(src)) {
            return new DIMidExDataHandleService();
        }
        if (IntegrateProductEnum.DIMIDEntriesProduct.getNumber().equals(src)) {
            return new DIMidEntriesDataHandleService();
        }
        if (IntegrateProductEnum.DITableProduct.getNumber().equals(src)) {
            return new DIMidTableDataHandleService();
        }
        // A src that is unknown or null ends here, so callers must check for null.
        return null;
    }
}
