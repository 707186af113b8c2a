package net.bravovio.beanscatcher;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "net.bravovio.beanscatcher";
  public static final String BUILD_TYPE = "release";
  public static final String FLAVOR = "beanscatcher";
  public static final int VERSION_CODE = 26;
  public static final String VERSION_NAME = "0.6.5";
}
