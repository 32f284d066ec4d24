/*
 * Receiver interface for incoming messages, raw data payloads, error messages and format failures.
 */
package com.kyleduo.icomet;

import com.kyleduo.icomet.message.Message;

public interface ICometCallback {
    public void onMsgArrived(Message msg);

    public void onMsgFormatError();

    public void onDataMsgArrived(String data);

    public void onErrorMsgArrived(Message errorMessage);
}
