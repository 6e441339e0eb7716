package com.prironia.app;

public final class BuildConfig {
    public static final boolean DEBUG = false;
    public static final String APPLICATION_ID = "com.prironia.app";
    public static final String BUILD_TYPE = "release";
    public static final String PRIRONIA_BACKEND_BASE_URL = "https://backend.example";
    public static final String PRIRONIA_ASR_PROXY_URL = "https://backend.example/api/asr/recognize";
    public static final String PRIRONIA_ASR_REALTIME_SESSION_URL = "https://backend.example/api/asr/realtime/session";
    public static final String PRIRONIA_RELEASE_TIMESTAMP = "202607140040";
    public static final int VERSION_CODE = 242;
    public static final String VERSION_NAME = "2.1.18";
}
