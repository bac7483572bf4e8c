/*
 * Contract for field beans that fill themselves from one entry row and then return themselves.
 */
package kd.epm.epdm.business.etl.vo.iscx.field;

import kd.bos.dataentity.entity.DynamicObject;

/**
 * 由任务分录行初始化的字段定义
 */
public interface IField {

    IField init(DynamicObject obj);
}
