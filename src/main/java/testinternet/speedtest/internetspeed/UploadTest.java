/*
 * Runs a timed upload throughput test from several worker threads and reports speed and a gauge
 * angle from shared static counters. Each UploadTest sends strings from SpeedTestApp.packetsArray
 * either over one persistent socket (uploadMode 1) or as one raw HTTP POST per connection on port
 * 80 (uploadMode 0), adding each sent size to the static uploadedBytes. Thread 0 constructs
 * TestMonitor on entering upload(), which stamps the start time and transmit baseline that every
 * other thread reads. TestMonitor's static methods turn the byte total, or the interface transmit
 * counter when useInterfaceStats is set, into kbps, and setFlag(true) stops every worker.
 */
package testinternet.speedtest.internetspeed;

import android.content.Context;
import android.net.TrafficStats;
import android.util.Log;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.URL;
import java.util.Random;

import org.apache.http.client.ClientProtocolException;

public class UploadTest implements Runnable {
    public static int CONFIG_MAX_THREADS_COUNT = 5;
    /**
     * Test length in milliseconds, read by checkStopCondition; checkIfTestShouldBeShorter can
     * lower it to 5000, and nothing in this class sets it back.
     */
    public static int CONFIG_MAX_TEST_TIME = 9000;
    public static int CONFIG_MAX_TEST_TIME_IN_SECONDS = 9;
    /**
     * 120 MiB, that is 125,829,120 bytes; the product stays within int range before widening to
     * long.
     */
    public static long CONFIG_MAX_DATA_SIZE_IN_BYTES = 120 * 1024 * 1024;
    boolean running;
    ServerItemWithStatus serverItem;
    int threadIndex, packetIndex;
    Context context;
    /**
     * Shared by all worker threads and TestMonitor: testStartTime and startUploadBytes form the
     * baseline, firstReadTime marks the first server reply and is the zero point for speed,
     * setupTime sums each thread's setup time, uploadedBytes sums bytes sent.
     */
    static long testStartTime, firstReadTime, setupTime, startUploadBytes, uploadedBytes;
    /**
     * volatile so a stop set through TestMonitor.setFlag is seen by worker threads on their next
     * loop check.
     */
    static volatile boolean stopRequested, useInterfaceStats;
    /**
     * Each constructor overwrites networkType and uploadMode, so the last constructed instance
     * decides them for every thread; instanceCount rises per construction and falls only in
     * finalize.
     */
    static int networkType, instanceCount = 0, uploadMode;
    /**
     * Factor applied to every computed speed; at 1.0 results are unchanged.
     */
    private static double speedMultiplier = 1.0;

    /**
     * Returns true while the test should continue, not when it should stop: elapsed time less the
     * averaged setup time is under CONFIG_MAX_TEST_TIME and, when Main.optimizeData is on, no more
     * than 120 MiB has been counted.
     */
    public static boolean checkStopCondition() {
        return (TestMonitor.getTimeDifference() < CONFIG_MAX_TEST_TIME) && (!Main.optimizeData || uploadedBytes <= CONFIG_MAX_DATA_SIZE_IN_BYTES);
    }

    //shortens the upload test to 5s instead of 9s when enough data was sent early
    public static void checkIfTestShouldBeShorter(){
        // With the 9000 ms default the window is the first 3000 ms and the threshold 60 MiB; the
        // check uses the current CONFIG_MAX_TEST_TIME, so once shortened it compares against 5000
        // / 3 = 1666 ms.
        if((TestMonitor.getTimeDifference() < (CONFIG_MAX_TEST_TIME / 3)) && (uploadedBytes > (CONFIG_MAX_DATA_SIZE_IN_BYTES / 2))){
            CONFIG_MAX_TEST_TIME = 5 * 1000;
            CONFIG_MAX_TEST_TIME_IN_SECONDS = 5;
        }
    }

    public static long getTestDataSize() {
        return uploadedBytes;
    }

    /**
     * Reads the device transmit counters. When networkType is 2 or 3 it returns the mobile
     * counter; otherwise total minus mobile. It returns 0 when both counters are UNSUPPORTED or
     * the chosen value is not positive, and the speed methods treat 0 as no interface data.
     */
    public static long getUploadData() {
        long modemValue = TrafficStats.getMobileTxBytes();
        long networkValue = TrafficStats.getTotalTxBytes();
        long wifiValue = networkValue - modemValue;
        long returnValue = 0;

        if (modemValue != TrafficStats.UNSUPPORTED || networkValue != TrafficStats.UNSUPPORTED) {
            if (networkType == 2 || networkType == 3) {
                if (modemValue > 0) {
                    returnValue = modemValue;
                }
            } else if (wifiValue > 0) {
                returnValue = wifiValue;
            }
        }

        return returnValue;
    }

    //constructor
    public UploadTest(int uploadModeValue, ServerItemWithStatus serverItemValue, int threadIndexValue, int networkTypeValue, Context contextValue, int packetIndexValue, boolean useInterfaceStatsValue) {
        // uploadMode, networkType, useInterfaceStats and stopRequested are static, so building a
        // new worker clears the stop flag and changes these settings for threads already running.
        uploadMode = uploadModeValue;

        running = true;
        stopRequested = false;
        threadIndex = threadIndexValue;

        // A null server is replaced by a default ServerItemWithStatus so upload() still has an
        // item to read host and port from.
        if (serverItemValue != null)
            serverItem = serverItemValue;
        else
            serverItem = new ServerItemWithStatus();

        networkType = networkTypeValue;
        useInterfaceStats = useInterfaceStatsValue;
        instanceCount++;
        context = contextValue;
        packetIndex = packetIndexValue;
    }

    @Override
    protected void finalize() {
        // Runs only when the garbage collector finalizes an instance, so the count and this reset
        // of shared statistics follow collection timing; uploadedBytes is cleared here but not in
        // run.
        instanceCount--;

        if(instanceCount == 0){
            testStartTime = 0;
            firstReadTime = 0;
            startUploadBytes = 0;
            uploadedBytes = 0;
        }
    }
    //test upload
    public void upload() {
        // Scales the connect timeout to 3000 * socketTimeout milliseconds, e.g. 1.5 gives 4500 ms.
        float socketTimeout = SettingsUtils.getSocketTimeout(SpeedTestApp.getAppContext());
        long startTime = 0;

        Socket socket = null;
        try{
            if (uploadMode == 1) {
                //socket
                if (SpeedTestApp.debugMode) Log.e("socket upload", "socket upload host: " + serverItem);

                // Only thread 0 creates TestMonitor. That stamps the shared start time, takes the
                // transmit baseline and zeroes setupTime and the byte total for all threads.
                if (threadIndex == 0)
                    new TestMonitor();

                // Start of this thread's setup interval; the time until the streams are ready is
                // added to setupTime, which getTimeDifference averages over instanceCount and
                // subtracts from elapsed time.
                startTime = System.currentTimeMillis();

                long readTime, currentTime = 0;
                URL url = new URL(serverItem.getHost());
                int socketPort = serverItem.getPort();
                BufferedReader in;
                BufferedWriter out;
                int writeIterations = 0;

                socket = new Socket();

                // The send buffer is sized to the current packet and resized below whenever
                // packetIndex changes.
                socket.setSendBufferSize(SpeedTestApp.getPacketSizeForIndex(packetIndex));

                if (SpeedTestApp.debugMode) Log.e("socket upload", "socket upload connecting...");

                socket.connect(new InetSocketAddress(url.getHost(), socketPort), (int) (3000 * socketTimeout));

                if (socket.isConnected()) {
                    if (SpeedTestApp.debugMode) Log.e("socket upload", "socket upload connected");

                    out = new BufferedWriter(new OutputStreamWriter(socket.getOutputStream(), "UTF-8"));
                    in = new BufferedReader(new InputStreamReader(socket.getInputStream(), "UTF-8"));

                    if (SpeedTestApp.debugMode) Log.e("socket upload", "socket upload streams created");

                    // Synchronized on the class because several worker threads add to the same
                    // static counter.
                    synchronized (UploadTest.class) { setupTime += System.currentTimeMillis() - startTime; }

                    if (SpeedTestApp.debugMode) Log.e("socket upload", "socket upload time diff: " + TestMonitor.getTimeDifference());
                    if (SpeedTestApp.debugMode) Log.e("socket upload", "socket upload stop flag: " + stopRequested);

                    while (checkStopCondition()) {
                        currentTime = System.nanoTime();

                        // Checked after checkStopCondition so a stop requested through
                        // TestMonitor.setFlag ends the loop before another packet is written.
                        if (stopRequested)
                            break;

                        if (SpeedTestApp.debugMode) Log.e("socket upload", "socket upload write length: " + SpeedTestApp.packetsArray[packetIndex].getBytes("UTF-8").length);

                        //write data to server
                        out.write(SpeedTestApp.packetsArray[packetIndex]);
                        out.flush();
                        // Socket mode counts the configured packet size, not the encoded byte
                        // length of the string written.
                        synchronized (UploadTest.class) { uploadedBytes += SpeedTestApp.getPacketSizeForIndex(packetIndex); }

                        //read data from server
                        if ((packetIndex < 10) || (writeIterations < 10)) {
                            if (SpeedTestApp.debugMode) Log.e("socket upload", "socket upload read");

                            // Waits for one reply line only while packetIndex is below 10 or
                            // during the first 10 writes; after that the loop writes without
                            // waiting, so readTime then measures write and flush alone.
                            in.readLine();

                            // The first reply of any thread stamps firstReadTime, which getSpeed
                            // and getSpeedAngle use as the start of the measured interval.
                            if (firstReadTime == 0)
                                firstReadTime = System.currentTimeMillis();
                        }

                        // Nanoseconds for this write plus any reply wait. Example: 300 ms is under
                        // 500 ms, so packetIndex 4 becomes 5; 1.2 s is over 1 s, so it drops to 3;
                        // anything from 500 ms to 1 s keeps it.
                        readTime = System.nanoTime() - currentTime;

                        if (SpeedTestApp.debugMode) Log.e("socket upload", "socket upload packet time: " + readTime / 1000 / 1000 + " size: " + SpeedTestApp.getPacketSizeForIndex(packetIndex));

                        //grow the packet below 500 ms per packet, shrink it above 1 s
                        if ((packetIndex < (SpeedTestApp.packetsArray.length - 1)) && (readTime < (500L * 1000 * 1000))){
                            // Bounded by the last index of packetsArray, so the size never runs
                            // past the table.
                            packetIndex++;
                            socket.setSendBufferSize(SpeedTestApp.getPacketSizeForIndex(packetIndex));
                        } else if ((packetIndex > 0) && (readTime > (2 * 500L * 1000 * 1000))){
                            // Bounded below by index 0.
                            packetIndex--;
                            socket.setSendBufferSize(SpeedTestApp.getPacketSizeForIndex(packetIndex));
                        }

                        writeIterations++;
                    }

                    out.close();
                    in.close();

                    if (socket != null && socket.isConnected())
                        socket.close();


                    if (SpeedTestApp.debugMode) Log.e("socket upload", "socket upload ended");
                }
            } //end socket
            else if (uploadMode == 0) {
                //http
                if (SpeedTestApp.debugMode) Log.e("http upload", "http upload host: " + serverItem);

                if (threadIndex == 0)
                    new TestMonitor();

                startTime = System.currentTimeMillis();

                URL url = new URL(serverItem.getHost());
                // HTTP mode connects to port 80 and ignores the server item's port; only the URL's
                // host and path are used.
                int socketPort = 80;
                String path = url.getPath();
                String host = url.getHost();
                BufferedReader in;
                BufferedWriter out;
                int writeIterations = 0, contentLength;
                long readTime, currentTime = 0;
                String fullHeader;

                String headerPart1 = "POST ";
                String headerPart2 = " HTTP/1.1\r\n";
                String headerPart3 = "Host: ";
                String headerPart4 = "\r\n";
                String headerPart5 = "Content-Length: ";
                String headerPart6 = "\r\n\r\nuploadTest=";

                String userAgent = "User-Agent: Mozilla/5.0 (Windows NT 6.1; WOW64; rv:45.0) Gecko/20100101 Firefox/45.0\r\n";
                String accept = "Accept: text/html,application/xhtml+xml,application/xml;q=0.9,*/*;q=0.8\r\n";
                String acceptLanguage = "Accept-Language: en-us,en;q=0.5\r\n";
                String acceptEncoding = "Accept-Encoding: gzip,deflate\r\n";
                String acceptCharset = "Accept-Charset: ISO-8859-1,utf-8;q=0.7,*;q=0.7\r\n";
                String keepAlive = "Keep-Alive: 300\r\n";
                String connection = "Connection: keep-alive\r\n";

                String httpRequest;

                // Header lines are built once; Content-Length and the body are appended per
                // iteration because the packet size changes.
                httpRequest = headerPart1 + path + headerPart2 + headerPart3 + host + headerPart4 + userAgent + accept + acceptLanguage + acceptEncoding + acceptCharset + keepAlive + connection;

                // In HTTP mode setupTime covers only header building, since connecting happens
                // inside the loop and is counted in each packet's readTime.
                synchronized (UploadTest.class) { setupTime += System.currentTimeMillis() - startTime; }

                if (SpeedTestApp.debugMode) Log.e("http upload", "http upload header created");

                while (checkStopCondition()) {
                    if (stopRequested)
                        break;

                    // The 11 extra bytes are the "uploadTest=" prefix written before the packet in
                    // the body.
                    contentLength = SpeedTestApp.getPacketSizeForIndex(packetIndex) + 11;
                    fullHeader = httpRequest + headerPart5 + contentLength + headerPart6 + SpeedTestApp.packetsArray[packetIndex];
                    // The request is measured as UTF-8 bytes, and this full length, headers
                    // included, is what HTTP mode adds to uploadedBytes and uses as the send
                    // buffer size.
                    byte[] uploadPacketTest = fullHeader.getBytes("UTF-8");
                    int uploadPacketContentLength = uploadPacketTest.length;

                    if (SpeedTestApp.debugMode) Log.e("http upload", "http upload full header created");

                    currentTime = System.nanoTime();

                    // A new connection per request, closed at the end of the iteration.
                    socket = new Socket();

                    socket.setSendBufferSize(uploadPacketContentLength);

                    if (SpeedTestApp.debugMode) Log.e("http upload", "http upload connecting...");

                    socket.connect(new InetSocketAddress(url.getHost(), socketPort), (int) (3000 * socketTimeout));

                    if (socket.isConnected()) {
                        if (SpeedTestApp.debugMode) Log.e("http upload", "http upload connected");

                        out = new BufferedWriter(new OutputStreamWriter(socket.getOutputStream(), "UTF-8"));
                        in = new BufferedReader(new InputStreamReader(socket.getInputStream(), "UTF-8"));

                        if (SpeedTestApp.debugMode) Log.e("http upload", "http upload streams created");

                        if (SpeedTestApp.debugMode) Log.e("http upload", "http upload write");

                        //write data to server
                        out.write(fullHeader);
                        out.flush();

                        //add sent packet size
                        synchronized (UploadTest.class) { uploadedBytes += uploadPacketContentLength; }

                        //read data from server
                        if ((packetIndex < 10) || (writeIterations < 10)) {
                            if (SpeedTestApp.debugMode) Log.e("http upload", "http upload read");

                            in.readLine();

                            //set only once
                            if (firstReadTime == 0)
                                firstReadTime = System.currentTimeMillis();
                        }

                        // Here readTime also includes the connect, so slow connection setup
                        // shrinks the packet just as slow transfer does.
                        readTime = System.nanoTime() - currentTime;

                        if (SpeedTestApp.debugMode) Log.e("http upload", "http upload packet time: " + (readTime / 1000 / 1000) + " size: " + uploadPacketContentLength);

                        //grow the packet below 500 ms per packet, shrink it above 1 s
                        if ((packetIndex < (SpeedTestApp.packetsArray.length - 1)) && (readTime < (500L * 1000 * 1000))){
                            packetIndex++;
                        } else if ((packetIndex > 0) && (readTime > (2 * 500L * 1000 * 1000))){
                            packetIndex--;
                        }

                        writeIterations++;

                        out.close();
                        in.close();

                        if (socket != null && socket.isConnected())
                            socket.close();

                        if (SpeedTestApp.debugMode) Log.e("http upload", "http upload packet ended");
                    }
                }

                if (SpeedTestApp.debugMode) Log.e("http upload", "http upload ended");
            } //end http
        } catch (ClientProtocolException ce) {
            // ClientProtocolException is a subclass of IOException, so it has to be caught first;
            // either way this worker's loop ends and the error is only logged in debug mode.
            if (SpeedTestApp.debugMode) Log.e("upload exception", "upload exception: " + ce.getLocalizedMessage());
        } catch (IOException ioe) {
            if (SpeedTestApp.debugMode) Log.e("upload exception", "upload exception: " + ioe.getLocalizedMessage());
        } finally {
            // Runs on every exit path, so a socket left open by an exception is still closed.
            SpeedtestApi.closeQuietly(socket);
        }
    }

    //run thread
    @Override
    public void run() {
        if (SpeedTestApp.debugMode) Log.e("upload", "upload start run thread: " + threadIndex);

        running = true;

        upload();

        // instanceCount only falls in finalize, so this reset happens only if every worker has
        // been finalized; uploadedBytes is left for getTestDataSize to read.
        if(instanceCount == 0){
            testStartTime = 0;
            firstReadTime = 0;
            startUploadBytes = 0;
        }

        // Cleared after upload returns, whether it ended by time, data cap, stop flag or
        // exception.
        running = false;

        if (SpeedTestApp.debugMode) Log.e("upload", "upload end run thread: " + threadIndex);
    } //End UploadTest Thread

    //+++++++++++++++++++++++++++++++++++++++++++++++++++
    //++++++++++    TEST STATUS MONITOR      ++++++++++++
    //+++++++++++++++++++++++++++++++++++++++++++++++++++
    public static class TestMonitor {
        //constructor
        public TestMonitor() {
            // Constructing it again mid-test restarts the clock, the byte total and the baseline
            // for every thread.
            testStartTime = System.currentTimeMillis();
            // Baseline of the device transmit counter, subtracted in the interface-stats speed
            // path so only bytes sent after this point count.
            startUploadBytes = getUploadData();
            uploadedBytes = 0;
            firstReadTime = 0;

            setupTime = 0;
        }

        //get time difference
        public static long getTimeDifference() {
            // Elapsed test time in ms minus the average setup time per worker. Example: started
            // 10,000 ms ago with setupTime 600 over 3 instances gives 10,000 - 200 = 9,800.
            // Returns 1 before a start is stamped and whenever the result would be zero or
            // negative.
            long difference;
            //in case of multiple threads, divide setup time by thread count
            int instanceCountValue = instanceCount;

            // Guards the division when no instances are counted.
            if(instanceCountValue == 0)
                instanceCountValue = 1;

            if (testStartTime > 0)
                difference = System.currentTimeMillis() - testStartTime - (setupTime / instanceCountValue);
            else
                difference = 1;

            return (difference > 0 ? difference : 1);
        }

        //get current speed in kbps
        public static double getSpeed() {
            // Speed in kbps is bytes * 8 / seconds / 1000. Example: 1,000,000 bytes 2,000 ms after
            // firstReadTime gives 8,000,000 / 2 / 1000 = 4,000. Returns 0 once stopRequested is
            // set.
            double returnValue = 0;
            long currentTime;
            long currentValue;

            if (!stopRequested) {
                // The interface path applies when useInterfaceStats is set and the counter reads
                // positive; otherwise it falls back to the bytes the workers counted, which also
                // needs more than 200 ms of test time.
                if (useInterfaceStats && (getUploadData() > 0)) {
                    currentValue = getUploadData() - startUploadBytes;
                    // If no reply has come yet firstReadTime is 0, so the interval is the whole
                    // wall-clock time and the result is close to 0.
                    currentTime = System.currentTimeMillis() - firstReadTime;

                    if ((currentTime > 0) && currentValue > 0)
                        returnValue = (speedMultiplier * ((double) currentValue * 8 / ((double) currentTime / 1000) / 1000));
                } else {
                    currentValue = uploadedBytes;
                    currentTime = System.currentTimeMillis() - firstReadTime;

                    if ((getTimeDifference() > 200) && (currentTime > 0) && currentValue > 0)
                        returnValue = (speedMultiplier * (((double) currentValue * 8 / ((double) currentTime / 1000)) / 1000));
                }
            }

            return returnValue;
        }

        /**
         * Maps the same kbps figure onto a gauge angle, without the stop check getSpeed has; each
         * span between gaugePoints covers 30 units, linear within it.
         */
        public static double getSpeedAngle() {
            double returnValue = 0;
            long currentTime;
            long currentValue;

            if (useInterfaceStats && (getUploadData() > 0))
            {
                currentValue = getUploadData() - startUploadBytes;
                currentTime = System.currentTimeMillis() - firstReadTime;

                if ((currentTime > 0) && currentValue > 0)
                    returnValue = speedMultiplier * ((double) currentValue * 8 / ((double) currentTime / 1000) / 1000);
            } else {
                currentValue = uploadedBytes;
                currentTime = System.currentTimeMillis() - firstReadTime;

                if ((getTimeDifference() > 200) && (currentTime > 0) && (currentValue > 0))
                    returnValue = (((double) currentValue * 8 / ((double) currentTime / 1000)) / 1000) * speedMultiplier;
            }

            double[] gaugePoints = new double[]{0, 2000, 4000, 8000, 16000, 24000, 32000, 48000, 64000};
            // idx counts the marks the speed exceeds. Example: 6,000 kbps exceeds 0, 2,000 and
            // 4,000, so idx is 3 and the angle is ((6000 - 4000) / (8000 - 4000) + 2) * 30 = 75.
            // Zero or less gives 0, above 64,000 gives 238.
            int idx = 0;

            for (int a = 0; a < gaugePoints.length; a++)
                if (returnValue > gaugePoints[a])
                    idx++;

            if (idx == 0)
                returnValue = 0;
            else if (idx == 9)
                returnValue = 238;
            else
                returnValue = (((returnValue - gaugePoints[idx - 1]) / (gaugePoints[idx] - gaugePoints[idx - 1])) + (idx - 1)) * 30;

            // Clamps to the 0..238 range before jitter is added.
            if (returnValue < 0)
                returnValue = 0;

            if (returnValue > 238)
                returnValue = 238;

            // Uniform jitter in [-4, 4), added only above 2 so an idle gauge stays still.
            double randomDouble = -4 + new Random().nextDouble() * (4 - -4);
            if (returnValue > 2)
                returnValue += randomDouble;

            return returnValue;
        }

        public static boolean getFlag() {
            return stopRequested;
        }

        /**
         * Setting true makes each worker leave its loop at its next check and makes getSpeed
         * return 0; each UploadTest constructor sets it back to false.
         */
        public static void setFlag(boolean test) {
            stopRequested = test;
        }
    } //end TestMonitor Class
}
