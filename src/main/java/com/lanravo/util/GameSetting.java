package com.lanravo.util;

/**
 * Server settings (see {@link LanravoPreferences#getSetting(GameSetting)}), each with the name the
 * server gives it in the settings list.
 */
public enum GameSetting {
    /** "OFF", "CASH" (cash tournaments only) or anything else for on. */
    HEARTBEAT_STATUS("heartbeat.status"),
    /** Seconds between two live score heartbeats. */
    HEARTBEAT_SECONDS("heartbeat.seconds"),
    /** Base URL of the over-the-air package with the home screen's assets. */
    OTA_BASE_PACKAGE_URL("ota.basePackageUrl"),
    /** Base URL of a custom theme, used instead of the OTA package when set. */
    CUSTOM_THEME_URL("theme.customUrl"),
    /** Region of the Cognito identity pool, e.g. "us-east-1". */
    COGNITO_REGION("cognito.region"),
    /** Id of the Cognito identity pool. */
    COGNITO_POOL_ID("cognito.poolId"),
    /** "true" when the game offers only virtual currency (no cash play). */
    VIRTUAL_CURRENCY_ONLY("virtualCurrency.only"),
    /** "true" when the support form offers the GDPR request subjects. */
    GDPR_ENABLED("gdpr.enabled");

    private final String mName;

    GameSetting(String name) {
        mName = name;
    }

    /**
     * The setting's name in the server's settings list.
     */
    public String getName() {
        return mName;
    }
}
