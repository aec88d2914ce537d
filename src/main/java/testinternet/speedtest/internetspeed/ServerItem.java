/*
 * Pairs a host string with a port; the no-argument constructor gives an empty host and port 8080,
 * and toString joins them as "host:port", so the default prints ":8080".
 */
package testinternet.speedtest.internetspeed;

public class ServerItem
{ 
	private String host;
    private int port;
    
    public ServerItem(String host, int port)
    {
    	this.host = host;
    	this.port = port;
    }
   
    public ServerItem()
    {
    	this.host = "";
    	this.port = 8080;
    }
    
    public String getHost()
    {
    	return host;
    }

    public void setHost(String host)
    {
    	this.host = host;
    }
    
    public int getPort()
    {
    	return port;
    }

    public void setPort(int port)
    {
    	this.port = port;
    }
    
    @Override
    public String toString()
    {
    	return host + ":" + port;
    }
    
}
