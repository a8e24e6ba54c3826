/*
 * Holds the priority queue that eight RequestWorker threads poll; enqueue adds a request and wakes
 * every worker, and deliverError hands a failure to a new ErrorDeliveryThread. getInstance shares
 * one dispatcher, replacing it once running is false.
 */
package com.oblalor.android.lib.network;

import java.util.concurrent.PriorityBlockingQueue;

public final class RequestDispatcher
{
  private static RequestDispatcher mInstance = null;

  boolean running = true;

  PriorityBlockingQueue<ServiceRequest> queue = null;

  int status = 0;

  private RequestWorker[] workers = new RequestWorker[8];

  public RequestDispatcher()
  {
    // The blank ServiceRequest serves only as the comparator, so lower priority values leave the
    // queue first; 20 is just the starting capacity.
    this.queue = new PriorityBlockingQueue<ServiceRequest>(20, new ServiceRequest(0, null));
    this.status = 1;
    for (int i = 0; i < this.workers.length; i++)
    {
      this.workers[i] = new RequestWorker(this);
      this.workers[i].start();
    }
  }

  public static synchronized RequestDispatcher getInstance()
  {
    if ((mInstance == null) || (!mInstance.isRunning()))
      mInstance = new RequestDispatcher();


    return mInstance;
  }

  private synchronized boolean isRunning()
  {
    return this.running;
  }

  public final void enqueue(ServiceRequest request)
  {
    synchronized (this)
    {
      this.queue.offer(request);
      for (int i = 0; i < this.workers.length; i++)
        synchronized (this)
        {
          this.workers[i].wake();
        }
    }
  }

  public final void deliverError(ServiceRequest request)
  {
    ErrorDeliveryThread errorThread = new ErrorDeliveryThread(this, request);
    errorThread.start();
  }
}
