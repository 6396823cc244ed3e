package com.torlatra.atorrent.utils;

public abstract interface StartStopListener
{
  public abstract void onStart();

  public abstract void onFinish();
}
