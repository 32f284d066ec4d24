/* Stand-in for the Weibo SDK (not the real library): a failed sign-in. */
package com.sina.weibo.sdk.exception;

public class WeiboException extends RuntimeException {
    public WeiboException(String message) {
        super(message);
    }
}
