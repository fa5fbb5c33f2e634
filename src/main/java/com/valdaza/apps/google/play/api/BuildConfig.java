package com.valdaza.apps.google.play.api;

public final class BuildConfig {
    public final static boolean DEBUG = false;
}
