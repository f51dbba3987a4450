/*
 * Stand-in for the game's ad-info server that ShowOpenLocalAdsDialog asks (that server is not here):
 * a plain HTTP server on 127.0.0.1. POST /iosFile/getInfo takes the client's JSON, checks its
 * "sign" (MD5 of the other fields as sorted "key=value&" pairs followed by the secret both sides
 * share) and answers {"code":200,"msg":…,"data":{url, verticalUrl, downloadUrl, time}} with the ad
 * it was given, or code 401 with msg "sign error". Point the SDK at it with the setting
 * sdk.ads.api.url (NewApi.adsApiUrl()).
 */
package com.caldavel.standin;

import android.util.Log;

import org.json.JSONObject;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.Iterator;
import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;

public class AdsInfoServer {
    private static final String TAG = "AdsInfoServer";
    /** The JSON bodies received, in order. */
    public final BlockingQueue<String> received = new LinkedBlockingQueue<>();
    private final String secret;
    /** The ad it answers with; a test may change it before the client asks. */
    public final JSONObject ad = new JSONObject();
    private ServerSocket serverSocket;

    /**
     * @param secret      the key shared with the client
     * @param videoUrl    the ad video ("url" and "verticalUrl")
     * @param downloadUrl the page the ad leads to
     * @param seconds     the watch time ("time", whole seconds)
     */
    public AdsInfoServer(String secret, String videoUrl, String downloadUrl, int seconds) throws Exception {
        this.secret = secret;
        ad.put("url", videoUrl);
        ad.put("verticalUrl", videoUrl);
        ad.put("downloadUrl", downloadUrl);
        ad.put("time", String.valueOf(seconds));
    }

    /** Starts the server on a free port and returns its address, e.g. "http://127.0.0.1:40123". */
    public String startAndGetUrl() throws IOException {
        serverSocket = new ServerSocket(0, 16, InetAddress.getByName("127.0.0.1"));
        Thread thread = new Thread(new Runnable() {
            @Override
            public void run() {
                while (!serverSocket.isClosed()) {
                    try (Socket socket = serverSocket.accept()) {
                        serve(socket);
                    } catch (Exception e) {
                        Log.i(TAG, "closed: " + e);
                    }
                }
            }
        }, TAG);
        thread.setDaemon(true);
        thread.start();
        return "http://127.0.0.1:" + serverSocket.getLocalPort();
    }

    public void stop() throws IOException {
        serverSocket.close();
    }

    private void serve(Socket socket) throws Exception {
        InputStream in = socket.getInputStream();
        String requestLine = readLine(in);
        int length = 0;
        for (String line = readLine(in); !line.isEmpty(); line = readLine(in)) {
            if (line.toLowerCase().startsWith("content-length:")) {
                length = Integer.parseInt(line.substring(15).trim());
            }
        }
        byte[] body = new byte[length];
        int read = 0;
        while (read < length) {
            int n = in.read(body, read, length - read);
            if (n < 0) break;
            read += n;
        }
        String json = new String(body, 0, read, StandardCharsets.UTF_8);
        int status = 200;
        JSONObject answer = new JSONObject();
        if (requestLine == null || !requestLine.startsWith("POST /iosFile/getInfo ")) {
            status = 404;
            answer.put("code", 404).put("msg", "not found");
        } else {
            received.add(json);
            JSONObject request = new JSONObject(json);
            if (sign(request).equals(request.optString("sign"))) {
                answer.put("code", 200).put("msg", "success").put("data", ad);
            } else {
                answer.put("code", 401).put("msg", "sign error");
            }
        }
        Log.i(TAG, requestLine + " -> " + answer.optInt("code"));
        byte[] out = answer.toString().getBytes(StandardCharsets.UTF_8);
        OutputStream os = socket.getOutputStream();
        os.write(("HTTP/1.1 " + status + (status == 200 ? " OK" : " Not Found") + "\r\nContent-Type: application/json; charset=utf-8\r\n"
                + "Content-Length: " + out.length + "\r\nConnection: close\r\n\r\n").getBytes(StandardCharsets.UTF_8));
        os.write(out);
        os.flush();
    }

    /** One header line (ISO-8859-1) without its CR LF; "" at the end of the stream. */
    private static String readLine(InputStream in) throws IOException {
        StringBuilder line = new StringBuilder();
        for (int c = in.read(); c >= 0 && c != '\n'; c = in.read()) {
            if (c != '\r') line.append((char) c);
        }
        return line.toString();
    }

    /** MD5 (lower-case hex) of "k1=v1&k2=v2&…" over the sorted keys other than "sign", then the secret. */
    private String sign(JSONObject request) throws Exception {
        Map<String, String> sorted = new TreeMap<>();
        for (Iterator<String> keys = request.keys(); keys.hasNext(); ) {
            String key = keys.next();
            if (!"sign".equals(key)) {
                sorted.put(key, request.optString(key));
            }
        }
        StringBuilder text = new StringBuilder();
        for (Map.Entry<String, String> entry : sorted.entrySet()) {
            text.append(entry.getKey()).append('=').append(entry.getValue()).append('&');
        }
        text.append(secret);
        StringBuilder hex = new StringBuilder();
        for (byte b : MessageDigest.getInstance("MD5").digest(text.toString().getBytes(StandardCharsets.UTF_8))) {
            hex.append(String.format("%02x", b & 0xff));
        }
        return hex.toString();
    }
}
