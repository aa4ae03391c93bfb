package com.vellevo.jak1;

/** Build-time constants. */
public final class BuildConfig {
    public static final String APPLICATION_ID = "io.github.examplemaker.precursor";
    public static final String VERSION_NAME = "0.2.1-beta";
    public static final int VERSION_CODE = 20140;
    public static final String BUILD_TYPE = "release";
    public static final boolean DEBUG = false;
    public static final String GIT_COMMIT = "8c6f2c6eda06";
    public static final String BUILD_TIME = "2026-10-25 02:05 UTC";
    public static final String OPENGOAL_GAME = "launcher";
    public static final boolean OPENGOAL_LAUNCHER = true;
    // Owner/repo used for update checks.
    public static final String UPDATE_REPO = "examplemaker/Precursor";
    public static final int GAME_DATA_VERSION = 1;
}
