/* Stand-in for the Weibo SDK (not the real library): the result of a share (codes in WBConstants.ErrorCode). */
package com.sina.weibo.sdk.api.share;

public class BaseResponse {
    public int errCode;
    public String errMsg;
    public String transaction;
}
