package com.zalnobex.ibeacon;

public final class BuildConfig {
    public static final boolean DEBUG = true;
}
