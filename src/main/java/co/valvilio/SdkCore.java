/*
 * Holds the SDK's fixed version numbers and server endpoints in one eagerly created instance.
 */
package co.valvilio;

/**
 * The SDK's versions and its configuration.
 */
final class SdkCore implements IConfigurationConstants {
    /**
     * Created when the class loads, so getInstance needs no locking.
     */
    private static final SdkCore instance = new SdkCore();

    private SdkCore() {}

    static SdkCore getInstance() {
        return instance;
    }

    String getSdkVersion() {
        return "1.0.0";
    }

    int getProtocolVersion() {
        return 1;
    }

    @Override
    public String getBaseUrl() {
        // Ends in a slash while the paths start without one, so base plus path joins with exactly
        // one separator.
        return "http://sdk.valvilio.co/";
    }

    @Override
    public String getErrorReportPath() {
        return "v1/reports";
    }

    @Override
    public String getRemoteSettingsPath() {
        return "v1/settings";
    }
}
