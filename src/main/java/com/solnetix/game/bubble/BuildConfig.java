package com.solnetix.game.bubble;

public final class BuildConfig {
    public final static boolean DEBUG = true;
}
