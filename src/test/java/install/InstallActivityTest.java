/*
 * Drives InstallActivity under Robolectric through each path the installer offers, against a zip
 * that a local HttpServer serves. host() starts the server on a free port and stores its URL under
 * PREF_DATA_URL before any test opens the activity, so every download reaches serve(). Tests steer
 * serve() by setting archive, honourRange and firstResponse before the activity's first request.
 * serve() records each Range header into ranges, and tests read that list to check resumption and
 * request counts. work() and idleUntil() alternate main-looper idling with real sleeps so that
 * both the background worker and the UI advance; they stop once the primary button shows again.
 */
package install;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AppOpsManager;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Environment;
import android.os.Looper;
import android.os.Process;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RadioGroup;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.openz.game.R;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowStatFs;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Random;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.Executors;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

/** The installer's jobs, each against an archive served from this machine. */
@RunWith(RobolectricTestRunner.class)
public class InstallActivityTest {

    /**
     * Payload written for every zip entry: 40,000 pseudo-random bytes with a fixed seed, so each
     * run builds the same archive. Random bytes barely deflate, so each entry keeps the archive
     * large enough for a transfer to be stopped part way.
     */
    private static final byte[] GAME_DATA = new byte[40_000];

    static {
        new Random(1).nextBytes(GAME_DATA);
    }

    private HttpServer server;
    /**
     * The default archive has one shared top folder, "openz/". A test may replace it before the
     * first request, because serve() reads this field on each request.
     */
    private byte[] archive = zip("openz/Data Files/OPENZ.omwaddon", "openz/config/settings.cfg");
    /** The Range header of each request the server got, "" where there was none. */
    private final List<String> ranges = new CopyOnWriteArrayList<>();
    /** Whether the server answers a Range with 206 (or 416 past the end), else with 200. */
    private volatile boolean honourRange = true;
    /** "error" answers the first request with 503; "trickle" sends its second half a byte at a time. */
    private volatile String firstResponse = "";

    /**
     * Replaced by every open(), so a second open() in a test drives a fresh activity.
     */
    private ActivityController<InstallActivity> controller;
    private InstallActivity activity;
    /**
     * The folder on the primary volume where the tests expect the default choice to install.
     */
    private File target;

    @Before
    public void host() throws IOException {
        // Registers a primary external volume so Environment.getExternalStorageDirectory()
        // resolves under Robolectric.
        ShadowEnvironment.addExternalDir("emulated");
        // Sets 2,000,000 total blocks with 1,000,000 free and available for "/", so the space
        // check passes unless a test registers a smaller volume.
        ShadowStatFs.registerStats("/", 2_000_000, 1_000_000, 1_000_000);
        target = new File(Environment.getExternalStorageDirectory(), "OpenZ");
        // Port 0 lets the system choose a free port; the URL stored below reads it back through
        // getAddress().
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", this::serve);
        // A cached pool lets a resumed request be served while an earlier trickling response is
        // still sleeping in its own thread.
        server.setExecutor(Executors.newCachedThreadPool());
        server.start();
        // commit() writes synchronously, so the URL is in place before open() creates the
        // activity.
        prefs().edit().putString(InstallActivity.PREF_DATA_URL, "http://127.0.0.1:"
                + server.getAddress().getPort() + "/openz-android.zip").commit();
    }

    @After
    public void stopServer() {
        // A delay of 0 closes at once instead of waiting for a trickling exchange to finish.
        server.stop(0);
    }

    @Test
    public void opensOnChooseStepAndTurnsWithTheScreen() {
        open();
        assertEquals(activity.getString(R.string.install_choose), text(R.id.installStatus));
        // The primary volume, the volume of the app's files dir, and the custom folder.
        RadioGroup choices = activity.findViewById(R.id.installLocations);
        // Exactly three choices are expected when access is granted.
        assertEquals(3, choices.getChildCount());
        LinearLayout root = activity.findViewById(R.id.installRoot);
        // Each turn builds a copy of the current configuration with only the orientation changed;
        // the layout is expected to run horizontally in landscape.
        turn(Configuration.ORIENTATION_LANDSCAPE);
        assertEquals(LinearLayout.HORIZONTAL, root.getOrientation());
        turn(Configuration.ORIENTATION_PORTRAIT);
        assertEquals(LinearLayout.VERTICAL, root.getOrientation());
    }

    @Test
    public void asksForStorageAccessAndOffersTheFoldersOnceGiven() {
        // MODE_IGNORED withholds all-files access, so the activity is expected to open on the
        // permission step.
        storageAccess(AppOpsManager.MODE_IGNORED);
        open();
        assertEquals(activity.getString(R.string.install_need_permission), text(R.id.installStatus));
        activity.findViewById(R.id.installPrimary).performClick();
        // On this API level the click is expected to take the all-files settings path, sending an
        // intent with this package's URI rather than a runtime permission request.
        Intent asked = shadowOf(activity).getNextStartedActivity();
        assertEquals(Settings.ACTION_MANAGE_APP_ALL_FILES_ACCESS_PERMISSION, asked.getAction());
        assertEquals("package:org.openz.game", asked.getDataString());

        storageAccess(AppOpsManager.MODE_ALLOWED);
        // Pausing and resuming imitates the user coming back from the settings screen; the
        // activity is expected to check access again there.
        controller.pause().resume();
        assertEquals(activity.getString(R.string.install_choose), text(R.id.installStatus));
        assertEquals(activity.getString(R.string.install_download), text(R.id.installPrimary));
    }

    @Test
    public void downloadsOnAMeteredNetworkOnceConfirmedAndPlays() {
        // No unmetered() call here, so the network counts as metered and a confirmation dialog is
        // expected; BUTTON_POSITIVE accepts it.
        open();
        activity.findViewById(R.id.installPrimary).performClick();
        press(DialogInterface.BUTTON_POSITIVE);
        work();

        assertEquals(activity.getString(R.string.install_done), text(R.id.installStatus));
        // The shared top folder "openz/" is stripped.
        assertTrue(new File(target, "Data Files/OPENZ.omwaddon").isFile());
        assertTrue(new File(target, "config/settings.cfg").isFile());
        assertEquals(target.getAbsolutePath(), prefs().getString(InstallActivity.PREF_DATA_FILES, null));
        assertFalse(prefs().getBoolean(InstallActivity.PREF_SKIPPED, true));
        // The downloaded zip is expected to be gone after extraction, leaving only the marker file
        // beside the data.
        assertFalse(new File(target, "openz-android.zip").exists());
        assertTrue(new File(target, ".openz-data").isFile());

        // On the done step the primary button is expected to finish with RESULT_OK.
        activity.findViewById(R.id.installPrimary).performClick();
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
        assertTrue(activity.isFinishing());
    }

    @Test
    public void extractsAnArchiveAlreadyInTheCustomFolderWithoutDownloading() throws IOException {
        File custom = Files.createTempDirectory("custom").toFile();
        // No top folder this time, so "Data Files/" itself sits at the archive root.
        archive = zip("Data Files/OPENZ.omwaddon");
        Files.write(new File(custom, "openz-android.zip").toPath(), archive);
        unmetered();
        open();
        chooseCustom(custom.getAbsolutePath());
        work();

        assertEquals(activity.getString(R.string.install_done), text(R.id.installStatus));
        // A content folder at the top is kept.
        assertTrue(new File(custom, "Data Files/OPENZ.omwaddon").isFile());
        assertEquals(custom.getAbsolutePath(), prefs().getString(InstallActivity.PREF_DATA_FILES, null));
        // No request reached the server, which shows that the zip already in the folder was used.
        assertTrue(ranges.isEmpty());
    }

    @Test
    public void stopKeepsThePartAndRetryResumesIt() {
        // The first response sends half the archive at once and then one byte every 20 ms, so the
        // part file can be caught past its midpoint.
        firstResponse = "trickle";
        unmetered();
        open();
        activity.findViewById(R.id.installPrimary).performClick();
        File part = new File(target, "openz-android.zip.part");
        idleUntil(() -> part.length() > archive.length / 2);
        // The secondary button stops the transfer after the user confirms in a dialog.
        activity.findViewById(R.id.installSecondary).performClick();
        press(DialogInterface.BUTTON_POSITIVE);
        work();
        assertEquals(activity.getString(R.string.install_paused), text(R.id.installStatus));
        long kept = part.length();
        // The part must hold some bytes but not the whole archive for the resume to be tested.
        assertTrue(kept > 0 && kept < archive.length);

        activity.findViewById(R.id.installPrimary).performClick();
        work();
        assertEquals(activity.getString(R.string.install_done), text(R.id.installStatus));
        // The second request must ask for the rest from the kept length: with 30,000 bytes kept
        // the header is "bytes=30000-".
        assertEquals("bytes=" + kept + "-", ranges.get(1));
        assertTrue(GameData.isInstalled(target.getAbsolutePath()));
    }

    @Test
    public void retriesAnHttpErrorAfterABackoff() {
        // The first request gets a 503, and the test expects one retry to finish the job.
        firstResponse = "error";
        unmetered();
        open();
        activity.findViewById(R.id.installPrimary).performClick();
        List<String> details = work();

        // The retry detail is formatted with 1 and 6 as arguments.
        assertTrue(details.contains(activity.getString(R.string.install_retrying, 1, 6)));
        assertEquals(activity.getString(R.string.install_done), text(R.id.installStatus));
        // One failed request and one retry.
        assertEquals(2, ranges.size());
    }

    @Test
    public void aPartIsStartedOverOnA200AndTakenWholeOnA416() throws IOException {
        unmetered();
        assertTrue(target.mkdirs());
        File part = new File(target, "openz-android.zip.part");
        // Five bytes of stale data, so the first request asks for "bytes=5-".
        Files.write(part.toPath(), "stale".getBytes(StandardCharsets.UTF_8));
        // The server ignores the Range and answers 200 with the whole archive, which the activity
        // is expected to write over the stale part.
        honourRange = false;
        open();
        activity.findViewById(R.id.installPrimary).performClick();
        work();
        assertEquals(activity.getString(R.string.install_done), text(R.id.installStatus));

        // This time the part already holds the whole archive, so the request for "bytes=<length>-"
        // gets 416, and the part is expected to be taken as complete.
        Files.write(part.toPath(), archive);
        honourRange = true;
        open();
        activity.findViewById(R.id.installPrimary).performClick();
        work();
        assertEquals(activity.getString(R.string.install_done), text(R.id.installStatus));
        assertEquals(Arrays.asList("bytes=5-", "bytes=" + archive.length + "-"), ranges);
    }

    @Test
    public void refusesARelativeFolderAndTooLittleSpace() {
        unmetered();
        open();
        // A relative path is expected to be refused before any download, leaving the primary
        // button visible.
        chooseCustom("OpenZ");
        assertEquals(activity.getString(R.string.install_bad_folder), text(R.id.installStatus));
        assertEquals(View.VISIBLE, activity.findViewById(R.id.installPrimary).getVisibility());

        // 100 total blocks with 1 free on the primary volume makes the space check fail.
        ShadowStatFs.registerStats(Environment.getExternalStorageDirectory(), 100, 1, 1);
        RadioGroup choices = activity.findViewById(R.id.installLocations);
        choices.check(choices.getChildAt(0).getId());
        activity.findViewById(R.id.installPrimary).performClick();
        work();
        assertEquals(activity.getString(R.string.install_failed), text(R.id.installStatus));
        assertTrue(text(R.id.installDetail).startsWith("Not enough space:"));
        // One request was made, so the space check runs after the server answers rather than
        // before the download starts.
        assertEquals(1, ranges.size());

        // The check still runs when the first answer was an error and a retry starts the transfer.
        firstResponse = "error";
        // Clearing ranges also resets the count that serve() uses to pick firstResponse, so the
        // next request is again treated as the first and gets the 503.
        ranges.clear();
        activity.findViewById(R.id.installPrimary).performClick();
        work();
        assertTrue(text(R.id.installDetail).startsWith("Not enough space:"));
        // The failed request and the retry that begins the transfer.
        assertEquals(2, ranges.size());
    }

    @Test
    public void failsOnAnArchiveWithoutGameDataOrWithAnUnsafeEntry() {
        // An archive without the data file is expected to fail with the file's name in the detail.
        archive = zip("openz/readme.txt");
        unmetered();
        open();
        activity.findViewById(R.id.installPrimary).performClick();
        work();
        assertEquals(activity.getString(R.string.install_failed), text(R.id.installStatus));
        assertEquals(activity.getString(R.string.install_bad_archive, "OPENZ.omwaddon"),
                text(R.id.installDetail));
        assertEquals(activity.getString(R.string.install_retry), text(R.id.installPrimary));
        assertEquals(activity.getString(R.string.install_back), text(R.id.installSecondary));

        // Holds the data file but also an entry that climbs out of the target folder.
        archive = zip("OPENZ.omwaddon", "../escaped.txt");
        // Deletes the zip left by the last run, so the retry downloads the new archive instead of
        // reusing the old one.
        assertTrue(new File(target, "openz-android.zip").delete());
        activity.findViewById(R.id.installPrimary).performClick();
        work();
        assertEquals("unsafe entry in archive: ../escaped.txt", text(R.id.installDetail));
        // Nothing may be written beside the target folder.
        assertFalse(new File(target.getParentFile(), "escaped.txt").exists());
    }

    @Test
    public void laterSkipsTheInstall() {
        open();
        // On the choose step the secondary button is expected to skip: it records PREF_SKIPPED and
        // finishes with RESULT_CANCELED.
        activity.findViewById(R.id.installSecondary).performClick();
        assertTrue(prefs().getBoolean(InstallActivity.PREF_SKIPPED, false));
        assertEquals(Activity.RESULT_CANCELED, shadowOf(activity).getResultCode());
        assertTrue(activity.isFinishing());
    }

    // ---------------- the host's part ----------------

    private void serve(HttpExchange ex) throws IOException {
        // getFirst returns null when the header is absent.
        String range = ex.getRequestHeaders().getFirst("Range");
        ranges.add(range == null ? "" : range);
        int from = 0;
        if (range != null && honourRange) {
            // Strips every non-digit, which for an open-ended "bytes=30000-" leaves 30000; only
            // that form of Range is handled.
            from = Integer.parseInt(range.replaceAll("\\D", ""));
            // A start at or past the end, such as "bytes=<length>-", gets 416; a length of -1
            // means no body.
            if (from >= archive.length) {
                ex.sendResponseHeaders(416, -1);
                ex.close();
                return;
            }
            // For a 40,000-byte archive and from 30000 this reads "bytes 30000-39999/40000".
            ex.getResponseHeaders().set("Content-Range",
                    "bytes " + from + "-" + (archive.length - 1) + "/" + archive.length);
        }
        // The current request is already in ranges, so a size of 1 means this is the first request
        // since the list was last cleared.
        String how = ranges.size() == 1 ? firstResponse : "";
        if (how.equals("error")) {
            ex.sendResponseHeaders(503, -1);
            ex.close();
            return;
        }
        // 206 only when a nonzero start was honoured; with honourRange false, from stays 0 and the
        // whole archive goes out with 200.
        ex.sendResponseHeaders(from > 0 ? 206 : 200, archive.length - from);
        try (OutputStream out = ex.getResponseBody()) {
            int half = archive.length / 2;
            // With no special mode the rest goes in one write; in trickle mode only the bytes up
            // to half go first.
            out.write(archive, from, how.isEmpty() ? archive.length - from : half);
            out.flush();
            // Sends the second half one byte at a time with a flush and a 20 ms pause, so the
            // client sees the part file grow steadily.
            for (int i = half; how.equals("trickle") && i < archive.length; i++) {
                out.write(archive[i]);
                out.flush();
                Thread.sleep(20);
            }
        } catch (IOException | InterruptedException e) {
            // the client went away
        }
    }

    /**
     * Every entry gets the same GAME_DATA content; any IOException becomes an AssertionError so it
     * fails the test.
     */
    private static byte[] zip(String... names) {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (ZipOutputStream z = new ZipOutputStream(bytes)) {
            for (String name : names) {
                z.putNextEntry(new ZipEntry(name));
                z.write(GAME_DATA);
            }
        } catch (IOException e) {
            throw new AssertionError(e);
        }
        return bytes.toByteArray();
    }

    /**
     * Sets the all-files app op for this process's uid and the app's package, the state the
     * permission check reads.
     */
    private static void storageAccess(int mode) {
        AppOpsManager ops = RuntimeEnvironment.getApplication().getSystemService(AppOpsManager.class);
        shadowOf(ops).setMode(AppOpsManager.OPSTR_MANAGE_EXTERNAL_STORAGE, Process.myUid(),
                "org.openz.game", mode);
    }

    private void unmetered() {
        ConnectivityManager cm = RuntimeEnvironment.getApplication()
                .getSystemService(ConnectivityManager.class);
        // An active, connected Wi-Fi network, so no metered-network dialog is expected.
        shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(null,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
    }

    private static SharedPreferences prefs() {
        // The store the tests read and write the activity's PREF_ keys in.
        return PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());
    }

    private void open() {
        // setup() takes the activity through create, start and resume and makes it visible.
        controller = Robolectric.buildActivity(InstallActivity.class).setup();
        activity = controller.get();
    }

    private void turn(int orientation) {
        Configuration c = new Configuration(activity.getResources().getConfiguration());
        c.orientation = orientation;
        controller.configurationChange(c);
    }

    private void chooseCustom(String path) {
        RadioGroup choices = activity.findViewById(R.id.installLocations);
        // The custom-folder choice is the last child; after typing the path, the primary button is
        // pressed.
        choices.check(choices.getChildAt(choices.getChildCount() - 1).getId());
        ((EditText) activity.findViewById(R.id.installCustomPath)).setText(path);
        activity.findViewById(R.id.installPrimary).performClick();
    }

    private void press(int button) {
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(button).performClick();
        // Runs what the button's click posted to the main looper.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private String text(int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    /** Idles the main looper until the work ends; returns each detail line shown meanwhile. */
    private List<String> work() {
        // Collects distinct consecutive detail lines, so a passing retry message is kept even
        // after it is replaced.
        List<String> details = new ArrayList<>();
        Button primary = activity.findViewById(R.id.installPrimary);
        idleUntil(() -> {
            String d = text(R.id.installDetail);
            if (details.isEmpty() || !details.get(details.size() - 1).equals(d)) details.add(d);
            // A visible primary button marks the end of the work, whether it succeeded or failed.
            return primary.getVisibility() == View.VISIBLE;
        });
        return details;
    }

    private void idleUntil(java.util.function.BooleanSupplier done) {
        // At most 1000 rounds of 20 ms looper time plus a 20 ms real sleep, so a test waits about
        // 20 seconds or more before failing.
        for (int i = 0; i < 1000; i++) {
            // The worker reads the clock that Robolectric keeps: it moves with the test's sleeps.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
            if (done.getAsBoolean()) return;
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
        // Reports the last status and detail so a timeout shows where the job stopped.
        fail("the work did not end: " + text(R.id.installStatus) + ", " + text(R.id.installDetail));
    }
}
