/*
 * Fixed server addresses and a default app name; VersionChecker reads the plug-in version address
 * from here.
 */
package com.mitanor.archiver.ui.net;

public final class ApiConfig {
    public static final String DEFAULT_PRIVACY_URL = "https://app2.appstore.example/privacy.html";
    public static final String DEFAULT_APP_NAME = "Mitanor";
    /** Answers the latest plug-in version record. */
    public static final String PLUGIN_VERSION_URL = "https://app2.appstore.example/plugin_version";

    private ApiConfig() {
    }
}
