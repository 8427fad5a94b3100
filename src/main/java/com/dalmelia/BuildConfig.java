package com.dalmelia;

public final class BuildConfig {
    public final static boolean DEBUG = false;
}
