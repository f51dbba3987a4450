/*
 * Downloads one URL to a local file over HttpURLConnection and reports messages, progress, success
 * and failure to a DownloaderListener, which falls back to the console listener when none is set.
 * downloadApk drives the work. It first calls tryGetConnectionWithLength, which reconnects until
 * the server reports a content length or the try count runs out. It then reads the body from the
 * urlConnection field that the last attempt left behind. The URL, output file, listener and try
 * count are read only when downloadApk runs, so they are set before it.
 */
package com.caldavel.autojs;

import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

public class Downloader {

    private String downloadUrl;
    private String outputFile;
    /**
     * Last connection opened by createDownloadConnection; each retry replaces it, and downloadApk
     * reads the response body from it.
     */
    private HttpURLConnection urlConnection;
    private DownloaderListener listener;
    /**
     * Upper bound on connection attempts; values below 1 still allow the single first attempt.
     */
    private int tryCount = 5;// 默认尝试次数
    
    /**
     * Echoes the URL through the listener before returning it, even when it is null.
     */
    private String getZipDownloadUrl() {
        getListener().updateGui("download zip url: " + downloadUrl);
        return downloadUrl;
    }

    public void setDownloadUrl(String downloadUrl) {
        this.downloadUrl = downloadUrl;
    }

    public String getOutputFile() {
        return outputFile;
    }

    public void setOutputFile(String outputFile) {
        this.outputFile = outputFile;
    }

    /**
     * Connects right away, with connect and read timeouts of 100,000 ms (100 s); Accept-Encoding
     * identity asks for the body as stored rather than compressed.
     */
    private HttpURLConnection createDownloadConnection(String downloadUrl) throws IOException {
        URL url = new URL(downloadUrl);
        urlConnection = (HttpURLConnection) url.openConnection();
        urlConnection.setConnectTimeout(1000 * 100);
        urlConnection.setReadTimeout(1000 * 100);
        urlConnection.setRequestProperty("Charset", "utf-8");
        urlConnection.setRequestProperty("Accept-Encoding", "identity");
        urlConnection
                .setRequestProperty(
                        "User-Agent",
                        "Mozilla/5.0 (Macintosh; Intel Mac OS X 10_14_6) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/78.0.3904.97 Safari/537.36");
        urlConnection.connect();
        return urlConnection;
    }
    
    /**
     * Returns the Content-Length, or -1 when every attempt lacks it. The first attempt always
     * runs, and each retry disconnects the previous connection. With total 5, tryCount runs from 1
     * to 5, so at most five connections are made; with total 0 or 1 only one is made.
     */
    private double tryGetConnectionWithLength(String downloadUrl, int total) throws IOException {
        double len = -1.0;
        int tryCount = 1;
        // 尝试连接
        HttpURLConnection con = createDownloadConnection(downloadUrl);
        len = con.getContentLength();
        showTrySummary(tryCount, len);
        // Post-increment compares the old count, so the loop stops once tryCount reaches total.
        while (len < 0 && tryCount++ < total) {
            con.disconnect();
            con = createDownloadConnection(downloadUrl);
            len = con.getContentLength();
            showTrySummary(tryCount, len);
        }
        return len;
    }
    
    private void showTrySummary(int tryCount, double len) {
        getListener().updateGui("第" + tryCount + "次尝试获取http总大小：" + len);
    }
    
    /**
     * 下载zip.apk
     */
    public void downloadApk() {
        String zipDownloadUrl = getZipDownloadUrl();
        if (zipDownloadUrl == null) {
            return;
        }
        InputStream is = null;
        FileOutputStream fos = null;
        try {
            // An unknown length does not stop the download; it continues with len -1 and only
            // skips the progress updates.
            double len = tryGetConnectionWithLength(zipDownloadUrl, tryCount);
            getListener().updateGui("最终获取http总大小：" + len);
            fos = new FileOutputStream(getOutputFile());
            is = urlConnection.getInputStream();
            if (is == null) {
                getListener().updateGui("无可下载内容");
                return;
            }

            // Copies in 1 KB chunks; total counts the bytes actually written, since read may
            // return fewer than 1024.
            byte[] bs = new byte[1024];
            int total = 0;
            int size = 0;
            int count = 0;
            String msg = null;
            while ((size = is.read(bs)) != -1) {
                total += size;
                fos.write(bs, 0, size);
                count++;
                if (count % 5 == 0 && len > 0) { // 降低UI更新频率；总大小未知（-1）时无从计算进度
                    // Example: len 2,048,000 and total 1,024,000 give 50.00%.
                    msg = String.format("下载进度：%.2f%%", (total / len) * 100);

                    // 更新进度
                    getListener().updateProgress(new ProgressInfo((int) len, total));

                    if (msg != null) {
                        getListener().updateGui(msg);
                    }
                }
            }
            // This final progress call passes 10 and 10 regardless of the real size.
            getListener().updateProgress(new ProgressInfo(10, 10));
            getListener().updateGui("数据总长度：" + total);
            getListener().downloadSuccess();
        } catch (IOException e) {
            getListener().downloadError(e.toString());
        } finally {
            // Both streams are closed whether or not the copy finished; a failure while closing is
            // only printed.
            try {
                if (is != null) {
                    is.close();
                }
                if (fos != null) {
                    fos.close();
                }
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }
    
    /**
     * Creates the console listener on first use, so every callback site can call the listener
     * without a null check.
     */
    private DownloaderListener getListener() {
        if (listener == null) {
             listener = new DefaultDownloaderListener();
        }
        return listener;
    }

    public void setListener(DownloaderListener listener) {
        this.listener = listener;
    }

    public int getTryCount() {
        return tryCount;
    }

    public void setTryCount(int tryCount) {
        this.tryCount = tryCount;
    }

    /**
     * Sample run; with a try count of 0 it still makes one connection attempt.
     */
    public static void main(String[] args) throws IOException {
        Downloader downloader = new Downloader();
        downloader.setDownloadUrl("http://download.example/sdkgame/sample_app/sample_app.apk");
        downloader.setOutputFile("D:/XXX.apk");
        downloader.setListener(new DefaultDownloaderListener());
        downloader.setTryCount(0);
        downloader.downloadApk();
    }
    
}
