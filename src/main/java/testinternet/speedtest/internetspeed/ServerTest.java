/*
 * Probes one server on a background thread and writes the result into the shared
 * ServerItemWithStatus. In socket mode it connects to the server's own port, sends "Z\n" and
 * expects a line containing "A". In HTTP mode it sends a GET for the URL path on port 80 and
 * accepts any first line. The round trip in milliseconds becomes the latency; a failure sets
 * latency to -2 and clears the matching availability flag. A port number reported by the server
 * widens the static minPort/maxPort range that all instances share, and both timeouts scale with a
 * device speed factor from the settings.
 */
package testinternet.speedtest.internetspeed;

import android.content.Context;
import android.text.TextUtils;
import android.util.Log;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.URL;

public class ServerTest implements Runnable
{
	/**
	 * true selects the raw socket probe, false the HTTP probe.
	 */
	boolean socketTesting;
	ServerItemWithStatus host;
	
	/**
	 * True from construction until run returns normally.
	 */
	boolean running;
	Context context;

	/**
	 * Static, so every instance updates the same range. Each constructor resets both to 0, so all
	 * probes of a batch must be created before any of them runs; a later constructor would wipe
	 * ports already recorded.
	 */
	static int minPort =0;
	static int maxPort = 0;
	
	public ServerTest(boolean socketTesting, ServerItemWithStatus host, Context context)
	{
		this.socketTesting = socketTesting;
		this.host = host;
		this.context = context;
		this.running = true;
		minPort = 0;
		maxPort = 0;
	}
	
    @Override
    public void run() 
    {  
    	running = true;
    	// Both timeouts are 3000 ms scaled by this factor, so 1.5 gives 4500 ms for connect and
    	// for read.
    	float device_speed_factor = SettingsUtils.getSocketTimeout(SpeedTestApp.getAppContext());
    	
    	if(SpeedTestApp.debugMode) Log.e("server test"+(socketTesting?" SOCKET":" HTTP"), "server test: " + host);
    	
    	if(socketTesting)
    	{
	    	Socket s = null;
	    	try
	    	{
	    		// A malformed hostToTest throws MalformedURLException, an IOException, so it lands
	    		// in the failure branch below with s still null.
	    		URL hostURL = new URL(host.getHostToTest());
	    		
	    		s = new Socket();
	    		
	    		if(SpeedTestApp.debugMode) Log.e("server test SOCKET", "server test connecting to host: " + host);
	    		// Uses the server item's port, not the URL's; only the host part of hostToTest is
	    		// taken.
	    		s.connect(new InetSocketAddress(hostURL.getHost(), host.getPort()), (int) (3000.0F * device_speed_factor));
	    		// A reply that does not come within the connect timeout ends the probe as a failure.
	    		s.setSoTimeout((int) (3000.0F * device_speed_factor));
	    		
	    		if(s.isConnected())
	    		{
	    			if(SpeedTestApp.debugMode) Log.e("server test SOCKET", "server test connected to host: " + host);
	    	        
	    			BufferedWriter out = new BufferedWriter(new OutputStreamWriter(s.getOutputStream(), "UTF-8"));
	    	        BufferedReader in = new BufferedReader(new InputStreamReader(s.getInputStream(), "UTF-8"));
	    	        
	    	        // Timing starts after the connection is made, so connect time is not part of
	    	        // the latency.
	    	        long start = System.currentTimeMillis();
	
	    	        out.write("Z\n");
	    	        out.flush();
	    	        
	    	        String line = in.readLine();
	    	        
	    	        // Any line containing "A" counts; it need not start with it.
	    	        if ((line != null) && (line.indexOf("A") != -1))
	    	        {
	    	        	long latency = System.currentTimeMillis()-start;
	    	        	if(SpeedTestApp.debugMode) Log.e("server test SOCKET", "server test latency: " + latency + " [ms] host: " + host);
	    	        	
	    	            host.setLatency(latency);
	    	            host.setSocketAvailable(true);
	    	            
	    	            // Removes every "A" and treats the rest as the port, so "A5001" gives
	    	            // 5001, while "A" alone leaves an empty string and port 0.
	    	            String portString = line.replace("A", "");
	    	    		
	    	            int port = 0;
	    	    		if(!TextUtils.isEmpty(portString) && SpeedtestApi.isNumeric(portString))
	    	    		{
	    	    			port = Integer.valueOf(portString);
	    	    		}
	    	            
	    	            // 0 counts as unset. With ports 5001 then 5003, the first sets both bounds
	    	            // to 5001 and the second raises maxPort to 5003. A reply with port 0 then
	    	            // sets minPort to 0, so the next reported port becomes the new minimum.
	    	            if(port > maxPort || maxPort == 0)
	    	            {
	    	            	maxPort = port;
	    	            }
	    	            
	    	            if(port < minPort || minPort == 0)
	    	            {
	    	            	minPort = port;
	    	            }
	
	    	        } 
	    	        else
	    	        {
	    	        	if(SpeedTestApp.debugMode) Log.e("server test SOCKET", "server test ERROR host: " + host);
	    	            host.setLatency(-2);
	    	            host.setSocketAvailable(false);
	    	        }
	    	        
	    	        // Closing the writer and reader closes their socket streams; the finally block
	    	        // covers the paths that never reach here.
	    	        out.close();
	    	        in.close();
	    	        if (s != null)
	    	        {
	    	            if (s.isConnected())
	    	            {
	    	                s.close();
	    	            }
	    	        }
	    		}
	    		else
	    		{
	    			if(SpeedTestApp.debugMode) Log.e("server test SOCKET", "server test ERROR host: " + host);
    	            host.setLatency(-2);
    	            host.setSocketAvailable(false);
	    		}
	    	} 
	        catch (IOException e2)
	        {
	        	if(SpeedTestApp.debugMode) Log.e("server test SOCKET", "server test ERROR host: " + host);
	            host.setLatency(-2);
	            host.setSocketAvailable(false);
	        }
	        finally
	        {
	        	// Runs on every path, including when s is still null because the URL was
	        	// malformed.
	        	SpeedtestApi.closeQuietly(s);
	        }
    	}
    	else
    	{
	    	Socket s = null;
	    	try
	    	{ 
	    		URL hostURL = new URL(host.getHostToTest());
	    		
	    		// Built by hand as raw HTTP/1.1 text; each header ends in CRLF, and the last one
	    		// adds an extra CRLF to close the header block.
	    		String getRequest = "GET "+hostURL.getPath()+" HTTP/1.1\r\n"; // Any get path
	    		String hostHeader = "Host: " +hostURL.getHost() + "\r\n"; // Website hostname
	    		String userAgent = "User-Agent: "+"Mozilla/5.0 (Windows NT 6.1; WOW64; rv:45.0) Gecko/20100101 Firefox/45.0"+"\r\n"; // Web browser and its version
	    		String accept = "Accept: text/html,application/xhtml+xml,application/xml;q=0.9,*/*;q=0.8\r\n"; // Accept type
	    		String acceptLanguage = "Accept-Language: en-us,en;q=0.5\r\n"; // Language
	    		String acceptEncoding = "Accept-Encoding: gzip,deflate\r\n"; // Encoding
	    		String acceptCharset = "Accept-Charset: ISO-8859-1,utf-8;q=0.7,*;q=0.7\r\n"; // Charset
	    		String keepAlive = "Keep-Alive: 300\r\n"; // Keep Alive
	    		String connection = "Connection: keep-alive\r\n"; // Connection status
	    		String pragma = "Pragma: no-cache\r\n"; // No cache
	    		String cacheControl = "Cache-Control: no-cache\r\n\r\n"; // No cache 
	
	    		getRequest = getRequest + hostHeader + userAgent + accept + acceptLanguage + acceptEncoding
	    				+ acceptCharset + keepAlive + connection + pragma + cacheControl;
	
	    		s = new Socket();
	    		
	    		if(SpeedTestApp.debugMode) Log.e("server test HTTP", "server test connecting to host: " + host);
	    		// The item's port is ignored in this mode; only the URL's host and path are used.
	    		s.connect(new InetSocketAddress(hostURL.getHost(), 80), (int) (3000.0F * device_speed_factor)); // default HTTP port
	    		s.setSoTimeout((int) (3000.0F * device_speed_factor));
	    		
	    		if(s.isConnected())
	    		{
	    			if(SpeedTestApp.debugMode) Log.e("server test HTTP", "server test connected to host: " + host);
	    	        
	    			BufferedWriter out = new BufferedWriter(new OutputStreamWriter(s.getOutputStream(), "UTF-8"));
	    	        BufferedReader in = new BufferedReader(new InputStreamReader(s.getInputStream(), "UTF-8"));
	    	        
	    	        long start = System.currentTimeMillis();
	
	    	        out.write(getRequest);
	    	        out.flush();
	    	        
	    	        String line = in.readLine();
	    	        
	    	        // Any status line counts as available, including error statuses such as 404,
	    	        // since only null is checked.
	    	        if (line != null)
	    	        {
	    	        	long latency = System.currentTimeMillis()-start;
	    	        	if(SpeedTestApp.debugMode) Log.e("server test HTTP", "server test latency: " + latency + " [ms] host: " + host);
	    	        	
	    	            host.setLatency(latency);
	    	            host.setHttpAvailable(true);
	    	            
	    	            // Stays 0 if no "PORT: " line arrives before the headers end, or if the
	    	            // value after it is not numeric.
	    	            int port = 0;
	    	            
	    	            // scan the response for the first "PORT: " line
	    	            while((line = in.readLine()) != null)
	    	            {
	    	            	// A blank line ends the headers; a server that keeps the connection open sends
	    	            	// nothing more.
	    	            	if(line.isEmpty())
	    	            	{
	    	            		break;
	    	            	}

	    	            	// Matches "PORT: " anywhere in the line; the first matching line ends
	    	            	// the scan even if its value is not numeric.
	    	            	if(!line.contains("PORT: "))
	    	            	{
	    	            		continue;
	    	            	}
	    	            	
	    	            	// "PORT: 5002" leaves "5002", which gives port 5002.
	    	            	String portString = line.replace("PORT: ", "");
	    	            	
	    	            	if(SpeedtestApi.isNumeric(portString))
	    	            	{
	    	            		port = Integer.valueOf(portString);
	    	            	}
	    	            	
	    	            	break;
	    	            }
	    	            
	    	            // Same range update as the socket branch, and it also runs when port
	    	            // stayed 0.
	    	            if(port > maxPort || maxPort == 0)
	    	            {
	    	            	maxPort = port;
	    	            }
	    	            
	    	            if(port < minPort || minPort == 0)
	    	            {
	    	            	minPort = port;
	    	            }
	    	           
	    	        } 
	    	        else
	    	        {
	    	        	if(SpeedTestApp.debugMode) Log.e("server test HTTP", "server test ERROR host: " + host);
	    	            host.setLatency(-2);
	    	            host.setHttpAvailable(false);
	    	        }
	    	        
	    	        out.close();
	    	        in.close();
	    	        if (s != null)
	    	        {
	    	            if (s.isConnected())
	    	            {
	    	                s.close();
	    	            }
	    	        }
	    		}
	    		else
	    		{
	    			if(SpeedTestApp.debugMode) Log.e("server test HTTP", "server test ERROR host: " + host);
	        		host.setLatency(-2);
	        		host.setHttpAvailable(false);
	    		}
	    	} 
	        catch (IOException e2)
	        {
	        	if(SpeedTestApp.debugMode) Log.e("server test HTTP", "server test ERROR host: " + host);
	        	host.setLatency(-2);
	        	host.setHttpAvailable(false);
	        }
	        finally
	        {
	        	SpeedtestApi.closeQuietly(s);
	        }
    	}
    	
    	// Reached only when run returns normally; an unchecked exception leaves running true.
    	running = false;
    }
}
