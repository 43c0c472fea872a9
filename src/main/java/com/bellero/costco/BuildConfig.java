package com.bellero.costco;

public final class BuildConfig {
    public final static boolean DEBUG = Boolean.parseBoolean("true");
}
