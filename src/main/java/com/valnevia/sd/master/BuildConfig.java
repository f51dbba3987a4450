package com.valnevia.sd.master;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "com.qpsftx3.android";
  public static final String BUILD_TYPE = "release";
  public static final String FLAVOR = "qipa3";
  public static final int VERSION_CODE = 1;
  public static final String VERSION_NAME = "1.0.0";
}
