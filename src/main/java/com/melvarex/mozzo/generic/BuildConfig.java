package com.melvarex.mozzo.generic;

public final class BuildConfig {
  public final static boolean DEBUG = true;
}
