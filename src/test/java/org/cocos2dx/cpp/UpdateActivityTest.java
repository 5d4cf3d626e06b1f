/*
 * UpdateActivity runs end to end against a local HTTP server bound to the host and port of the
 * update_url string. Each test puts response bodies into served under their paths, builds the
 * activity, and then polls the main looper until the game is started or a tip line appears.
 * Results are checked in the update folder of the external files dir, which holds AVersion.xml,
 * version.bin, apkVersion and downloaded zips, and in the files dir where zips are unpacked.
 * details() builds the version XML from name/value pairs and zip() builds archives from
 * name/content pairs.
 */
package org.cocos2dx.cpp;

import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Looper;

import com.roland.rdec.R;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.URI;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The launcher against an update server that the test runs on the port of the update_url setting. */
@RunWith(RobolectricTestRunner.class)
public class UpdateActivityTest {
    /**
     * Tip line expected when an update cannot be installed.
     */
    private static final String SUPPORT_LINE = "文件安装错误 请联系技术客服";

    /**
     * Request path to response body; a path with no entry gets 404.
     */
    private final Map<String, byte[]> served = new HashMap<>();
    private HttpServer server;
    private String base;
    private Application app;
    /**
     * Folder where the activity keeps the version files and downloaded zips.
     */
    private File updateDir;

    @Before
    public void setUp() throws IOException {
        app = RuntimeEnvironment.getApplication();
        updateDir = new File(app.getExternalFilesDir(""), "update");
        URI url = URI.create(app.getString(R.string.update_url));
        // Only host and port are kept; every served url is built from this base.
        base = "http://" + url.getHost() + ":" + url.getPort();
        // Binds to the same host and port the app requests; a backlog of 0 leaves the queue size
        // to the system.
        server = HttpServer.create(new InetSocketAddress(url.getHost(), url.getPort()), 0);
        server.createContext("/", exchange -> {
            // Matches on the path alone, so any query string is ignored.
            byte[] body = served.get(exchange.getRequestURI().getPath());
            boolean head = exchange.getRequestMethod().equals("HEAD");
            if (body == null) {
                exchange.sendResponseHeaders(404, -1);
            } else {
                exchange.getResponseHeaders().set("Content-Length", String.valueOf(body.length));
                // A HEAD reply carries Content-Length but no body (length -1), which is what the
                // downloader's size probe reads.
                exchange.sendResponseHeaders(200, head ? -1 : body.length);
                if (!head) {
                    exchange.getResponseBody().write(body);
                }
            }
            // Closing ends the exchange so the client sees the response complete.
            exchange.close();
        });
        server.start();
        // These statics survive between tests, so each test clears them.
        CppHelper.isHaveNotice = false;
        CppHelper.defNoticeTime = null;
        CppHelper.defDownLoadUrl = null;
        CppHelper.resVersion = null;
    }

    @After
    public void tearDown() {
        server.stop(0);
    }

    @Test
    public void nothingNewerOpensTheGameWithTheServerValues() throws Exception {
        // Version 1.0.0 matches the local one, so nothing is applied; appPush 1, pushTime and
        // downLoadUrl end up in isHaveNotice, defNoticeTime and defDownLoadUrl, as asserted below.
        served.put("/AVersion.xml", details("version", "1.0.0", "url", base + "/list.xml",
                "appPush", "1", "pushTime", "20:00", "downLoadUrl", "http://example.invalid/app.apk"));

        UpdateActivity activity = Robolectric.buildActivity(UpdateActivity.class).setup().get();
        assertNotNull(activity.tipText);
        assertNotNull(activity.downloadProgress);
        Intent game = waitForGame(activity);

        // The started activity is the game's AppActivity.
        assertEquals(AppActivity.class.getName(), game.getComponent().getClassName());
        assertTrue(new File(updateDir, "AVersion.xml").isFile());
        assertTrue(CppHelper.isHaveNotice);
        assertEquals("20:00", CppHelper.defNoticeTime);
        assertEquals("http://example.invalid/app.apk", CppHelper.defDownLoadUrl);
        assertEquals("1.0.0", CppHelper.resVersion);
    }

    @Test
    public void newerVersionsAreAppliedInListOrder() throws Exception {
        // The server reports 1.0.2; list.xml maps each version to its zip url.
        served.put("/AVersion.xml", details("version", "1.0.2", "url", base + "/list.xml"));
        // 0.9.0 is older than the local 1.0.0 and its zip is not served: it must be skipped.
        served.put("/list.xml", details("0.9.0", base + "/missing.zip",
                "1.0.1", base + "/1.0.1.zip", "1.0.2", base + "/1.0.2.zip"));
        // 1.0.1 writes a.txt, b.txt and old/c.txt.
        served.put("/1.0.1.zip", zip("res/a.txt", "1", "res/b.txt", "b", "old/c.txt", "c"));
        // 1.0.2 rewrites a.txt and carries discard.xml, an item named 1 whose value is old, after
        // which the old folder must be gone.
        served.put("/1.0.2.zip", zip("res/a.txt", "2", "discard.xml", new String(details("1", "old"), UTF_8)));

        UpdateActivity activity = Robolectric.buildActivity(UpdateActivity.class).setup().get();
        waitForGame(activity);

        File files = app.getFilesDir();
        // a.txt comes from the later zip and b.txt survives from the earlier one, so the zips were
        // applied in list order.
        assertEquals("2", read(new File(files, "res/a.txt")));
        assertEquals("b", read(new File(files, "res/b.txt")));
        assertFalse(new File(files, "old").exists());
        assertEquals("1.0.2", read(new File(updateDir, "version.bin")));
        // Each zip is deleted once unpacked.
        assertFalse(new File(updateDir, "1.0.1.zip").exists());
        assertFalse(new File(updateDir, "1.0.2.zip").exists());
        assertEquals("更新完成，当前版本：1.0.2", activity.tipText.getText().toString());
        assertEquals("1.0.2", CppHelper.resVersion);
    }

    @Test
    public void unreachableServerShowsTheErrorAndOpensNoGame() throws Exception {
        // With the server stopped, the very first request fails.
        server.stop(0);

        UpdateActivity activity = Robolectric.buildActivity(UpdateActivity.class).setup().get();
        waitFor(() -> activity.tipText.getText().toString().startsWith("下载失败"));

        // The error names the file that failed, AVersion.xml.
        assertTrue(activity.tipText.getText().toString().contains("AVersion.xml"));
        assertNull(shadowOf(activity).peekNextStartedActivity());
    }

    @Test
    public void zipEntryEscapingTheFolderIsRefusedThreeTimes() throws Exception {
        served.put("/AVersion.xml", details("version", "1.0.1", "url", base + "/list.xml"));
        served.put("/list.xml", details("1.0.1", base + "/1.0.1.zip"));
        // The ../ entry would resolve outside the files dir.
        served.put("/1.0.1.zip", zip("../escaped.txt", "x"));

        UpdateActivity activity = Robolectric.buildActivity(UpdateActivity.class).setup().get();
        // The support line shows only after the install has been refused, and no game starts.
        waitFor(() -> activity.tipText.getText().toString().equals(SUPPORT_LINE));

        // The parent of the files dir is where ../escaped.txt would land.
        assertFalse(new File(app.getFilesDir().getParentFile(), "escaped.txt").exists());
        // The stored version stays at 1.0.0 because the update was not applied.
        assertEquals("1.0.0", read(new File(updateDir, "version.bin")));
        assertNull(shadowOf(activity).peekNextStartedActivity());
    }

    @Test
    public void changedAppVersionClearsTheDataAndStoresTheNewName() throws Exception {
        served.put("/AVersion.xml", details("version", "1.0.0", "url", base + "/list.xml"));
        File apkVersion = new File(updateDir, "apkVersion");
        File unpacked = new File(app.getFilesDir(), "res/a.txt");
        File cached = new File(app.getCacheDir(), "cached.txt");
        // A stored app version of 0.9 differs from the app's 1.0, so launch must clear the files
        // and cache dirs.
        write(apkVersion, "0.9");
        write(unpacked, "a");
        write(cached, "c");

        waitForGame(Robolectric.buildActivity(UpdateActivity.class).setup().get());
        assertFalse(unpacked.exists());
        assertFalse(cached.exists());
        // The new version name replaces the old one in apkVersion.
        assertEquals("1.0", read(apkVersion));

        // The same version again keeps the data.
        write(unpacked, "a");
        // A second launch with the same stored name leaves unpacked files in place.
        waitForGame(Robolectric.buildActivity(UpdateActivity.class).setup().get());
        assertTrue(unpacked.exists());
    }

    @Test
    public void emptyStoredVersionsAndAnErrorPageStillOpenTheGame() throws Exception {
        // An interrupted rewrite leaves the stored files empty; the server answers with an error page.
        write(new File(updateDir, "version.bin"), "");
        write(new File(updateDir, "apkVersion"), "");
        // The body is not the details XML, so the launch must fall back to local values.
        served.put("/AVersion.xml", "<html><body>502 Bad Gateway</body></html>".getBytes(UTF_8));

        waitForGame(Robolectric.buildActivity(UpdateActivity.class).setup().get());
        // An empty version.bin gives way to 1.0.0.
        assertEquals("1.0.0", CppHelper.resVersion);
        assertEquals("1.0", read(new File(updateDir, "apkVersion")));
    }

    @Test
    public void storageLookUps() {
        // The external dir path ends in the app package's cache folder.
        assertTrue(UpdateActivity.getExternalFileDir(app).endsWith("/Android/data/com.roland.rdec/cache/"));
        List<String> mounts = UpdateActivity.getExtSDCardPathList();
        // The TF card path is expected to be the last mount in the list.
        String last = mounts.isEmpty() ? "" : mounts.get(mounts.size() - 1);
        assertEquals(last, UpdateActivity.getTFSDCardPath());
        assertNotNull(UpdateActivity.getSerialNumber());
    }

    private static Intent waitForGame(UpdateActivity activity) throws InterruptedException {
        // peek waits without taking the intent; getNextStartedActivity then takes and returns it.
        waitFor(() -> shadowOf(activity).peekNextStartedActivity() != null);
        return shadowOf(activity).getNextStartedActivity();
    }

    private static void waitFor(BooleanSupplier done) throws InterruptedException {
        // Up to 500 polls of 20 ms, about 10 s, running main-looper tasks between checks; the
        // final assert fails the test if the condition never held.
        for (int i = 0; i < 500 && !done.getAsBoolean(); i++) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertTrue(done.getAsBoolean());
    }

    private static byte[] details(String... keysAndValues) {
        // For example details("version", "1.0.0") gives <update><details><item
        // name="version">1.0.0</item></details></update>.
        StringBuilder xml = new StringBuilder("<update><details>");
        for (int i = 0; i < keysAndValues.length; i += 2) {
            xml.append("<item name=\"").append(keysAndValues[i]).append("\">")
                    .append(keysAndValues[i + 1]).append("</item>");
        }
        return xml.append("</details></update>").toString().getBytes(UTF_8);
    }

    private static byte[] zip(String... namesAndContents) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        // Closing the stream before toByteArray writes the zip's central directory, without which
        // the bytes are not a readable archive.
        try (ZipOutputStream zip = new ZipOutputStream(bytes)) {
            for (int i = 0; i < namesAndContents.length; i += 2) {
                zip.putNextEntry(new ZipEntry(namesAndContents[i]));
                zip.write(namesAndContents[i + 1].getBytes(UTF_8));
            }
        }
        return bytes.toByteArray();
    }

    private static String read(File file) throws IOException {
        return new String(Files.readAllBytes(file.toPath()), UTF_8);
    }

    private static void write(File file, String text) throws IOException {
        // Parent folders are made first so files can be written under folders that do not exist
        // yet.
        file.getParentFile().mkdirs();
        Files.write(file.toPath(), text.getBytes(UTF_8));
    }
}
