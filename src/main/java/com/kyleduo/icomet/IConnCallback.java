package com.kyleduo.icomet;

/**
 * Connection events of ICometClient. They arrive on the client's worker threads.
 */
public interface IConnCallback {
    public void onFail(String msg);

    public void onSuccess();

    public void onDisconnect();

    public void onStop();

    /**
     * Called before each reconnect attempt; return true to intercept it (no reconnect).
     */
    public boolean onReconnect(int times);

    public void onReconnectSuccess(int times);
}
