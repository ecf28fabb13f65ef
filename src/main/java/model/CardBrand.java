/*
 * Enumerates card brand values, with UNKNOW as one of them.
 */
package model;

/**
 * 卡品牌
 */
public enum CardBrand {
    UNKNOW,
    VISA,
    MASTER,
    CUP,
    JCB,
    AMEX,
    DISCOVERY,
    Maestro;
}
