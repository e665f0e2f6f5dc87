package com.zenvitro;

public final class BuildConfig {
    public final static boolean DEBUG = true;
}
