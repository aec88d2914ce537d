/*
 * Holds one name and value pair of text for a system information list, and both fields can be
 * replaced after construction.
 */
package testinternet.speedtest.internetspeed;

public class SystemInfoListItem {
    private String name;
    private String value;

    public SystemInfoListItem(String name, String value) {
        this.name = name;
        this.value = value;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getValue() {
        return value;
    }

    public void setValue(String value) {
        this.value = value;
    }
}
