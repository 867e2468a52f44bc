/*
 * Relays each received broadcast to observers of one shared ConnectionObservable. The observable
 * is static and created only by getConnectionObservable, so observers must be added through it
 * first; broadcasts arriving before then notify no one.
 */
package com.alnoro.jallator.tools;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import java.util.Observable;

/**
 * <Pre>
 * 接收网络发生变化的通知
 * </Pre> */
public class NetConnectionChangedReceiver extends BroadcastReceiver {

  private static ConnectionObservable connectionObservable = null;

  public class ConnectionObservable extends Observable {
    public void notifyConnectionChanged() {
      try {
        // notifyObservers does nothing unless setChanged is called first.
        setChanged();
        notifyObservers();
      } catch (Exception ex) {
        AppLogger.error(ex.toString());
      }
    }
  }

  public ConnectionObservable getConnectionObservable() {
    if (connectionObservable == null) {
      connectionObservable = new ConnectionObservable();
    }
    return connectionObservable;
  }

  @Override
  public void onReceive(Context arg0, Intent arg1) {
    try {
      if (this.connectionObservable != null) {
        this.connectionObservable.notifyConnectionChanged();
      }
    } catch (Exception ex) {
      AppLogger.error(ex.toString());
    }
  }
}
