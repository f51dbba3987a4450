package com.caldavel.gmsupersdk.constant;

/**
 * GM 商城的页面类型
 */
public enum FunctionType {
    /** GM 商城 */
    GMStore,
    /** 资源商城 */
    ResourcesStore,
    /** 超值折扣 */
    SuperDiscount
}
