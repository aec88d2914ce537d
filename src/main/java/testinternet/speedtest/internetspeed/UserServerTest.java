/*
 * Measures latency to one chosen server on its own thread and records it in the UserServerItem. In
 * socket mode it sends two "Z" lines over one connection and adds half of each round trip when the
 * reply contains "A"; in HTTP mode it times one GET on port 80 until the status line arrives. Both
 * modes also read a number from the reply into the static minLatency and maxLatency, which every
 * instance shares and every constructor resets. A failed connection, bad reply or timeout leaves
 * latency at -2.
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

public class UserServerTest implements Runnable {
    boolean running, socketTesting;
    UserServerItem userServer;
    Context context;
    /**
     * 0 means not yet set: the next value read replaces it in either check.
     */
    static int minLatency, maxLatency;

    //constructor
    public UserServerTest(boolean socketTestingValue, UserServerItem userServerValue, Context contextValue) {
        socketTesting = socketTestingValue;
        userServer = userServerValue;
        context = contextValue;
        running = true;

        // Static, so constructing a test for another server clears the range gathered by earlier
        // ones.
        minLatency = 0;
        maxLatency = 0;
    }

    //test latency
    @Override
    public void run() {
        int readValue;

        running = true;
        long startTime, endTime;
        URL url;
        int socketPort;

        // Resets before measuring so addToLatency starts from 0 in socket mode and a result from
        // an earlier run is not kept.
        userServer.setLatency(-1);

        // Connect and read timeouts are both 3000 * socketTimeout ms.
        float socketTimeout = SettingsUtils.getSocketTimeout(SpeedTestApp.getAppContext());

        if (SpeedTestApp.debugMode) Log.e("user server test" + (socketTesting ? " SOCKET" : " HTTP"), "user server test: " + userServer);

        //socket
        if (socketTesting) {
            Socket socket = null;
            try {
                url = new URL(userServer.getServer().getHost());
                socketPort = userServer.getServer().getPort();

                socket = new Socket();
                BufferedWriter out;
                BufferedReader in;
                String readLine;

                if (SpeedTestApp.debugMode) Log.e("user server test SOCKET", "user server test connecting to server: " + userServer);

                socket.connect(new InetSocketAddress(url.getHost(), socketPort), (int) (3000 * socketTimeout));
                // A reply that does not come within the same time ends the test with -2.
                socket.setSoTimeout((int) (3000 * socketTimeout));

                if (socket.isConnected()) {
                    if (SpeedTestApp.debugMode) Log.e("user server test SOCKET", "user server test connected to server: " + userServer);

                    out = new BufferedWriter(new OutputStreamWriter(socket.getOutputStream(), "UTF-8"));
                    in = new BufferedReader(new InputStreamReader(socket.getInputStream(), "UTF-8"));

                    // Two rounds; the stored latency is the sum of two half round trips, roughly
                    // one average round trip.
                    for (int i = 0; i < 2; i++) {
                        startTime = System.currentTimeMillis();

                        //write command to server
                        out.write("Z\n");
                        out.flush();

                        //read data from server
                        readLine = in.readLine();

                        if ((readLine != null) && (readLine.indexOf("A") != -1)) {
                            endTime = System.currentTimeMillis();

                            if (SpeedTestApp.debugMode) Log.e("user server test SOCKET", "user server test latency " + i + ": " + (endTime - startTime) + " [ms]" + " server: " + userServer);

                            // Long division truncates before Math.round, so a 41 ms round trip
                            // adds 20. Example: rounds of 40 and 60 ms give 20 + 30 = 50.
                            userServer.addToLatency((Math.round((endTime - startTime) / 2)));

                            readValue = 0;
                            // The reply with every "A" removed is the number read; a blank or
                            // non-numeric remainder leaves readValue at 0.
                            readLine = readLine.replace("A", "");

                            if (!TextUtils.isEmpty(readLine))
                                if (SpeedtestApi.isNumeric(readLine))
                                    readValue = Integer.valueOf(readLine);

                            // A readValue of 0 can overwrite minLatency, which then counts as
                            // unset for the next value.
                            if ((readValue > maxLatency) || (maxLatency == 0))
                                maxLatency = readValue;

                            if ((readValue < minLatency) || (minLatency == 0))
                                minLatency = readValue;
                        } else {
                            if (SpeedTestApp.debugMode) Log.e("user server test SOCKET", "user server test ERROR server: " + userServer);

                            userServer.setLatency(-2);
                            // A failed round leaves -2; a later round must not add its time to that mark.
                            break;
                        }
                    }

                    out.close();
                    in.close();

                    if (socket != null && socket.isConnected())
                        socket.close();
                } else {
                    if (SpeedTestApp.debugMode) Log.e("user server test SOCKET", "user server test ERROR server: " + userServer);

                    userServer.setLatency(-2);
                }
            } catch (IOException io) {
                if (SpeedTestApp.debugMode) Log.e("user server test SOCKET", "user server test ERROR server: " + userServer);

                userServer.setLatency(-2);
            } finally {
                SpeedtestApi.closeQuietly(socket);
            }
        } else {
            //http
            Socket socket = null;
            try {
                url = new URL(userServer.getServer().getHost());
                // HTTP mode ignores the server item's port and uses only the URL's host and path.
                socketPort = 80;
                String path = url.getPath();
                String host = url.getHost();
                String addressUrl = path + " HTTP/1.1\r\n";
                String hostQuery = "Host: " + host + "\r\n";
                String userAgent = "User-Agent: Mozilla/5.0 (Windows NT 6.1; WOW64; rv:45.0) Gecko/20100101 Firefox/45.0\r\n";
                String accept = "Accept: text/html,application/xhtml+xml,application/xml;q=0.9,*/*;q=0.8\r\n";
                String acceptLanguage = "Accept-Language: en-us,en;q=0.5\r\n";
                String acceptEncoding = "Accept-Encoding: gzip,deflate\r\n";
                String acceptCharSet = "Accept-Charset: ISO-8859-1,utf-8;q=0.7,*;q=0.7\r\n";
                String keepAlive = "Keep-Alive: 300\r\n";
                String connection = "Connection: keep-alive\r\n";
                String pragma = "Pragma: no-cache\r\n";
                String cacheControl = "Cache-Control: no-cache\r\n\r\n";

                BufferedWriter out;
                BufferedReader in;

                // The request ends with the blank line carried by cacheControl, which closes the
                // header block.
                String httpRequest = "GET " + addressUrl + hostQuery + userAgent + accept + acceptLanguage + acceptEncoding + acceptCharSet + keepAlive + connection + pragma + cacheControl;

                socket = new Socket();

                if (SpeedTestApp.debugMode) Log.e("user server test HTTP", "user server test connecting to server: " + userServer);

                socket.connect(new InetSocketAddress(url.getHost(), socketPort), (int) (3000 * socketTimeout));
                socket.setSoTimeout((int) (3000 * socketTimeout));

                if (socket.isConnected()) {
                    if (SpeedTestApp.debugMode) Log.e("user server test HTTP", "user server test connected to server: " + userServer);

                    out = new BufferedWriter(new OutputStreamWriter(socket.getOutputStream(), "UTF-8"));
                    in = new BufferedReader(new InputStreamReader(socket.getInputStream(), "UTF-8"));

                    // Timing starts once the connection and streams are ready, so it covers only
                    // sending the request and receiving the status line.
                    startTime = System.currentTimeMillis();

                    //write data to server
                    out.write(httpRequest);
                    out.flush();

                    //read data from server
                    String readLine = in.readLine();

                    if (readLine != null) {
                        endTime = System.currentTimeMillis();

                        if (SpeedTestApp.debugMode) Log.e("user server test HTTP", "user server test latency: " + (endTime - startTime) + " [ms]" + " server: " + userServer);

                        // A single full round trip, not halved as in socket mode.
                        userServer.setLatency(endTime - startTime);

                        // Stays 0 when no "PORT: " line comes before the blank line.
                        readValue = 0;

                        // Reads until the first line containing "PORT: " or the blank line that ends
                        // the headers. The text after that prefix becomes readValue if numeric.
                        do {
                            readLine = in.readLine();

                            if (readLine != null) {
                                if (readLine.isEmpty()) break;

                                if (readLine.contains("PORT: ")) {
                                    readLine = readLine.replace("PORT: ", "");

                                    if (SpeedtestApi.isNumeric(readLine))
                                        readValue = Integer.valueOf(readLine);

                                    break;
                                }
                            }
                        } while (readLine != null);

                        // Same 0-as-unset rule as socket mode.
                        if ((readValue > maxLatency) || (maxLatency == 0))
                            maxLatency = readValue;

                        if ((readValue < minLatency) || (minLatency == 0))
                            minLatency = readValue;
                    } else {
                        if (SpeedTestApp.debugMode) Log.e("user server test HTTP", "user server test ERROR server: " + userServer);

                        userServer.setLatency(-2);
                    }

                    out.close();
                    in.close();

                    if (socket != null && socket.isConnected())
                        socket.close();
                } else {
                    if (SpeedTestApp.debugMode) Log.e("user server test HTTP", "user server test ERROR server: " + userServer);

                    userServer.setLatency(-2);
                }
            } catch (IOException e) {
                // A read timeout surfaces as an IOException and lands here, as do a malformed URL
                // and a refused connection.
                if (SpeedTestApp.debugMode) Log.e("user server test HTTP", "user server test ERROR server: " + userServer);

                userServer.setLatency(-2);
            } finally {
                SpeedtestApi.closeQuietly(socket);
            }
        }

        // running drops to false once the measurement has finished.
        running = false;
    }
}
