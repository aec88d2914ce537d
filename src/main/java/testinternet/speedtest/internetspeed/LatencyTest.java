/*
 * Measures round-trip latency to a list of hosts on one thread and publishes the results through
 * static state. With protocol 1, each host gets one socket over which a short line is sent and the
 * reply line is timed, CONFIG_RUN_COUNT times; with protocol 0, each run opens a new port-80
 * connection, sends an HTTP GET and times the first response line. After every run, the host's
 * median so far is written into its slot in latencyValues and progress is updated. TestMonitor's
 * static getters read the smallest stored median as the ping while the test thread is still
 * writing.
 */
package testinternet.speedtest.internetspeed;

import android.content.Context;
import android.util.Log;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Random;

public class LatencyTest implements Runnable {
	
	/**
	 * Static and set by the last constructor: 1 selects the line-reply socket test and 0 the HTTP
	 * test; with any other value run measures nothing.
	 */
	static int protocol;
	static volatile boolean stopFlag;
	boolean running;	
	/**
	 * Both lists are replaced by each constructor, so a new instance discards the previous hosts
	 * and the results that TestMonitor reads.
	 */
	static ArrayList<ServerItemWithStatus> hostsList;
	static ArrayList<Integer> latencyValues;
	int testType;
	Context context; 
	
	/**
	 * A null host list leaves an empty one, so run measures nothing and progress stays 0.
	 */
	public LatencyTest(int pProtocol, ArrayList<ServerItemWithStatus> pHostsList, int pTestType, Context pContext) {
		hostsList = new ArrayList<ServerItemWithStatus>();
		latencyValues = new ArrayList<Integer>();
    	protocol = pProtocol;
        stopFlag = false;
        if (pHostsList != null) {
        	hostsList = pHostsList;
        }
        running = true;
        testType = pTestType;
        context = pContext;
    }
	
	/**
	 * Runs per host; run's progress denominator is this value times the host count.
	 */
	public static int CONFIG_RUN_COUNT = 10;
	public static int CONFIG_MAX_TEST_TIME = 9000;
	public static int CONFIG_MAX_TEST_TIME_IN_SECONDS = 9;
	
	/**
	 * Sorts the given list in place, then takes the middle value, or the floor of the mean of the
	 * two middle values for an even size; an empty list gives 0. Example: [40, 10, 30, 20] sorts
	 * to [10, 20, 30, 40] and gives (20 + 30) / 2 = 25.
	 */
	private static int computeMedian(ArrayList<Integer> pLatencyValues) {
		int median = 0;
		
		if (pLatencyValues.size() > 0) {
			Collections.sort(pLatencyValues);
			
			if (pLatencyValues.size() % 2 == 0)
			    median = (int)Math.floor((pLatencyValues.get(pLatencyValues.size()/2) + pLatencyValues.get(pLatencyValues.size()/2 - 1))/2.0);
			else
			    median = (int)Math.floor(pLatencyValues.get(pLatencyValues.size()/2));
		} else {
			median = 0;
		}
		
		return median;
	}
	
	public static class TestMonitor { 
    	/**
    	 * Percentage of finished runs, written by run through setProgress.
    	 */
    	static double progress = 0;

		public TestMonitor() { 
			progress = 0;
        } 
    	
		public static double getProgress() {
	    	return progress;
	    }
		
		public static void setProgress(double val) {
			progress = val;
		}
    	
		/**
		 * Smallest stored per-host median, or 0 when none has been stored yet.
		 */
		private static int getMinimumLatency() {
    		int minimumLatency = 0;
    		
    		if (latencyValues != null) {
	    		if (latencyValues.size() > 0) {
	    			try { 
	    				// The list is only read here, so its positions keep following hostsList
	    				// while the test thread writes to them. If reading throws, the first
	    				// element as it stands is returned.
	    				minimumLatency = Collections.min(latencyValues);
	    			} catch (Exception e) {
	    				minimumLatency = latencyValues.get(0);
	        		}
        		}    			
    		}
    		
    		return minimumLatency;
    	}
    	
    	/**
    	 * Adds -1 or 0 at random to the minimum, so a minimum of 30 reads as 29 or 30; it returns
    	 * 0 when stopped or before any value exists.
    	 */
    	public static int getPingTemp() {
			int ping = 0;
			
			if (!stopFlag) {
				Random rand = new Random(); 
				int calculatedPing = getMinimumLatency();
				
				if (calculatedPing > 0) {
					ping = calculatedPing + rand.nextInt((1 - 0) + 1) - 1;	
				} else {
					ping = 0;
				}
			} else {
				ping = 0;
			}
			
			return ping;
		}
    	
    	/**
    	 * The same minimum without the random offset, widened to long; 0 when stopped.
    	 */
    	public static long getPing() {
			int ping = 0;
			
			if (!stopFlag) {
				int calculatedPing = getMinimumLatency();		
				ping = calculatedPing;
			} else {
				ping = 0;
			}
			
			return ping;
		}
		
		public static boolean getFlag() {
			return stopFlag;
		}
		
		public static void setFlag(boolean val) {
			stopFlag = val;
		}
		
	}
	
	@Override
	public void run() {
		running = true;
		float socketTimeout = SettingsUtils.getSocketTimeout(SpeedTestApp.getAppContext());
		// Total runs for progress: three hosts give 30, and each finished run adds 100/30 percent.
		// With no hosts it is 0, but then no run takes place, so it is never divided by.
		int serverRunCount = CONFIG_RUN_COUNT * hostsList.size();
		int serverRunCountCounter = 0;
		
		if (SpeedTestApp.debugMode) {
			Log.e("socket/http latency", "socket/http latency serverRunCount: " + CONFIG_RUN_COUNT);
		}
		
		new TestMonitor();
        int i = 0;
        
		if (protocol == 1) {
        		if (SpeedTestApp.debugMode) {
	        		Log.e("socket latency", "socket latency hosts: " + hostsList.size());
	        	}        		
        		        		       
	        	for (i = 0; i < hostsList.size(); i++) {
	        		ServerItemWithStatus tmpServerItemWithStatus = hostsList.get(i);
	        		// This host's median takes the next free slot, so a host that gave none leaves no gap.
	        		int slot = latencyValues.size();
	        		// Created before the try so finally can close it whatever step fails.
	        		Socket socket = new Socket();
	        		// A host that cannot be reached or stops answering ends only its own runs.
	        		try {
	        		URL url = new URL(tmpServerItemWithStatus.getHostToTest());
	        		
	        		if (SpeedTestApp.debugMode) {
		        		Log.e("socket latency", "socket latency connecting to host: " + tmpServerItemWithStatus);
		        	}
	        		        		
	        		socket.connect(new InetSocketAddress(url.getHost(), tmpServerItemWithStatus.getPort()), (int)(3000 * socketTimeout));
	        		// A reply that does not come within the same time ends the wait with an error.
	        		socket.setSoTimeout((int)(3000 * socketTimeout));
	        		
	        		if (socket.isConnected()) {
	        			if (SpeedTestApp.debugMode) {
		        			Log.e("socket latency", "socket latency connected to host: " + tmpServerItemWithStatus);
		        		}
	        			
	                	BufferedWriter wr = new BufferedWriter(new OutputStreamWriter(socket.getOutputStream(), "UTF-8"));
	                	BufferedReader rd = new BufferedReader(new InputStreamReader(socket.getInputStream(), "UTF-8"));
	                	String line = "";
	                	int j = 0;
	                	ArrayList<Integer> tmpValues = new ArrayList<Integer>();
		        		int tmpValue = 0;
		        		
	                	// Runs after the stop flag is set are skipped and not counted in progress.
	                	for (j = 0; j < CONFIG_RUN_COUNT; j++) {
	                		if (!stopFlag) {
	                			// Only the write, the flush and the reply read are timed; the
	                			// connect happened once before this loop.
	                			long timestamp = System.currentTimeMillis();
	        	        		wr.write("Z\n");
	        					wr.flush();
	        					line = rd.readLine();
	        					if (line != null && line.indexOf("A") != -1) {
	        						long timeNow = System.currentTimeMillis();
	        		    			long diff = timeNow - timestamp;
	        		        		tmpValues.add((int)diff);
	        					} else {	        						
	        						// A missing reply at end of stream, or a line without A,
	        						// records 3001 ms.
	        						tmpValues.add(3001);
	        					}
	        					
	        					serverRunCountCounter = serverRunCountCounter + 1;
                    			TestMonitor.setProgress((serverRunCountCounter*100.0)/(serverRunCount*1.0));
	        					
	        					// The median of the runs so far is recomputed each time, so
	        					// TestMonitor has a value after the first reply.
	        					tmpValue = computeMedian(tmpValues);
		                		if (SpeedTestApp.debugMode) {
					        		Log.e("socket latency", "socket latency value: " + tmpValue + " [ms] host: " + tmpServerItemWithStatus);
					        	}
		                		
		                		// The first run adds the host's slot and later runs overwrite it.
		                		if (latencyValues.size() > slot) {
		                    		latencyValues.set(slot, tmpValue);
		                    	} else {
		                    		latencyValues.add(tmpValue);
		                    	}
	                		}	
	                	}
	                	
	                	wr.close();
	    				rd.close();
	    				
	    				if (socket != null && socket.isConnected()) {
	    					socket.close();
		                }	    				
	        		} else {
	        			// Counts this host's runs as done so progress can still reach 100.
	        			serverRunCountCounter = serverRunCountCounter + CONFIG_RUN_COUNT;
	        		}            	
	        		} catch (IOException e) {
	        			if (SpeedTestApp.debugMode) {
	        				Log.e("socket latency", "socket latency exception: " + e.getLocalizedMessage());
	        			}
	        		} finally {
	        			SpeedtestApi.closeQuietly(socket);
	        		}
	        	}
		} else if (protocol == 0) {
				if (SpeedTestApp.debugMode) {
	        		Log.e("http latency", "http latency hosts: " + hostsList.size());
	        	}
				
	        	for (i = 0; i < hostsList.size(); i++) {	        		
	        		ServerItemWithStatus tmpServerItemWithStatus = hostsList.get(i);
	        		int slot = latencyValues.size();
	        		Socket socket = null;
	        		try {
	        		URL url = new URL(tmpServerItemWithStatus.getHostToTest());
	        		
	        		String head = "GET " + url.getPath() + " HTTP/1.1\r\n";
	        		String hosts = "Host: " + url.getHost() + "\r\n";
	        		
	        		head = head + hosts;
	        		
	        		head = head + "User-Agent: Mozilla/5.0 (Windows NT 6.1; WOW64; rv:45.0) Gecko/20100101 Firefox/45.0\r\n";
	        		head = head + "Accept: text/html,application/xhtml+xml,application/xml;q=0.9,*/*;q=0.8\r\n";
	        		head = head + "Accept-Language: en-us,en;q=0.5\r\n";
	        		head = head + "Accept-Encoding: gzip,deflate\r\n";
	        		head = head + "Accept-Charset: ISO-8859-1,utf-8;q=0.7,*;q=0.7\r\n";
	        		head = head + "Keep-Alive: 300\r\n";
	        		head = head + "Connection: keep-alive\r\n";
	        		head = head + "Pragma: no-cache\r\n";
	        		head = head + "Cache-Control: no-cache\r\n";
	        		head = head + "\r\n";
	        		
	                int j = 0;
	                ArrayList<Integer> tmpValues = new ArrayList<Integer>();
	        		int tmpValue = 0;
	        		
	        		for (j = 0; j < CONFIG_RUN_COUNT; j++) {
	        			if (!stopFlag) {
			        		// A fresh connection for each run; each is closed after its reply, and
			        		// finally closes the last one if a run throws.
			        		socket = new Socket();
			        		
			        		if (SpeedTestApp.debugMode) {
				        		Log.e("http latency", "http latency connecting to host: " + tmpServerItemWithStatus);
				        	}
			        		
			        		socket.connect(new InetSocketAddress(url.getHost(), 80), (int)(3000 * socketTimeout));
			        		socket.setSoTimeout((int)(3000 * socketTimeout));
			        
			        		if (socket.isConnected()) {
			        			if (SpeedTestApp.debugMode) {
				        			Log.e("http latency", "http latency connected to host: " + tmpServerItemWithStatus);
				        		}
			        			
			        			BufferedWriter wr = new BufferedWriter(new OutputStreamWriter(socket.getOutputStream(), "UTF-8"));
			        			BufferedReader rd = new BufferedReader(new InputStreamReader(socket.getInputStream(), "UTF-8"));
			        		  		        			
			        			// Timing starts after the connect and runs from the request write
			        			// until the status line arrives, so it includes the server's
			        			// response time.
			        			long timestamp = System.currentTimeMillis();
			        			wr.write(head);
								wr.flush();
								
			                    if (rd.readLine() != null) {
			                    	long timeNow = System.currentTimeMillis();
			                    	long diff = timeNow - timestamp;			                    	
			                		tmpValues.add((int)diff);
			                    } else { 
			                    	// End of stream before any line records 3001 ms.
			                    	tmpValues.add(3001);
			                    }
			                    
			                    serverRunCountCounter = serverRunCountCounter + 1;
                    			TestMonitor.setProgress((serverRunCountCounter*100.0)/(serverRunCount*1.0));
			                    
			                    wr.close();
		        				rd.close();
		        				
		        				if (socket != null && socket.isConnected()) {
		        					socket.close();
				                }
			                    
			        		} else {
			        			serverRunCountCounter = serverRunCountCounter + CONFIG_RUN_COUNT;
			        		}
	        			
		        			tmpValue = computeMedian(tmpValues);
	                		if (SpeedTestApp.debugMode) {
		                		Log.e("http latency", "http latency value: " + tmpValue + " [ms] host: " + tmpServerItemWithStatus);
		                	}
	                		
	                		if (latencyValues.size() > slot) {
	                    		latencyValues.set(slot, tmpValue);
	                    	} else {
	                    		latencyValues.add(tmpValue);
	                    	}
	        			}
					}	        		
	        		} catch (IOException e) {
	        			// An I/O error, including a read timeout, ends this host's remaining runs;
	        			// the median already stored stays in its slot.
	        			if (SpeedTestApp.debugMode) {
	        				Log.e("http latency", "http latency exception: " + e.getLocalizedMessage());
	        			}
	        		} finally {
	        			SpeedtestApi.closeQuietly(socket);
	        		}
	        	}
		}
		
		// Cleared only after every host has been tried or skipped.
		running = false;
	}
	
}
