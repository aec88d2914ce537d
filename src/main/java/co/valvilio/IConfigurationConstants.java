/*
 * Supplies the server base URL and the relative paths appended to it.
 */
package co.valvilio;

/**
 * Where the SDK sends what it collects.
 */
interface IConfigurationConstants {
    String getBaseUrl();

    String getErrorReportPath();

    String getRemoteSettingsPath();
}
