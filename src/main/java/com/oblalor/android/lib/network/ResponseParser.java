/*
 * Reads a response on its own thread: a missing response gives code 1 and a non-200 one code 5 for
 * 304 or 2 otherwise, each sent to deliverError. A 200 body is un-gzipped if marked so, read fully
 * into memory, then copied into the tag's cache stream or kept as result before the listener is
 * called.
 */
package com.oblalor.android.lib.network;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.SocketTimeoutException;
import java.util.zip.GZIPInputStream;

import org.apache.http.Header;

import com.oblalor.android.data.CacheStreamProvider;
import com.oblalor.android.lib.util.LogUtil;
import com.oblalor.android.lib.util.StreamUtil;

final class ResponseParser extends Thread
{
  final ServiceRequest request;

  final RequestDispatcher dispatcher;

  ResponseParser(RequestDispatcher dispatcher, ServiceRequest request)
  {
    this.dispatcher = dispatcher;
    this.request = request;
  }

  public final void run()
  {
    if (this.request.response == null)
    {
      this.request.resultCode = 1;
      this.dispatcher.deliverError(this.request);
    }
    else if (this.request.response.getStatusLine().getStatusCode() != 200)
    {
    	if(this.request.response.getStatusLine().getStatusCode() == 304)
    		this.request.resultCode = 5;
    	else
    		this.request.resultCode = 2;
    	
      this.dispatcher.deliverError(this.request);
    }
    else
    {
      this.request.resultCode = 0;
      try
      {
        InputStream inputStream = this.request.response.getEntity().getContent();
        Header[] headers = this.request.response.getHeaders("Content-Encoding");
        // Only the first Content-Encoding header is checked, and only the exact value gzip turns
        // on decompression.
        if ((headers != null) && (headers.length > 0) && (this.request.response.getHeaders("Content-Encoding")[0].getValue().equals("gzip")) && (inputStream != null))
          inputStream = new GZIPInputStream(inputStream);
        // The body is fully buffered before the entity is consumed, so releasing the connection
        // loses no data.
        ByteArrayInputStream bufferedStream = StreamUtil.bufferStream(inputStream);
        try
        {
          if ((this.request != null) && (this.request.response != null))
            this.request.response.getEntity().consumeContent();
        }
        catch (IOException e)
        {
        }
        // With useCache, tag must be a CacheStreamProvider; a failed cast falls to the generic
        // catch as code 1. result stays unset in this branch.
        if (this.request.useCache)
          StreamUtil.copyStream(bufferedStream, ((CacheStreamProvider)this.request.tag).getCacheStream());
        else
          this.request.result = bufferedStream;
      }
      catch (SocketTimeoutException e)
      {
        LogUtil.info("ServiceClient", "Socket timeout");
        this.request.resultCode = 3;
        this.dispatcher.deliverError(this.request);

        return;
      }
      catch (IllegalStateException e)
      {
        this.request.resultCode = 1;
        this.dispatcher.deliverError(this.request);
        return;
      }
      catch (IOException e)
      {
        this.request.resultCode = 1;
        this.dispatcher.deliverError(this.request);
        return;
      }
      catch (Exception e)
      {
        this.request.resultCode = 1;
        this.dispatcher.deliverError(this.request);
        return;
      }
      // Reached only on success; every failure path returns after deliverError.
      if (this.request.listener != null)
        this.request.listener.onResult(this.request);
    }
  }
}
