/*
 * Callback that regeisterMiPush stores. After a register result, onRegeisterSuccess receives back
 * the caller's summary, value and new value. It also defines error type codes for
 * onRegeisterFailed.
 */
package com.velberia.lighting.mipush;

/**
 * Mipush注册接口
 */
public interface RegeisterMipushInterface {
    public static final int REGEISTER_ERROR_TYPE = 0x00;
    public static final int REGEISTER_ERROR_TYPE_NETWORK = 0x01;
    public static final int REGEISTER_ERROR_TYPE_SERVER = 0x02;
    public static final int REGEISTER_ERROR_TYPE_CLIENT = 0x03;
    public static final int REGEISTER_ERROR_TYPE_UNKOWN = 0x04;


    public void onRegeisterSuccess(String summary,String value,Object newValue);
    public void onRegeisterFailed(int type);
}
