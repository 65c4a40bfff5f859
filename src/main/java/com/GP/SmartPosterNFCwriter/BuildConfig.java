package com.GP.SmartPosterNFCwriter;

public final class BuildConfig {
    public final static boolean DEBUG = true;
}
