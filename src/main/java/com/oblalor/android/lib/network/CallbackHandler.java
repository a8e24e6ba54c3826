/*
 * Moves a result from the thread that finished a ServiceRequest onto this Handler's looper, where
 * deliver() runs with no access to the request.
 */
package com.oblalor.android.lib.network;

import android.os.Handler;
import android.os.Message;

public abstract class CallbackHandler extends Handler
  implements ResultListener
{
  public void onResult(ServiceRequest request)
  {
    sendMessage(obtainMessage(0, request));
  }

  public final void handleMessage(Message message)
  {
    switch (message.what)
    {
    case 0:
      deliver();
      break;
    }
  }

  public abstract void deliver();
}
