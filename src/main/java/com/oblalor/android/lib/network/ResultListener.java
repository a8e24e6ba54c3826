package com.oblalor.android.lib.network;

public abstract interface ResultListener
{
  public abstract void onResult(ServiceRequest request);
}
