/*
 * Measures download throughput on one or more threads that share static counters. Each instance's
 * run calls download, which for test type 1 sends one command over a raw socket and counts the
 * bytes streamed back, and for type 0 sends plain HTTP GET requests on port 80 and reconnects for
 * more data. Creating a TestMonitor starts the clock and zeroes the shared totals, and threads add
 * bytes to testDataSize under the class lock until the stop flag, the time limit or the data cap
 * ends the test. TestMonitor's static getters turn either that total or the system's interface
 * byte counters into kilobits per second and a dial angle.
 */
package testinternet.speedtest.internetspeed;

import android.content.Context;
import android.net.TrafficStats;
import android.telephony.TelephonyManager;
import android.util.Log;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.URL;
import java.util.Random;

public class DownloadTest implements Runnable {
	
	/**
	 * Shared by all threads, set through TestMonitor.setFlag and cleared again by each
	 * constructor.
	 */
	static volatile boolean stopFlag = false;
	boolean running = false;
    /**
     * Static, so the instance constructed last picks the protocol for every thread: 1 selects the
     * raw socket stream, 0 the HTTP download, and for any other value neither branch of download
     * runs.
     */
    static int testType;
    int threadId;    
    ServerItemWithStatus serverItem;
    static int networkType;
    
    /**
     * Shared totals that the TestMonitor constructor resets: startTime marks monitor creation,
     * dataStartTime the first byte received by any thread, and initialRxBytes the interface
     * counter baseline.
     */
    static long startTime = 0;
    static long dataStartTime = 0;
    static long initialRxBytes = 0;
    static double lastKnownSpeed = 0;
    static long testDataSize = 0;
    /**
     * Private and never reassigned in this class, so every speed is multiplied by 1.
     */
    private static double speedMultiplier = 1;
    
    public static int CONFIG_MAX_THREADS_COUNT = 5;
    public static int CONFIG_MAX_TEST_TIME = 9000;
    public static int CONFIG_MAX_TEST_TIME_IN_SECONDS = 9;
    /**
     * 120 MiB, or 125,829,120 bytes; the cap applies only while Main.optimizeData is set.
     */
    public static long CONFIG_MAX_DATA_SIZE_IN_BYTES = 120 * (1024*1024);
    
    /**
     * Returns true while the test may go on: elapsed time is under CONFIG_MAX_TEST_TIME and, when
     * Main.optimizeData is set, no more than the data cap has arrived. Both download loops test it
     * after each read.
     */
    public static boolean checkStopCondition() {
    	return ((DownloadTest.TestMonitor.getTimeDifference() < DownloadTest.CONFIG_MAX_TEST_TIME) &&
    			(!Main.optimizeData || testDataSize <= DownloadTest.CONFIG_MAX_DATA_SIZE_IN_BYTES));
    	
    }
    
    /**
     * Cuts the time limit to five seconds when more than half the data cap (over 62,914,560 bytes)
     * arrives within the first third of the current limit, which is 3000 ms with the default 9000.
     * The new limit is written into the public static fields and nothing in this class restores
     * it.
     */
    public static void checkIfTestShouldBeShorter() {
    	if (DownloadTest.TestMonitor.getTimeDifference() < (DownloadTest.CONFIG_MAX_TEST_TIME/3) &&
    			testDataSize > (DownloadTest.CONFIG_MAX_DATA_SIZE_IN_BYTES/2)) {
    		DownloadTest.CONFIG_MAX_TEST_TIME = 5000;
    		DownloadTest.CONFIG_MAX_TEST_TIME_IN_SECONDS = 5;
    	}
    }
    
    public static long getTestDataSize() {
    	return testDataSize;
    }
    
    static boolean interfaceMeasurement = false;
    
    Context context = null;
    
    /**
     * Reads the device-wide received-byte counters kept since boot. On EDGE or UMTS it returns the
     * mobile count, otherwise total minus mobile; a non-positive result, or both counters
     * unsupported, gives 0, which makes getSpeed fall back on this class's own byte total.
     */
    static public long getDownloadData() {
    	
    	long downloadData = 0;
    	
    	long mobileDownloadData = TrafficStats.getMobileRxBytes();
    	long totalDownloadData = TrafficStats.getTotalRxBytes();
    	
    	if (mobileDownloadData == TrafficStats.UNSUPPORTED && totalDownloadData == TrafficStats.UNSUPPORTED) {
    		downloadData = 0;
    	} else {
    		long wifiDownloadData = totalDownloadData - mobileDownloadData;
    		
    		if (DownloadTest.networkType == TelephonyManager.NETWORK_TYPE_EDGE ||
    				DownloadTest.networkType == TelephonyManager.NETWORK_TYPE_UMTS) {
    			if (mobileDownloadData > 0) {
    				downloadData = mobileDownloadData;
    			}
    		} else {
    			if (wifiDownloadData > 0) {
    				downloadData = wifiDownloadData;
    			}
    		}       		
    	}
    	return downloadData;
    }
    
    /**
     * Overwrites the shared static settings testType, networkType and interfaceMeasurement and
     * clears stopFlag, so the newest instance's arguments apply to every thread. A null host is
     * replaced by a default ServerItemWithStatus.
     */
    public DownloadTest(int pTestType, ServerItemWithStatus pHost, int pThreadId, int pNetworkType, Context pContext, boolean newInterfaceMeasurement) {
    	testType = pTestType;
        stopFlag = false;
        running = true;
        threadId = pThreadId;
        
        if (pHost != null) {
	        serverItem = pHost;
        } else {
        	serverItem = new ServerItemWithStatus();
        }
        
    	networkType = pNetworkType;
    	interfaceMeasurement = newInterfaceMeasurement;
    	context = pContext;
    	
        instanceCount += 1;
    }
    
    /**
     * Raised by each constructor and lowered by finalize, so it counts instances the garbage
     * collector has not yet finalized.
     */
    static int instanceCount = 0;
    
    /**
     * Runs only when the garbage collector finalizes an instance; once the count reaches 0, the
     * shared clock fields, lastKnownSpeed and testDataSize return to zero.
     */
    @Override
    protected void finalize()
    {
    	instanceCount -= 1;
    	if (instanceCount == 0) {
    		startTime = 0;
    		dataStartTime = 0;
    		initialRxBytes = 0;
    		lastKnownSpeed = 0;
    		testDataSize = 0;
    	}
    }
    
    public static class TestMonitor {
    	
    	public TestMonitor() {
    		// Creating a monitor restarts the test clock, the byte total and the interface baseline.
    		// download creates it before connecting, so connect time counts toward the time limit.
    		startTime = System.currentTimeMillis();  
    		initialRxBytes = DownloadTest.getDownloadData(); 
    		lastKnownSpeed = 0;  
    		dataStartTime = 0;
    		testDataSize = 0;
        } 

		public static double getLastKnownSpeed() {
			return lastKnownSpeed;
		}
    	
		/**
		 * Returns kilobits per second and stores the same value in lastKnownSpeed. Without
		 * interface measurement, or when the interface counter reads 0, the speed is this class's
		 * byte total over the time since the first byte, and only after more than 200 ms;
		 * otherwise it is the interface counter growth since the monitor started. Example:
		 * 5,000,000 bytes in 4000 ms gives 5,000,000 × 8 / 4 / 1000 = 10,000 kbps. A set stop flag
		 * returns 0.
		 */
		public static double getSpeed() { 
			double speed = 0;
			
			if (!stopFlag) {
				if (!interfaceMeasurement || DownloadTest.getDownloadData() <= 0) {					
					long timeSinceTestStart = System.currentTimeMillis() - dataStartTime;
					if (timeSinceTestStart > 200 && testDataSize > 0) {
		    			// calculate in kilobits per second
						speed = ((testDataSize*8.0*speedMultiplier)/(timeSinceTestStart / 1000.0)) / 1000.0;
						lastKnownSpeed = speed;
					} else { 
						speed = 0;
						lastKnownSpeed = speed;
					}
				} else {
					long finalRxBytes = DownloadTest.getDownloadData();
					long downloadData = finalRxBytes - initialRxBytes;
					
					long timeSinceTestStart = System.currentTimeMillis() - dataStartTime;
					if (timeSinceTestStart > 0 && downloadData > 0) {
						speed = ((downloadData*8.0)/(timeSinceTestStart / 1000.0)) / 1000.0;
						speed = speed * speedMultiplier;
						
						lastKnownSpeed = speed;
					} else {
						speed = 0;
						lastKnownSpeed = speed;
					}
									
				}
			} else {
				speed = 0;
				lastKnownSpeed = speed;
			}
						
			return speed;
		}
		
		/**
		 * Computes the speed the same way as getSpeed, but ignores the stop flag and leaves
		 * lastKnownSpeed unchanged, then maps the speed onto a dial from 0 to 238 degrees.
		 */
		public static double getSpeedAngle() {
			double speed = 0;
						
			if (interfaceMeasurement && DownloadTest.getDownloadData() > 0) {
				long finalRxBytes = DownloadTest.getDownloadData();
				long downloadData = finalRxBytes - initialRxBytes;
				
				long timeSinceTestStart = System.currentTimeMillis() - dataStartTime;
				if (timeSinceTestStart > 0 && downloadData > 0) {
					speed = ((downloadData*8.0)/(timeSinceTestStart / 1000.0)) / 1000.0;
					speed = speed * speedMultiplier;
				} else {
					speed = 0;
				}				
			} else {
				long timeSinceTestStart = System.currentTimeMillis() - dataStartTime;
				
				if (timeSinceTestStart > 200 && testDataSize > 0) {
	    			// calculate in kilobits per second
					speed = ((testDataSize*8.0*speedMultiplier)/(timeSinceTestStart / 1000.0)) / 1000.0;
				} else { 
					speed = 0;
				}
			}		
				
			
			int i = 0;
			double[] speedLimits = new double[9];
			speedLimits[0] = 0;
			speedLimits[1] = 2000;
			speedLimits[2] = 4000;
			speedLimits[3] = 8000;
			speedLimits[4] = 16000;
			speedLimits[5] = 24000;
			speedLimits[6] = 32000;
			speedLimits[7] = 48000;
			speedLimits[8] = 64000;
			
			// count the limits the speed exceeds
			for (int limitIndex = 0; limitIndex < speedLimits.length; limitIndex++) {
				if (speed > speedLimits[limitIndex]) {
					i++;
				}
			}
			
			double angle = 0;
			
			// Each band between neighbouring limits spans 30 degrees and the position inside a
			// band is linear. Example: 10,000 kbps exceeds 0, 2000, 4000 and 8000, so i is 4 and
			// the angle is 30 × (3 + 2000 / 8000) = 97.5. Exceeding no limit gives 0, and
			// exceeding all nine, above 64,000 kbps, gives the full 238.
			if (i == 0) {
				angle = 0;			
			} else if (i == 9) {
				angle = 238;
			} else {
				angle = 30 * (i - 1 + (speed - speedLimits[i - 1]) / (speedLimits[i] - speedLimits[i - 1]));
			}
			
			if (angle < 0) {
				angle = 0;
			}
			
			// The top band reaches 240 degrees at 64,000 kbps, so the result is held at 238.
			if (angle > 238) {
				angle = 238;
			}
			
			Random rand = new Random();

			// Uniform jitter in [-4, 4) degrees, added after the clamp and only above 2 degrees,
			// so angles of 2 or less, including 0, come back unchanged.
			double jitter = (4 - (-4)) * rand.nextDouble() + (-4);
			if (angle > 2) {
				angle = angle + jitter;
			}
			
			return angle;
		} 
		
		/**
		 * Milliseconds since the TestMonitor was created. It returns 1 when no monitor has set
		 * startTime or the clock reads at or before it, so the result is never zero or negative.
		 */
		public static long getTimeDifference() { 
			long timeDifference = System.currentTimeMillis() - startTime;
			
			if (timeDifference <= 0 || startTime <= 0) {
				timeDifference = 1;
			}
			
			return timeDifference;
		} 
		
		public static boolean getFlag() {
			return stopFlag;
		}
		
		public static void setFlag(boolean val) {
			stopFlag = val;
		}
		
	}
    
    /**
     * Runs one thread's download until the stop flag, the time or data limit, end of stream or an
     * I/O error ends it; an IOException is logged only in debug mode, and finally closes the last
     * socket.
     */
    public void download() {
    	//test download speed here
    	float socketTimeout = SettingsUtils.getSocketTimeout(SpeedTestApp.getAppContext());
    	
        Socket socket = null;
        try {
        	if (testType == 1) {
        		if (SpeedTestApp.debugMode) {
	        		Log.e("socket download", "socket download host: " + serverItem);
	        	}        		
        		
        		URL url = new URL(serverItem.getHost());
        		
        		// Restarts the shared clock and totals; with several threads, each thread that
        		// starts its download resets them again.
        		new TestMonitor();
        		socket = new Socket();
        		
        		if (SpeedTestApp.debugMode) {
	        		Log.e("socket download", "socket download connecting...");
	        	}
        		
        		// The connect timeout is 3000 ms scaled by the settings factor, so a factor of 1.5
        		// gives 4500 ms. A failed connect throws and ends this thread's download.
        		socket.connect(new InetSocketAddress(url.getHost(), serverItem.getPort()), (int)(3000 * socketTimeout));
        
        		if (socket.isConnected()) {
        			if (SpeedTestApp.debugMode) {
    	        		Log.e("socket download", "socket download connected");
    	        	}
        			
        			BufferedWriter wr = new BufferedWriter(new OutputStreamWriter(socket.getOutputStream(), "UTF-8"));
	        		
	        	    if (SpeedTestApp.debugMode) {
		        		Log.e("socket download", "socket download streams created");
		        	}
	        	    
	        	    // After this one command line the code only reads from the socket.
	        	    wr.write("MOBILEDOWN\n");
					wr.flush();
					
					if (SpeedTestApp.debugMode) {
		        		Log.e("socket download", "socket download after first write");
		        	}
					
	                DataInputStream in = new DataInputStream(socket.getInputStream());	                
	                
	                byte[] buffer = new byte[8192];
	                int bufferRead = 0;
	                
	                // read runs before the flags are checked, so the buffer returned by the read
	                // that finds the test over is not counted; a result of 0 or -1 also ends the
	                // loop.
	                while ((bufferRead = in.read(buffer)) > 0 && !stopFlag && checkStopCondition()) {
	                	// Every thread adds into the shared total, one at a time.
	                	synchronized (DownloadTest.class) {
		                	// The first bytes from any thread set dataStartTime, so speed is
		                	// measured from first data rather than from the connect.
		                	if (DownloadTest.getTestDataSize() == 0) {
		                		dataStartTime = System.currentTimeMillis();
		                	}
		                	testDataSize += bufferRead;
	                	}
	                }	                	     
	                
	                if (SpeedTestApp.debugMode) {
		        		Log.e("socket download", "socket download finished reading");
		        	}
	                
	                wr.close();
	                in.close();
	                
	                if (socket != null && socket.isConnected()) {
	                	socket.close();
	                }
	                
        			if (SpeedTestApp.debugMode) {
		        		Log.e("socket download", "socket download ended");
		        	}
        		}
        	} else if (testType == 0) {
        		URL url = new URL(serverItem.getHost());
        		
        		if (SpeedTestApp.debugMode) {
	        		Log.e("http download", "http download host: " + serverItem);
	        	}
        		
        		// The request line carries only the URL path, so a query string is not sent, and
        		// the connect always uses port 80 whatever port the URL names.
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
        		
        		if (SpeedTestApp.debugMode) {
	        		Log.e("http download", "http download header created");
	        	}
        		
        		new TestMonitor();
        		
        		// repeat drives the outer loop and becomes true again only when a connection has
        		// read up to its cut-off.
        		boolean repeat = true;
        		boolean reconnect = true;
        		
        		while (repeat && !stopFlag && checkStopCondition()) {
	        		reconnect = false;
	        		
	        		if (SpeedTestApp.debugMode) {
		        		Log.e("http download", "http download connecting...");
		        	}
	        		
	        		socket = new Socket();
	        		socket.connect(new InetSocketAddress(url.getHost(), 80), (int)(3000 * socketTimeout));
	        
	        		if (socket.isConnected()) {
	        			if (SpeedTestApp.debugMode) {
	    	        		Log.e("http download", "http download connected");
	    	        	}
	        			
	        			BufferedWriter wr = new BufferedWriter(new OutputStreamWriter(socket.getOutputStream(), "UTF-8"));
		        		
		        	    if (SpeedTestApp.debugMode) {
			        		Log.e("http download", "http download streams created");
		        	    }
		        	    
		        	    wr.write(head);
						wr.flush();
						
						if (SpeedTestApp.debugMode) {
							Log.e("http download", "http download after first write");
						}
						
		        	    String line;
			        	// Used when the reply has no Content-Length line or a non-numeric one:
			        	// 104,857,600 bytes.
			        	int contentLength = 100 * 1048576;
		        	    
		        		BufferedReader rd = new BufferedReader(new InputStreamReader(socket.getInputStream(), "UTF-8"));
		                	
		        		while ((line = rd.readLine()) != null) {
		        			// A blank line ends the headers, so a reply without Content-Length
		        			// keeps its body for the read below.
		        			if (line.isEmpty()) break;
		        			if (line.contains("Content-Length: ")) {
		        				String lenStr = line.replace("Content-Length: ", "");
		        				if (SpeedtestApi.isNumeric(lenStr)) {
		        					contentLength = Integer.valueOf(lenStr);
		        					break;
		        				} else {
		        					contentLength = 100 * 1048576;
		        					break;
		        				}
		        			}
		                } 
		        		
		        		if (SpeedTestApp.debugMode) {
			        		Log.e("http download", "http download contentLength: " + contentLength);
			        	}
		        		
		                DataInputStream in = new DataInputStream(socket.getInputStream());	                
		                
		                byte[] buffer = new byte[8192];
		                int bufferRead = 0;
		                int readResult = 0;
		                
		                if (SpeedTestApp.debugMode) {
			        		Log.e("http download", "http download downloading...");
			        	}
		                
		                // Reading stops 1,000,000 bytes short of the announced length, or halfway
		                // through a shorter body, and the outer loop then reconnects and requests the
		                // same path again. One URL keeps feeding data until the time or data limit
		                // ends the test. With Content-Length 10,000,000, reading ends once 9,000,000
		                // or more bytes are in.
		                int cutOff = contentLength - Math.min(1000000, contentLength / 2);
		                while ((readResult = in.read(buffer)) > 0 && !stopFlag && checkStopCondition() &&
		                		bufferRead < cutOff && contentLength > 0) {
		                	synchronized (DownloadTest.class) {
			                	if (DownloadTest.getTestDataSize() == 0) {
			                		dataStartTime = System.currentTimeMillis();
			                	}
		                	
			                	testDataSize += readResult;
		                	}
		                	// bufferRead counts this connection only, while testDataSize counts
		                	// every thread.
		                	bufferRead += readResult;
		                }	                
		                
		                wr.close();
		                rd.close();
		                in.close();
		                
		                if (socket != null && socket.isConnected()) {
		                	socket.close();
		                }
		                
	        			if (SpeedTestApp.debugMode) {
			        		Log.e("http download", "http download ended");
			        	}
	        			
	        			// Only reaching the cut-off reconnects; a stop, a limit, end of stream or
	        			// a non-positive length ends this thread's download.
	        			if (bufferRead >= cutOff && contentLength > 0) {
	        				reconnect = true;
	        				if (SpeedTestApp.debugMode) {
			        			Log.e("http download", "http download reconnect");
			        		}
	        			}
	        		}
	        		
	        		repeat = reconnect;
        		}
        	}
        } catch (IOException e) {
        	if (SpeedTestApp.debugMode) {
        		Log.e("download exception", "download exception: " + e.getLocalizedMessage());
        	}
        } finally {
        	SpeedtestApi.closeQuietly(socket);
        }
    }
    
	/**
	 * Runs download on this thread and clears running when it returns; the clock fields are reset
	 * here only when no instance remains counted.
	 */
	@Override
	public void run() {
		
		if (SpeedTestApp.debugMode) {
			Log.e("download", "download start run thread: " + threadId);
		}
		
		running = true;
		
		download();
		
		if (instanceCount == 0) {
			startTime = 0;
			dataStartTime = 0;
			initialRxBytes = 0;
		}
		
		running = false;
		
		if (SpeedTestApp.debugMode) {
			Log.e("download", "download end run thread: " + threadId);
		}
	}

}
