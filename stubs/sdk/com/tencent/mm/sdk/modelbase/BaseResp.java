/* Stand-in for the WeChat SDK (not the real library): WeChat's answer to a request, handed to IWXAPIEventHandler.onResp. */
package com.tencent.mm.sdk.modelbase;

public abstract class BaseResp {
    public interface ErrCode {
        int ERR_OK = 0;
        int ERR_USER_CANCEL = -2;
    }

    public int errCode;
    public String errStr;
    public String transaction;
}
