/*
 * Describes one candidate test server together with the outcome of probing it. Each constructor
 * stores the host and derives hostToTest from it; ServerTest parses hostToTest as a URL to connect
 * to. ServerTest then writes back the latency and the socket or HTTP availability. A latency of -1
 * marks an untested server and -2 a failed probe, and type holds one of the SERVER_ITEM constants.
 */
package testinternet.speedtest.internetspeed;

public class ServerItemWithStatus
{ 
	/**
	 * Values for type; the constructors without a type argument use SERVER_ITEM_UNKNOWN.
	 */
	public static int SERVER_ITEM_UNKNOWN = 0;
	public static int SERVER_ITEM_LATENCY = 1;
	public static int SERVER_ITEM_DOWNLOAD = 2;
	public static int SERVER_ITEM_UPLOAD = 3;
	
	private String host;
	/**
	 * The host with a known resource name swapped, set once at construction; setHost does not
	 * update it.
	 */
	private String hostToTest;
    private int port;
   
    private int type;
   
    private boolean socketAvailable;
    private boolean httpAvailable;
   
    /**
     * Probe round trip: -1 means untested and -2 means failed, as set by ServerTest.
     */
    private long latency;
   
    private boolean duplicated;
    
    public ServerItemWithStatus(String host, int port, int type, boolean socketAvailable, boolean httpAvailable, long latency, boolean duplicated)
    {
    	this.host = host;
    	
    	// "simple.download.test" is checked first, then "random4000x4000.jpg"; only the first
    	// match is used, and String.replace swaps every occurrence of it. A host ending in
    	// "simple.download.test" is tested at the same path ending in "speedtest.php". host must
    	// not be null, since contains is called on it.
    	if(host.contains("simple.download.test"))
    	{
    		this.hostToTest = host.replace("simple.download.test", "speedtest.php");
    	}
    	else if(host.contains("random4000x4000.jpg"))
    	{
    		this.hostToTest = host.replace("random4000x4000.jpg", "upload.php");
    	}
    	else
    	{
    		this.hostToTest = host;
    	}
    	
    	this.port = port;
    	this.type = type;
    	this.socketAvailable = socketAvailable;
    	this.httpAvailable = httpAvailable;
    	this.latency = latency;
    	this.duplicated = duplicated;
    }
   
    /**
     * Copies host and port from item, applies the same hostToTest derivation, and starts both
     * availability flags as false.
     */
    public ServerItemWithStatus(ServerItem item, int type, boolean duplicated)
    {
    	this.host = item.getHost();
    	
    	if(item.getHost().contains("simple.download.test"))
    	{
    		this.hostToTest = item.getHost().replace("simple.download.test", "speedtest.php");
    	}
    	else if(item.getHost().contains("random4000x4000.jpg"))
    	{
    		this.hostToTest = item.getHost().replace("random4000x4000.jpg", "upload.php");
    	}
    	else
    	{
    		this.hostToTest = item.getHost();
    	}
    	
    	this.port = item.getPort();
    	this.type = type;
    	this.socketAvailable = false;
    	this.httpAvailable = false;
    	this.latency = -1; // never tested
    	this.duplicated = duplicated;
    }
    
    public ServerItemWithStatus(String host, int port, int type)
    {
    	this.host = host;
    	
    	if(host.contains("simple.download.test"))
    	{
    		this.hostToTest = host.replace("simple.download.test", "speedtest.php");
    	}
    	else if(host.contains("random4000x4000.jpg"))
    	{
    		this.hostToTest = host.replace("random4000x4000.jpg", "upload.php");
    	}
    	else
    	{
    		this.hostToTest = host;
    	}
    	
    	this.port = port;
    	this.type = type;
    	this.socketAvailable = false;
    	this.httpAvailable = false;
    	this.latency = -1; // never tested
    	this.duplicated = false;
    }
    
    /**
     * Same derivation as above, with type left as SERVER_ITEM_UNKNOWN.
     */
    public ServerItemWithStatus(String host, int port, boolean duplicated)
    {
    	this.host = host;
    	
    	if(host.contains("simple.download.test"))
    	{
    		this.hostToTest = host.replace("simple.download.test", "speedtest.php");
    	}
    	else if(host.contains("random4000x4000.jpg"))
    	{
    		this.hostToTest = host.replace("random4000x4000.jpg", "upload.php");
    	}
    	else
    	{
    		this.hostToTest = host;
    	}
    	
    	this.port = port;
    	this.type = SERVER_ITEM_UNKNOWN;
    	this.socketAvailable = false;
    	this.httpAvailable = false;
    	this.latency = -1; // never tested
    	this.duplicated = duplicated;
    }
   
    public ServerItemWithStatus()
    {
    	// hostToTest is set directly here, so it stays "" until setHostToTest is called.
    	this.host = "";
    	this.hostToTest = "";
    	this.port = 8080;
    	
    	this.type = SERVER_ITEM_UNKNOWN;
    	this.socketAvailable = false;
    	this.httpAvailable = false;
    	this.latency = -1; 
    	this.duplicated = false;
    }
   
    public String getHost()
    {
    	return host;
    }

    public void setHost(String host)
    {
    	this.host = host;
    }
   
    public String getHostToTest()
    {
    	return hostToTest;
    }

    public void setHostToTest(String host_to_test)
    {
    	this.hostToTest = host_to_test;
    }
   
    public int getPort()
    {
    	return port;
    }

    public void setPort(int port)
    {
    	this.port = port;
    }
   
    public int getType()
    {
    	return type;
    }

    public void setType(int type)
    {
    	this.type = type;
    }
   
    public boolean getSocketAvailable()
    {
    	return socketAvailable;
    }

    public void setSocketAvailable(boolean socket_available)
    {
    	this.socketAvailable = socket_available;
    }
   
    public boolean getHttpAvailable()
    {
    	return httpAvailable;
    }

    public void setHttpAvailable(boolean http_available)
    {
    	this.httpAvailable = http_available;
    }
   
    public long getLatency()
    {
    	return latency;
    }

    public void setLatency(long latency)
    {
    	this.latency = latency;
    }
    
    public boolean getDuplicated()
    {
    	return duplicated;
    }

    public void setDuplicated(boolean duplicated)
    {
    	this.duplicated = duplicated;
    }
   
    @Override
    public String toString()
    {
    	// Prints the stored host, not hostToTest.
    	return host + ":" + port;
    }
   
}
