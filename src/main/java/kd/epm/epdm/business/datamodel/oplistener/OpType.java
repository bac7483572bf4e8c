package kd.epm.epdm.business.datamodel.oplistener;

/** 上下文的业务类型 */
public enum OpType { CLICK, EVENT, CALLBACK,CONFIRM }
