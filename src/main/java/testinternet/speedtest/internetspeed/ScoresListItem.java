/*
 * Holds one finished speed test as a serializable value: speeds, latency, per-phase durations and
 * connection counts, client network details, coordinates, server identity and traffic counters.
 * The constructor sets every field, and getters and setters expose them unchanged. A group of
 * display getters instead turns empty or sentinel values into placeholder text: "-" for ISP,
 * organisation, coordinates and unsupported traffic counts, "Auto" for an empty server name, and
 * "> 3000" for the latency value 3001. Traffic totals are formatted in units of 2^20 with a '.'
 * separator regardless of locale.
 */
package testinternet.speedtest.internetspeed;

import android.net.TrafficStats;
import android.text.TextUtils;

import java.io.Serializable;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;

public class ScoresListItem implements Serializable
{
	/**
	 * Changing this value makes previously serialized instances fail to deserialize with
	 * InvalidClassException.
	 */
	private static final long serialVersionUID = 1490282117540526426L;

	private int id;
	private int idServer;

	private double downloadSpeed;
	private double uploadSpeed;
	private long latency;

	private String time;
	/**
	 * Read by ScoresListAdapter to choose the row icon.
	 */
	private int testType;

	private int downloadTime;
	private int downloadConnections;

	private int uploadTime;
	private int uploadConnections;

	private int latencyTime;

	private String ip;
	private String isp;
	private String org;
	private double lat;
	private double lon;
	private String network;
	private String hash;
	
	private boolean useSocket;
	
	private boolean useInterfaceMeasurement;
	
	private String serverName;

	/**
	 * Raw traffic counts; they are compared against TrafficStats.UNSUPPORTED and scaled by 2^20
	 * only in the string getters.
	 */
	private long dataReceived;
	private long dataSent;
	
	private int idServerPL;

	/**
	 * Parameters map one to one onto fields and nothing is validated, so null strings are kept;
	 * only the display getters below replace empty values.
	 */
	public ScoresListItem(int id, int id_server, double download_speed,
			double upload_speed, long latency, int download_time,
			int download_connections, int upload_time, int upload_connections,
			int latency_time, String time, int test_type, String network, String ip, String isp, String org, String hash,
			double lat, double lon, boolean use_socket, boolean use_interface_measurement, String server_name, long data_received, long data_sent, int id_server_pl)
	{
		this.id = id;
		this.idServer = id_server;
		this.downloadSpeed = download_speed;
		this.uploadSpeed = upload_speed;
		this.latency = latency;
		this.time = time;
		this.testType = test_type;
		this.downloadTime = download_time;
		this.downloadConnections = download_connections;
		this.uploadTime = upload_time;
		this.uploadConnections = upload_connections;
		this.latencyTime = latency_time;
		this.network = network;
		this.ip = ip;
		this.isp = isp;
		this.org = org;
		this.hash = hash;
		this.lat = lat;
		this.lon = lon;
		this.useSocket = use_socket;
		this.useInterfaceMeasurement = use_interface_measurement;
		this.serverName = server_name;
		this.dataReceived = data_received;
		this.dataSent = data_sent;
		this.idServerPL = id_server_pl;
	}

	public double getDownloadSpeed()
	{
		return downloadSpeed;
	}

	public void setDownloadSpeed(double downloadSpeed)
	{
		this.downloadSpeed = downloadSpeed;
	}

	public double getUploadSpeed()
	{
		return uploadSpeed;
	}

	public void setUploadSpeed(double uploadSpeed)
	{
		this.uploadSpeed = uploadSpeed;
	}

	public long getLatency()
	{
		return latency;
	}

	public void setLatency(long latency)
	{
		this.latency = latency;
	}

	public String getTime()
	{
		return time;
	}

	public void setTime(String time)
	{
		this.time = time;
	}
	
	public String getNetworkName()
	{
		return network;
	}

	public void setNetworkName(String network)
	{
		this.network = network;
	}
	
	public String getHash()
	{
		return hash;
	}

	public void setHash(String hash)
	{
		this.hash = hash;
	}

	public int getID()
	{
		return id;
	}

	public void setID(int id)
	{
		this.id = id;
	}

	public int getIDServer()
	{
		return idServer;
	}

	public void setIDServer(int idServer)
	{
		this.idServer = idServer;
	}
	
	public String getIp()
	{
		return ip;
	}

	public void setIp(String ip)
	{
		this.ip = ip;
	}
	
	public String getIsp()
	{
		// TextUtils.isEmpty covers both null and "", so either one prints "-".
		return TextUtils.isEmpty(isp) ? "-" : isp;
	}

	public void setIsp(String isp)
	{
		this.isp = isp;
	}
	
	public String getOrg()
	{
		return TextUtils.isEmpty(org) ? "-" : org;
	}

	public void setOrg(String org)
	{
		this.org = org;
	}

	public int getTestType()
	{
		return this.testType;
	}

	public void setTestType(int test_type)
	{
		this.testType = test_type;
	}

	public int getDownloadTime()
	{
		return downloadTime;
	}

	public void setDownloadTime(int downloadTime)
	{
		this.downloadTime = downloadTime;
	}

	public int getDownloadConnections()
	{
		return downloadConnections;
	}

	public void setDownloadConnections(int downloadConnections)
	{
		this.downloadConnections = downloadConnections;
	}

	public int getUploadTime()
	{
		return uploadTime;
	}

	public void setUploadTime(int uploadTime)
	{
		this.uploadTime = uploadTime;
	}

	public int getUploadConnections()
	{
		return uploadConnections;
	}

	public void setUploadConnections(int uploadConnections)
	{
		this.uploadConnections = uploadConnections;
	}

	public int getLatencyTime()
	{
		return latencyTime;
	}

	public void setLatencyTime(int latencyTime)
	{
		this.latencyTime = latencyTime;
	}
	
	public String getLatencyString()
	{
		// Exactly 3001 prints as "> 3000"; every other value, including negatives, prints as its
		// plain number, so 42 gives "42".
		return (latency == 3001L)?"> 3000":Long.valueOf(latency).toString();
	}
	
	public double getLat()
	{
		return lat;
	}

	public void setLat(double lat)
	{
		this.lat = lat;
	}
	
	public double getLon()
	{
		return lon;
	}

	public void setLon(double lon)
	{
		this.lon = lon;
	}
	
	public String getLatString()
	{
		// 91 lies outside the valid latitude range and prints "-"; any other value goes through
		// Double.toString, so 45.0 shows "45.0".
		return (lat!=91)?(Double.valueOf(lat).toString()):"-";
	}
	
	public String getLonString()
	{
		// 181 is likewise outside the longitude range and prints "-".
		return (lon!=181)?(Double.valueOf(lon).toString()):"-";
	}
	
	public boolean getUseSocket()
	{
		return useSocket;
	}
	
	public void setUseSocket(boolean use_socket)
	{
		this.useSocket = use_socket;
	}
	
	public boolean getUseInterfaceMeasurement()
	{
		return useInterfaceMeasurement;
	}
	
	public void setUseInterfaceMeasurement(boolean use_interface_measurement)
	{
		this.useInterfaceMeasurement = use_interface_measurement;
	}
	
	public String getServerName()
	{
		// A null or empty server name displays as "Auto".
		return TextUtils.isEmpty(serverName) ? "Auto" : serverName;
	}
	
	public void setServerName(String server_name)
	{
		this.serverName = server_name;
	}
	
	public long getDataReceived()
	{
		return dataReceived;
	}
	
	public void setDataReceived(long data_received)
	{
		this.dataReceived = data_received;
	}
	
	public long getDataSent()
	{
		return dataSent;
	}
	
	public void setDataSent(long data_sent)
	{
		this.dataSent = data_sent;
	}
	
	public String getDataReceivedString()
	{
		String data_received_string = "-";
		
		// TrafficStats.UNSUPPORTED is what Android's TrafficStats reports when counters are
		// unavailable; such a count shows as "-".
		if(dataReceived != TrafficStats.UNSUPPORTED)
		{
			DecimalFormat dec = new DecimalFormat("0.00");
	    	DecimalFormatSymbols otherSymbols = new DecimalFormatSymbols();
	    	otherSymbols.setDecimalSeparator('.');
	    	dec.setDecimalFormatSymbols(otherSymbols);
			// Divides by 1048576 (2^20) in float and prints two decimals, so 5242880 gives "5.00"
			// and 1572864 gives "1.50".
			data_received_string = dec.format(dataReceived/1048576F);
		}
		
		return data_received_string;
	}
	
	public String getDataSentString()
	{
		String data_sent_string = "-";
		
		if(dataSent != TrafficStats.UNSUPPORTED)
		{
			DecimalFormat dec = new DecimalFormat("0.00");
	    	DecimalFormatSymbols otherSymbols = new DecimalFormatSymbols();
	    	otherSymbols.setDecimalSeparator('.');
	    	dec.setDecimalFormatSymbols(otherSymbols);
			// Same conversion and placeholder as the received count.
			data_sent_string = dec.format(dataSent/1048576F);
		}
		
		return data_sent_string;
	}
	
	public int getIDServerPL()
	{
		return idServerPL;
	}

	public void setIDServerPL(int idServerPL)
	{
		this.idServerPL = idServerPL;
	}
}
