/*
 * Worker thread that takes requests from the dispatcher's shared queue, executes each on its own
 * lazily built HttpClient, and passes a 200 response to a new ResponseParser thread or a failure
 * to deliverError, with resultCode set. It loops until dispatcher.running is false, then shuts its
 * client down. When the queue is empty it waits up to two seconds, cut short when enqueue calls
 * wake().
 */
package com.oblalor.android.lib.network;

import java.io.IOException;
import java.net.SocketException;
import java.net.SocketTimeoutException;
import java.util.concurrent.TimeUnit;

import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.params.HttpClientParams;
import org.apache.http.conn.scheme.PlainSocketFactory;
import org.apache.http.conn.scheme.Scheme;
import org.apache.http.conn.scheme.SchemeRegistry;
import org.apache.http.conn.ssl.SSLSocketFactory;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.impl.conn.tsccm.ThreadSafeClientConnManager;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;

import com.oblalor.android.GJApplication;
import com.oblalor.android.lib.net.NetworkUtil;
import com.oblalor.android.lib.util.LogUtil;

final class RequestWorker extends Thread
{
  /**
   * Built on the first request, replaced after any 304, and owned by this worker alone.
   */
  private DefaultHttpClient httpClient;

  ThreadSafeClientConnManager connManager = null;

  final RequestDispatcher dispatcher;

  RequestWorker(RequestDispatcher dispatcher)
  {
    this.dispatcher = dispatcher;
  }

  /**
   * Takes this worker's monitor to notify it, ending the idle wait in run early; if the worker is
   * not waiting, the notify has no effect.
   */
  final void wake()
  {
    synchronized (this)
    {
      notify();
    }
  }

  /**
   * Connect timeout 15 s, read timeout 30 s, no redirects, so a 3xx comes back as a non-200
   * status; pooled connections are reused without a stale check.
   */
  private static DefaultHttpClient createHttpClient()
  {
    BasicHttpParams params = new BasicHttpParams();
    HttpConnectionParams.setStaleCheckingEnabled(params, false);
    HttpConnectionParams.setConnectionTimeout(params, 15000);
    HttpConnectionParams.setSoTimeout(params, 30000);
    HttpConnectionParams.setSocketBufferSize(params, 8192);
    HttpClientParams.setRedirecting(params, false);

    SchemeRegistry registry = new SchemeRegistry();
    registry.register(new Scheme("http", PlainSocketFactory.getSocketFactory(), 80));
    registry.register(new Scheme("https", SSLSocketFactory.getSocketFactory(), 443));

    ThreadSafeClientConnManager manager = new ThreadSafeClientConnManager(params, registry);
    DefaultHttpClient client = new DefaultHttpClient(manager, params);
    NetworkUtil.configureHttpClient(GJApplication.getAppContext(), client);
    return client;
  }

  public final void run()
  {
    while (this.dispatcher.running)
    {
      ServiceRequest serviceRequest;
      try
      {
        // Polling for only 100 ms keeps the running flag checked often; an interrupt ends the
        // thread at once.
        serviceRequest = this.dispatcher.queue.poll(100L, TimeUnit.MILLISECONDS);
      }
      catch (InterruptedException e)
      {
        return;
      }
      if (serviceRequest == null)
      {
        synchronized (this)
        {
          try
          {
            // An interrupt during this wait is only printed and the loop continues.
            wait(2000L);
          }
          catch (InterruptedException e)
          {
            e.printStackTrace();
          }
        }
        continue;
      }
      if (this.httpClient == null)
        this.httpClient = createHttpClient();
      // Only null pointer and socket errors set retry. The first such failure, with attempts 0,
      // loops again; the second finds attempts 1 and delivers the error, so a request is sent at
      // most twice.
      boolean retry = true;
      int attempts = 0;
      while (retry)
      {
        boolean success;
        try
        {
          serviceRequest.response = this.httpClient.execute(serviceRequest.request);
          LogUtil.info("ServiceClient", "start!");
          if (serviceRequest.response.getStatusLine().getStatusCode() != 200)
          {
            LogUtil.info("ServiceClient", "response status code: " + serviceRequest.response.getStatusLine().getStatusCode());

            // A 304 gives code 5 and replaces the client, shutting down the old pool; any other
            // non-200 gives code 2. Neither is retried, and both go to deliverError.
            if (serviceRequest.response.getStatusLine().getStatusCode() == 304)
            {
              serviceRequest.resultCode = 5;
              // Swap in a fresh client and shut down the old one.
              if (this.httpClient != null)
              {
                DefaultHttpClient oldClient = this.httpClient;
                this.httpClient = createHttpClient();
                oldClient.getConnectionManager().shutdown();
              }
            }
            else
            	serviceRequest.resultCode = 2;
            
            success = false;
            retry = false;
            if (serviceRequest.retryCount == 1)
            	retry = false;
          }
          else
          {
            success = true;
            retry = false;
          }
        }
        catch (NullPointerException e)
        {
          serviceRequest.resultCode = 1;
          LogUtil.error("ServiceClient", e.getMessage(), e);
          success = false;
          retry = true;
        }
        catch (SocketException e)
        {
          serviceRequest.resultCode = 1;
          LogUtil.error("ServiceClient", e.getMessage(), e);
          success = false;
          retry = true;
        }
        catch (SocketTimeoutException e)
        {
          // Timeouts give code 3; protocol, I/O and other errors give code 1, none retried. The
          // subclass clauses must precede IOException or Java rejects them as unreachable.
          serviceRequest.resultCode = 3;
          LogUtil.error("ServiceClient", e.getMessage(), e);
          success = false;
          retry = false;
        }
        catch (ClientProtocolException e)
        {
          serviceRequest.resultCode = 1;
          LogUtil.error("ServiceClient", e.getMessage(), e);
          success = false;
          retry = false;
        }
        catch (IOException e)
        {
          serviceRequest.resultCode = 1;
          LogUtil.error("ServiceClient", e.getMessage(), e);
          success = false;
          retry = false;
        }
        catch (Exception e)
        {
          serviceRequest.resultCode = 1;
          LogUtil.error("ServiceClient", e.getMessage(), e);
          success = false;
          retry = false;
        }
        LogUtil.info("ServiceClient", "end!");
        if (!success)
        {
          if (retry)
          {
            // Connection failures are retried once before the error is delivered.
            if (attempts > 0)
            {
              this.dispatcher.deliverError(serviceRequest);
              retry = false;
            }
            attempts++;
          }
          else
          {
            this.dispatcher.deliverError(serviceRequest);
          }
        }
        else {
	         // Parsing runs on its own thread, so this worker returns to the queue without reading
	         // the body.
	         ResponseParser parser = new ResponseParser(this.dispatcher, serviceRequest);
	         parser.start();
        }
      }
    }

    // Reached once running is false; closes every connection this worker's client pooled.
    if (this.httpClient != null)
    {
      this.httpClient.getConnectionManager().shutdown();
      this.httpClient = null;
    }
  }
}
