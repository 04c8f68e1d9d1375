package com.peltaren.android.hs3;

public final class BuildConfig {
    public final static boolean DEBUG = false;
}
