/*
 * Holds one selectable server entry: an id, display name, the ServerItem it points at, a measured
 * latency and an offline-config flag. Latency starts at -1 for not measured; UserServerTest
 * overwrites it with milliseconds or -2 on failure.
 */
package testinternet.speedtest.internetspeed;

public class UserServerItem {
    private int serverId;
    private String serverName;
    private ServerItem server;
    private long latency;
    private boolean offlineConfig;

    //constructor
    public UserServerItem(int id, String name, ServerItem serverItem, boolean offlineConfigValue) {
        serverId = id;
        serverName = name;
        server = serverItem;
        latency = -1;

        offlineConfig = offlineConfigValue;
    }

    //EMPTY constructor
    public UserServerItem() {
        // The default entry uses id -1, an empty name and a fresh ServerItem, so toString has a
        // server to print.
        serverId = -1;
        serverName = "";
        server = new ServerItem();
        latency = -1;

        offlineConfig = false;
    }

    //ID Property
    public int getID() {
        return serverId;
    }

    public void setID(int val) {
        serverId = val;
    }

    //Name Property
    public String getName() {
        return serverName;
    }

    public void setName(String val) {
        serverName = val;
    }

    //Server Property
    public ServerItem getServer() {
        return server;
    }

    public void setServer(ServerItem val) {
        server = val;
    }

    //Latency Property
    public long getLatency() {
        return latency;
    }

    public void setLatency(long val) {
        latency = val;
    }

    public void addToLatency(long val) {
        // Only -1 is treated as unmeasured and restarted from 0; any other value, including -2, is
        // added to as it stands.
        if (latency == -1)
            latency = 0;

        latency = latency + val;
    }

    //offline config Property
    public boolean getOfflineConfig() {
        return offlineConfig;
    }

    public void setOfflineConfig(boolean val) {
        offlineConfig = val;
    }

    @Override
    public String toString(){
        // Delegates to the server, so the display text leaves out name and latency.
        return server.toString();
    }
}
