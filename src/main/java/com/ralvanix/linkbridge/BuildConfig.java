package com.ralvanix.linkbridge;

public final class BuildConfig {
    public static final boolean DEBUG = true;
}
