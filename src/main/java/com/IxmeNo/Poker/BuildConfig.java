package com.IxmeNo.Poker;

public final class BuildConfig {
    public final static boolean DEBUG = true;
}
