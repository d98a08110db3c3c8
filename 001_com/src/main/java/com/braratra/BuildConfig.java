package com.braratra;

public final class BuildConfig {
  public final static boolean DEBUG = true;
}
