/*
 * Receives a finished ServiceRequest, on whichever thread completed it.
 */
package com.oblalor.android.lib.network;

public interface ResultListener
{
  void onResult(ServiceRequest request);
}
