/*
 * Exercises Downloader end to end, with no network outside the machine. The first test serves a
 * random body from a local HTTP server and checks both the saved file and the progress lines
 * printed by the default listener. The second test points at a closed loopback port and checks
 * that a custom listener sees only the URL message and a ConnectException. The third test runs
 * Downloader.main in a separate JVM with an empty hosts file and checks that it reports
 * UnknownHostException and still exits with status 0.
 */
package com.caldavel.autojs;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.OutputStream;
import java.io.PrintStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.Random;
import java.util.concurrent.TimeUnit;

public class DownloaderTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    private HttpServer server;
    /**
     * The real stdout, kept so tearDown can restore it even when a test fails while output is
     * redirected.
     */
    private final PrintStream stdout = System.out;

    @After
    public void tearDown() {
        System.setOut(stdout);
        if (server != null) {
            server.stop(0);
        }
    }

    @Test
    public void downloadWritesTheBodyAndPrintsProgressThroughTheDefaultListener() throws Exception {
        byte[] body = new byte[50 * 1024];
        // A fixed seed makes the 50 KB body the same on every run.
        new Random(7).nextBytes(body);
        // Port 0 lets the system choose a free port, and binding to loopback keeps the server off
        // the network.
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/app.apk", exchange -> {
            // Sending the exact length gives the downloader a known total to compute percentages
            // from.
            exchange.sendResponseHeaders(200, body.length);
            try (OutputStream os = exchange.getResponseBody()) {
                os.write(body);
            }
        });
        server.start();
        File file = new File(tmp.getRoot(), "app.apk");
        Downloader downloader = new Downloader();
        downloader.setDownloadUrl("http://127.0.0.1:" + server.getAddress().getPort() + "/app.apk");
        downloader.setOutputFile(file.getPath());

        ByteArrayOutputStream printed = new ByteArrayOutputStream();
        // Captures what the default listener prints, since no listener is set in this test.
        System.setOut(new PrintStream(printed, true, "UTF-8"));
        downloader.downloadApk();
        System.setOut(stdout);

        assertArrayEquals(body, Files.readAllBytes(file.toPath()));
        // \R splits on any line break, whatever the platform writes.
        String[] lines = printed.toString("UTF-8").split("\\R");
        List<Integer> progress = new ArrayList<>();
        for (int i = 0; i < lines.length; i++) {
            if (lines[i].startsWith("更新进度： ")) {
                progress.add(i);
            }
        }
        // Requires more than two progress lines, so the body must arrive over several reads.
        assertTrue(progress.size() > 2);
        // each percent from ProgressInfo matches the downloader's own count printed after it
        for (int i : progress.subList(0, progress.size() - 1)) {
            assertEquals(lines[i + 1].substring("下载进度：".length()), lines[i].substring("更新进度： ".length()));
        }
        // The expected text is built with the same String.format call, so the decimal separator
        // follows the default locale on both sides.
        assertEquals("更新进度：" + String.format(" %.2f%%", 100.0), lines[progress.get(progress.size() - 1)]);
        // Success must be the very last line printed.
        assertEquals("下载成功", lines[lines.length - 1]);
    }

    @Test
    public void unreachableUrlEndsInDownloadErrorOnly() throws Exception {
        int port;
        // The port is bound and then released at once, so nothing is listening there and the
        // connection is refused.
        try (ServerSocket socket = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
            port = socket.getLocalPort();
        }
        String url = "http://127.0.0.1:" + port + "/app.apk";
        List<String> calls = new ArrayList<>();
        File file = new File(tmp.getRoot(), "app.apk");
        Downloader downloader = new Downloader();
        downloader.setDownloadUrl(url);
        downloader.setOutputFile(file.getPath());
        downloader.setListener(new DownloaderListener() {
            @Override
            public void updateGui(String msg) {
                calls.add("gui:" + msg);
            }

            @Override
            public void updateProgress(ProgressInfo progressInfo) {
                calls.add("progress:" + progressInfo.getProgress());
            }

            @Override
            public void downloadSuccess() {
                calls.add("success");
            }

            @Override
            public void downloadError(String msg) {
                calls.add("error:" + msg);
            }
        });

        downloader.downloadApk();

        // Exactly two callbacks: the URL message, then the error, with no progress or success
        // calls in between.
        assertEquals(2, calls.size());
        assertEquals("gui:download zip url: " + url, calls.get(0));
        assertTrue(calls.get(1), calls.get(1).startsWith("error:java.net.ConnectException"));
        // A failed connection must not leave an output file behind.
        assertFalse(file.exists());
    }

    @Test
    public void mainEndsInErrorMsgWhenTheSampleHostCannotBeReached() throws Exception {
        // An empty hosts file: the sample host resolves nowhere, without asking any DNS server
        File hosts = tmp.newFile("hosts");
        // The directory or jar holding the compiled Downloader class becomes the child JVM's
        // classpath.
        String classes = new File(Downloader.class.getProtectionDomain().getCodeSource().getLocation().toURI()).getPath();
        // The jdk.net.hosts.file property makes the child JVM resolve names only from the given
        // file, and stderr is merged into stdout so the last line can be read whichever stream it
        // went to.
        Process process = new ProcessBuilder(System.getProperty("java.home") + "/bin/java",
                "-Djdk.net.hosts.file=" + hosts.getPath(), "-cp", classes, Downloader.class.getName())
                .directory(tmp.getRoot()).redirectErrorStream(true).start();
        try {
            // The child gets 60 s to finish before the test fails.
            assertTrue(process.waitFor(60, TimeUnit.SECONDS));
            String[] lines = new String(process.getInputStream().readAllBytes(), StandardCharsets.UTF_8).split("\\R");
            String last = lines[lines.length - 1];
            assertTrue(last, last.startsWith("ErrorMSG:java.net.UnknownHostException"));
            assertTrue(last, last.contains("download.example"));
            // main reports the error as output yet still ends normally with status 0.
            assertEquals(0, process.exitValue());
        } finally {
            // Forces the child to stop if it is still running, for example after a timeout, so no
            // JVM outlives the test.
            process.destroyForcibly();
        }
    }
}
