/*
 * Finishes a failed ServiceRequest on its own thread: sets errorMessage from resultCode, releases
 * any response body, then calls the listener.
 */
package com.oblalor.android.lib.network;

import java.io.IOException;

final class ErrorDeliveryThread extends Thread
{
  final ServiceRequest request;

  final RequestDispatcher dispatcher;

  ErrorDeliveryThread(RequestDispatcher dispatcher, ServiceRequest request)
  {
    this.dispatcher = dispatcher;
    this.request = request;
  }

  public final void run()
  {
    // Codes 2 and 3 share one message; any other code keeps the existing errorMessage.
    if (this.request.resultCode == 1)
      this.request.errorMessage = "网络连接失败，请稍后重试";
    else if (this.request.resultCode == 2)
      this.request.errorMessage = "服务器暂时不可用，请稍后重试";
    else if (this.request.resultCode == 3)
      this.request.errorMessage = "服务器暂时不可用，请稍后重试";
    else if(this.request.resultCode == 5)
    	this.request.errorMessage = "没有新数据";
    // Releasing the entity frees its connection; an IOException is ignored so the listener still
    // runs.
    try
    {
      if ((this.request != null) && (this.request.response != null) && (this.request.response.getEntity() != null))
        this.request.response.getEntity().consumeContent();
    }
    catch (IOException e)
    {
    }
    if (this.request.listener != null)
      this.request.listener.onResult(this.request);
  }
}
