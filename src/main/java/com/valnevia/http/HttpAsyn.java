/*
 * Runs HTTP requests on a new background thread and reports the outcome on the Android main
 * thread. The static get and post overloads all pass into one of two http_Async methods. Each
 * creates a fresh HttpAsyn, builds its main-looper Handler on the calling thread, and starts a
 * thread that calls the matching http_Sync. The Map variant sends form-encoded parameters, in the
 * query for GET and in the body otherwise, while the JSON variant sends the object's text as the
 * body. http_Sync posts a Message whose what is 200 with the body, or -1 with a status line or
 * error text, and the Handler turns it into onSuccess or onFinish.
 */
package com.valnevia.http;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.Log;

import java.io.BufferedWriter;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.Map;
import java.util.Set;

import org.json.JSONObject;

public class HttpAsyn {
    /**
     * Log tag used by dumpD for every debug line.
     */
    static final String TAG = "MS";
    /**
     * Built lazily by getHandler; because every request creates its own HttpAsyn, each request
     * gets its own Handler bound to its own callback.
     */
    Handler handler;

    /**
     * Sends the JSON text as a POST body with Content-type application/json and no extra headers.
     */
    public static void post(String url, JSONObject param, HttpAsynCallback call) {
        http_Async(url, "POST", param, null, call);
    }
    public static void post(String url, Map<String, Object> param, HttpAsynCallback call) {
        http_Async(url, "POST", param, null, call);
    }
    /**
     * The parameters end up in the URL query, since a GET through http_Sync writes no body.
     */
    public static void get(String url, Map<String, Object> param, HttpAsynCallback call) {
        http_Async(url, "GET", param, null, call);
    }
    public static void post(String url, Map<String, Object> param, Map<String, String> headMap, HttpAsynCallback call) {
        http_Async(url, "POST", param, headMap, call);
    }
    public static void get(String url, Map<String, Object> param, Map<String, String> headMap, HttpAsynCallback call) {
        http_Async(url, "GET", param, headMap, call);
    }

    public static void http_Async(final String url, final String httpMethod, final Map<String, Object> requestBody, final Map<String, String> requestHeader, final HttpAsynCallback call) {
        // The handler is built here on the caller's thread before the worker starts, so the worker
        // only sends to an existing Handler and this method returns at once.
        final HttpAsyn HA = new HttpAsyn();
        final Handler h = HA.getHandler(call);
        new Thread(new Runnable() {
            public void run() {
                HA.http_Sync(url, httpMethod, requestBody, requestHeader, h);
            }
        }).start();
    }
    public static void http_Async(final String url, final String httpMethod, final JSONObject requestBody, final Map<String, String> requestHeader, final HttpAsynCallback call) {
        final HttpAsyn HA = new HttpAsyn();
        final Handler h = HA.getHandler(call);
        new Thread(new Runnable() {
            public void run() {
                HA.http_Sync(url, httpMethod, requestBody, requestHeader, h);
            }
        }).start();
    }
    /**
     * Encodes the text as UTF-8; a null text sends an empty body. A body that cannot be sent
     * throws, so the request fails instead of going out without it.
     */
    public void write(HttpURLConnection HttpConn, String text) throws IOException {
        OutputStream OP = null;
        BufferedWriter writer = null;
        try {
            OP = HttpConn.getOutputStream();
            writer = new BufferedWriter(new OutputStreamWriter(OP, "UTF-8"));
            writer.write(text != null ? text.intern() : "");
            // Closing the writer pushes its buffered characters into the connection's stream
            // before the flush.
            writer.close();
            OP.flush();
        } catch (Exception e) {
            throw e;
        }
    }

    public void http_Sync(String url, String httpMethod, Map<String, Object> requestBody, Map<String, String> requestHeader, Handler handler) {
        StringBuilder sb = new StringBuilder();
        try {
            StringBuilder TmpParam = new StringBuilder();

            // Joins entries as key=value pairs separated by '&' in the map's iteration order, values
            // URL-encoded, e.g. {a=1, b=x y} gives "a=1&b=x+y". A null value makes toString throw.
            Set<Map.Entry<String, Object>> set = requestBody.entrySet();
            for (Map.Entry<String, Object> e : set) {
                TmpParam.append(e.getKey() + "=" + URLEncoder.encode(e.getValue().toString(), "UTF-8") + "&");
            }

            // An empty map skips this block, so a GET URL stays unchanged and a POST sends an
            // empty body.
            if (TmpParam.length() > 0) {
                // Drops the trailing separator: "a=1&b=x+y&" becomes "a=1&b=x+y".
                TmpParam.deleteCharAt(TmpParam.lastIndexOf("&"));
                dumpD(TmpParam.toString());
                // A GET has no body, so its parameters go in the query: "/list?page=2&size=15".
                if ("GET".equals(httpMethod)) {
                    url += (url.contains("?") ? "&" : "?") + TmpParam;
                }
            }

            URL urlTmp = new URL(url);
            HttpURLConnection httpConn = (HttpURLConnection) urlTmp.openConnection();//建立连接
            httpConn.setInstanceFollowRedirects(true);
            // Only the connect phase is limited, to 1000 ms; the read timeout keeps the
            // connection's default.
            httpConn.setConnectTimeout(1000);
            httpConn.setRequestMethod(httpMethod);
            httpConn.setDoOutput("POST".equals(httpMethod));
            // Set before the caller's headers, so a requestHeader entry with this exact name
            // replaces it.
            httpConn.setRequestProperty("Content-type", "application/x-www-form-urlencoded");

            // Headers must be set before the connection is opened
            if( requestHeader != null )
                for (Map.Entry para : requestHeader.entrySet()) {
                    httpConn.setRequestProperty((String)para.getKey(), (String)para.getValue());
                }

            httpConn.connect();

            // A GET carries its parameters in the query and has no body.
            if (!"GET".equals(httpMethod)) {
                write(httpConn, TmpParam.toString());
            }

            // Only 200 counts as success; any other status, even 201 or 204, goes to the else
            // branch and reaches onFinish as, for example, "404,Message: Not Found".
            if (httpConn.getResponseCode() == 200) {//判断状态码，是否是200，成功了
                InputStream IS = httpConn.getInputStream();//得到输入流，在这里读取连接的实体
                ByteArrayOutputStream BOS = new ByteArrayOutputStream();//字节数组流，用来接收数据,再转为字符串
                byte[] buffer = new byte[1024];
                int leng = 0;
                // Reads up to 1024 bytes per call until read returns -1 at the end of the stream,
                // copying each chunk into BOS.
                while ((leng = IS.read(buffer)) != -1) {//字符流转化成字符串
                    BOS.write(buffer, 0, leng);
                    sb.append(new String(buffer, 0, leng));
                }
                BOS.flush();//刷到一部的字节数组当中;
                IS.close();
                Message msg = Message.obtain();
                msg.what = 200;
                // The collected bytes are decoded with the platform default charset, which is
                // UTF-8 on Android.
                msg.obj = BOS.toString();
                handler.sendMessage(msg);
            } else {
                Message msg = Message.obtain();
                msg.what = -1;
                msg.obj = httpConn.getResponseCode()+","+"Message: "+httpConn.getResponseMessage();
                handler.sendMessage(msg);
            }
            httpConn.disconnect();
        } catch (Exception e) {
            // Any exception ends here: it is logged and reaches onFinish with -1 and the error text.
            dumpD(e.toString());
            e.printStackTrace();
            handler.sendMessage(handler.obtainMessage(-1, e.toString()));
        }
    }

    public void http_Sync(String url, String httpMethod, JSONObject requestBody, Map<String, String> requestHeader, Handler handler) {
        StringBuilder sb = new StringBuilder();
        // Read before the try, so a null requestBody throws here on the worker thread and no
        // message is sent to the handler.
        String params = requestBody.toString();
        try {

            URL urlTmp = new URL(url);
            HttpURLConnection httpConn = (HttpURLConnection) urlTmp.openConnection();//建立连接
            httpConn.setInstanceFollowRedirects(true);
            httpConn.setConnectTimeout(1000);
            httpConn.setRequestMethod(httpMethod);
            httpConn.setDoOutput("POST".equals(httpMethod));
            httpConn.setRequestProperty("Content-type", "application/json");

            // Headers must be set before the connection is opened
            if( requestHeader != null )
                for (Map.Entry para : requestHeader.entrySet()) {
                    httpConn.setRequestProperty((String)para.getKey(), (String)para.getValue());
                }

            httpConn.connect();

            // Unlike the Map variant, the JSON text is written whatever the method is.
            write(httpConn, params);

            if (httpConn.getResponseCode() == 200) {//判断状态码，是否是200，成功了
                InputStream IS = httpConn.getInputStream();//得到输入流，在这里读取连接的实体
                ByteArrayOutputStream BOS = new ByteArrayOutputStream();//字节数组流，用来接收数据,再转为字符串
                byte[] buffer = new byte[1024];
                int leng = 0;
                while ((leng = IS.read(buffer)) != -1) {//字符流转化成字符串
                    BOS.write(buffer, 0, leng);
                    sb.append(new String(buffer, 0, leng));
                }
                BOS.flush();//刷到一部的字节数组当中;
                IS.close();
                Message msg = Message.obtain();
                msg.what = 200;
                msg.obj = BOS.toString();
                handler.sendMessage(msg);
            } else {
                Message msg = Message.obtain();
                msg.what = -1;
                msg.obj = httpConn.getResponseCode()+","+"Message: "+httpConn.getResponseMessage();
                handler.sendMessage(msg);
            }
            httpConn.disconnect();
        } catch (Exception e) {
            dumpD(e.toString());
            e.printStackTrace();
            handler.sendMessage(handler.obtainMessage(-1, e.toString()));
        }
    }


    private Handler getHandler(HttpAsynCallback call) {
        // Creates the Handler once per instance on the main looper, so handleMessage and both
        // callbacks run on the main thread no matter which thread sent the message.
        if (handler == null) {
            handler = new Handler(Looper.getMainLooper()) { // Main_Handler run in Main_Thread
                @Override
                public void handleMessage(Message msg) {
                    super.handleMessage(msg);
                    // Concatenation turns a null obj into the text "null" instead of throwing.
                    String s = "" + msg.obj;
                    if (msg.what == 200) {
                        // onSuccess always receives 200; every other what, which http_Sync sets to
                        // -1, goes to onFinish.
                        call.onSuccess(msg.what,s);
                    }else {
                        call.onFinish(msg.what,s);
                    }
                }// [2] Respond call to call functions of onSuccess() || onFinish()
            };
        }
        return  handler;
    }
    /**
     * Writes to logcat at debug level under TAG; used for the encoded parameters and for caught
     * exceptions.
     */
    private void dumpD(final String text){ // Debug print
        Log.d(TAG, text);
    }
}
