package com.evbetix.app.paristransport;

public final class BuildConfig {
    public final static boolean DEBUG = true;
}
