/*
 * Holds one entry of the hardcoded offline server table: its URL, port, ISO country code, one flag
 * per test mode, and the rf flag that lets it stand in for other countries. OfflineServerHelper
 * reads these through the short-named getters getLt, getDl, getUl and getRf.
 */
package testinternet.speedtest.internetspeed;

public class OfflineServerItem
{
    private String url;
    private int port;
    private String country;

    private boolean latencyTest;
    private boolean downloadTest;
    private boolean uploadTest;
    /**
     * Exposed as getRf/setRf; when false the entry is used only for requests from its own country.
     */
    private boolean fallback;

    /**
     * Arguments follow the order url, port, country, lt, dl, ul, rf, which the helper's table
     * relies on.
     */
    public OfflineServerItem(String url, int port, String country, boolean lt, boolean dl, boolean ul, boolean rf)
    {
        this.url = url;
        this.port = port;
        this.country = country;
        this.latencyTest = lt;
        this.downloadTest = dl;
        this.uploadTest = ul;
        this.fallback = rf;
    }

    /**
     * An entry built this way supports no mode and is never a fallback, so supportsMode rejects it
     * for every mode.
     */
    public OfflineServerItem()
    {
        this.url = "";
        this.port = 8080;
        this.country = "";
        this.latencyTest = false;
        this.downloadTest = false;
        this.uploadTest = false;
        this.fallback = false;
    }

    public String getUrl() { return this.url; }
    public void setUrl(String value) { this.url = value; }

    public int getPort() { return this.port; }
    public void setPort(int value) { this.port = value; }

    public String getCountry() { return this.country; }
    public void setCountry(String value) { this.country = value; }

    public boolean getLt() { return this.latencyTest; }
    public void setLt(boolean value) { this.latencyTest = value; }

    public boolean getDl() { return this.downloadTest; }
    public void setDl(boolean value) { this.downloadTest = value; }

    public boolean getUl() { return this.uploadTest; }
    public void setUl(boolean value) { this.uploadTest = value; }

    public boolean getRf() { return this.fallback; }
    public void setRf(boolean value) { this.fallback = value; }
}
