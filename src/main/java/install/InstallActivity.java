/*
 * Lets the user pick a storage volume or an absolute custom path, then downloads a zip into that
 * folder and extracts it there on a background thread. onCreate and onResume build the radio
 * choices and the choose step, and start launches the worker that runs install: download, extract,
 * save the path to preferences, delete the archive, write a marker file. The worker posts all
 * screen updates through ui(), which drops them once the activity is finishing or destroyed. The
 * worker field is non-null while a run is active. Stopping sets the volatile cancelled flag, which
 * the worker polls between reads, entries and sleeps.
 */
package install;

import android.content.SharedPreferences;
import android.content.res.ColorStateList;
import android.content.res.Configuration;
import android.net.ConnectivityManager;
import android.os.Bundle;
import android.os.Environment;
import android.os.StatFs;
import android.preference.PreferenceManager;
import android.text.InputType;
import android.util.Log;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.List;
import java.util.Locale;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import org.openz.game.R;

import permission.PermissionHelper;

/**
 * One-shot installer for the OpenZ game data.
 * Downloads the data archive and extracts it into the chosen folder.
 */
public class InstallActivity extends AppCompatActivity {

    private static final String TAG = "OpenZ-Install";
    /**
     * The archive and its ".part" file are written inside the target folder itself, and the
     * archive is deleted after a successful extraction.
     */
    private static final String ARCHIVE_NAME = "openz-android.zip";

    /** Give up after this many retries of an interrupted download. */
    private static final int MAX_RETRIES = 6;

    /** Ratio of extracted size to zip size, used for the free-space test. */
    private static final double EXTRACT_RATIO_ESTIMATE = 1.25;

    /**
     * Read by dataUrl; a missing, empty or whitespace-only value falls back to the built-in URL
     * string resource.
     */
    public static final String PREF_DATA_URL = "data_url";
    /**
     * Written with the absolute target path after extraction succeeds, and reused as the default
     * text of the custom path field.
     */
    public static final String PREF_DATA_FILES = "data_files";
    /**
     * Set true by the "later" button and reset to false once an install completes.
     */
    public static final String PREF_SKIPPED = "install_skipped";

    private SharedPreferences prefs;

    // UI
    private RadioGroup locations;
    private EditText customPath;
    private TextView status;
    private TextView detail;
    private ProgressBar progress;
    private Button primary;
    private Button secondary;

    // state
    private final List<File> roots = new ArrayList<>();
    /**
     * Parallel to roots: the button id at index i stands for the volume at roots index i, which is
     * how selectedTarget maps the checked button back to a folder.
     */
    private final List<Integer> rootButtonIds = new ArrayList<>();
    /**
     * Id of the trailing "custom" radio button; updateCustomVisibility compares the checked id
     * against it.
     */
    private int customButtonId = View.NO_ID;
    /**
     * Volatile because the confirm dialog writes it on the UI thread while the worker thread reads
     * it.
     */
    private volatile boolean cancelled = false;
    /**
     * Non-null only between start and finishWork; onResume and onBackPressed use it to tell
     * whether a transfer is running.
     */
    private Thread worker;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.install);

        prefs = PreferenceManager.getDefaultSharedPreferences(this);

        locations = findViewById(R.id.installLocations);
        customPath = findViewById(R.id.installCustomPath);
        status = findViewById(R.id.installStatus);
        detail = findViewById(R.id.installDetail);
        progress = findViewById(R.id.installProgress);
        primary = findViewById(R.id.installPrimary);
        secondary = findViewById(R.id.installSecondary);

        progress.setProgressTintList(ColorStateList.valueOf(
                ContextCompat.getColor(this, R.color.openz_red)));

        // Applied here once for the starting orientation; later changes arrive through
        // onConfigurationChanged.
        applyOrientation(getResources().getConfiguration());

        buildLocationChoices();
        showChooseStep();
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // Reapplies the same layout switch in place, so the radio choices and any running worker
        // are left untouched.
        applyOrientation(newConfig);
    }

    /** Two layouts instead of a selected-resources swap: simpler, one resource set. */
    private void applyOrientation(Configuration c) {
        // Any orientation other than portrait, including undefined, gets the side-by-side layout.
        boolean portrait = c.orientation == Configuration.ORIENTATION_PORTRAIT;

        LinearLayout root = findViewById(R.id.installRoot);
        View brand = findViewById(R.id.installBrand);
        View panel = findViewById(R.id.installPanel);

        root.setOrientation(portrait ? LinearLayout.VERTICAL : LinearLayout.HORIZONTAL);

        LinearLayout.LayoutParams b = (LinearLayout.LayoutParams) brand.getLayoutParams();
        LinearLayout.LayoutParams p = (LinearLayout.LayoutParams) panel.getLayoutParams();
        // Portrait stacks brand above panel; the panel's zero height with weight 1 makes it take
        // all remaining height, and the 16 dp gap is converted to pixels, e.g. 44 px at density
        // 2.75.
        if (portrait) {
            b.width = LinearLayout.LayoutParams.MATCH_PARENT;
            b.height = LinearLayout.LayoutParams.WRAP_CONTENT;
            b.weight = 0;
            p.width = LinearLayout.LayoutParams.MATCH_PARENT;
            p.height = 0;
            p.weight = 1f;
            p.topMargin = (int) (16 * getResources().getDisplayMetrics().density);
        } else {
            // Landscape sets both widths to zero so weights 1 and 2 split the row, giving the
            // brand a third of the width and the panel two thirds.
            b.width = 0;
            b.height = LinearLayout.LayoutParams.MATCH_PARENT;
            b.weight = 1f;
            p.width = 0;
            p.height = LinearLayout.LayoutParams.MATCH_PARENT;
            p.weight = 2f;
            p.topMargin = 0;
        }
        // The params objects were changed in place, so they are set back to make the views lay out
        // again.
        brand.setLayoutParams(b);
        panel.setLayoutParams(p);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // returning from the storage permission dialog
        if (worker == null) {
            buildLocationChoices();
            showChooseStep();
        }
    }

    @Override
    public void onBackPressed() {
        // While a download or extraction runs, back asks for confirmation instead of leaving the
        // activity.
        if (worker != null) {
            confirmCancel();
            return;
        }
        super.onBackPressed();
    }

    private void showChooseStep() {
        progress.setVisibility(View.GONE);
        locations.setVisibility(View.VISIBLE);
        updateCustomVisibility();

        // Without storage access the primary button requests permission instead of downloading;
        // onResume then rebuilds this step once the dialog closes.
        if (!PermissionHelper.hasStorageAccess(this)) {
            status.setText(R.string.install_need_permission);
            detail.setText(R.string.install_need_permission_detail);
            primary.setText(R.string.install_grant);
            primary.setOnClickListener(v ->
                    PermissionHelper.getWriteExternalStoragePermission(this));
        } else {
            status.setText(R.string.install_choose);
            detail.setText(getString(R.string.install_source, dataUrl()));
            primary.setText(R.string.install_download);
            primary.setOnClickListener(v -> onDownloadClicked());
        }

        secondary.setText(R.string.install_later);
        // "Later" records the skip and returns RESULT_CANCELED to the caller.
        secondary.setOnClickListener(v -> {
            prefs.edit().putBoolean(PREF_SKIPPED, true).apply();
            setResult(RESULT_CANCELED);
            finish();
        });
    }

    /**
     * Also wired to the retry button, so a retry uses whatever location is checked at that moment.
     */
    private void onDownloadClicked() {
        File target = selectedTarget();
        // Null means the custom option is checked and its path is empty or relative.
        if (target == null) {
            status.setText(R.string.install_bad_folder);
            return;
        }
        ConnectivityManager cm =
                (ConnectivityManager) getSystemService(CONNECTIVITY_SERVICE);
        // On a metered network the download starts only after the user confirms; cancelling the
        // dialog leaves the choose step unchanged.
        if (cm != null && cm.isActiveNetworkMetered()) {
            new AlertDialog.Builder(this)
                    .setTitle(R.string.install_metered_title)
                    .setMessage(R.string.install_metered)
                    .setPositiveButton(R.string.install_download,
                            (d, w) -> start(target))
                    .setNegativeButton(android.R.string.cancel, null)
                    .show();
            return;
        }
        start(target);
    }

    private void start(File target) {
        // Cleared on every start, so a stop from an earlier run does not abort this one at once.
        cancelled = false;
        locations.setVisibility(View.GONE);
        customPath.setVisibility(View.GONE);
        progress.setVisibility(View.VISIBLE);
        progress.setIndeterminate(true);
        primary.setVisibility(View.GONE);
        secondary.setText(android.R.string.cancel);
        secondary.setOnClickListener(v -> confirmCancel());

        // Keeps the screen on for the whole run; finishWork clears the flag.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        // The worker maps a user stop to the "paused" state and any other Throwable to "failed";
        // success is reported from inside install itself.
        worker = new Thread(() -> {
            try {
                install(target);
            } catch (CancelledException ce) {
                ui(() -> finishWork(getString(R.string.install_paused),
                        getString(R.string.install_paused_detail), false));
            } catch (Throwable t) {
                Log.e(TAG, "install failed", t);
                // String.valueOf turns a null exception message into the text "null" rather than
                // throwing.
                ui(() -> finishWork(getString(R.string.install_failed),
                        String.valueOf(t.getMessage()), false));
            }
        }, "openz-install");
        worker.start();
    }

    /** Terminal state: success (-> play) or failure (-> retry / back). */
    private void finishWork(String title, String text, boolean success) {
        // Runs on the UI thread via ui(); clearing worker lets onResume and back behave normally
        // again.
        worker = null;
        getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        progress.setIndeterminate(false);
        status.setText(title);
        detail.setText(text);
        primary.setVisibility(View.VISIBLE);

        // Success fills the bar and offers "play", which returns RESULT_OK and finishes.
        if (success) {
            progress.setProgress(progress.getMax());
            primary.setText(R.string.install_play);
            primary.setOnClickListener(v -> {
                setResult(RESULT_OK);
                finish();
            });
            secondary.setVisibility(View.GONE);
        } else {
            // The archive or part file is left on disk, so a retry into the same folder resumes or
            // skips the download.
            primary.setText(R.string.install_retry);
            primary.setOnClickListener(v -> onDownloadClicked());
            secondary.setText(R.string.install_back);
            secondary.setOnClickListener(v -> {
                buildLocationChoices();
                showChooseStep();
            });
        }
    }

    /**
     * Only sets the flag; the worker notices it at its next check and exits through
     * CancelledException.
     */
    private void confirmCancel() {
        new AlertDialog.Builder(this)
                .setTitle(R.string.install_cancel_title)
                .setMessage(R.string.install_cancel)
                .setPositiveButton(R.string.install_stop,
                        (d, w) -> cancelled = true)
                .setNegativeButton(R.string.install_continue, null)
                .show();
    }

    /**
     * Storage choices. getExternalFilesDirs gives a directory on every storage
     * volume (internal + SD cards); each one's volume root is offered.
     */
    private void buildLocationChoices() {
        // Both lists are cleared first because this runs again on every onResume and after "back".
        roots.clear();
        locations.removeAllViews();

        // The primary volume is always index 0 and is checked by default.
        File primaryRoot = Environment.getExternalStorageDirectory();
        roots.add(primaryRoot);

        // Entries can be null for volumes that are currently unavailable, so each one is checked.
        File[] app = getExternalFilesDirs(null); // one per volume, same order
        if (app != null) {
            for (File d : app) {
                if (d == null) continue;
                // .../Android/data/<pkg>/files  ->  volume root
                String p = d.getAbsolutePath();
                // Paths without the "/Android/data/" marker, or starting with it (index 0), are
                // skipped.
                int i = p.indexOf("/Android/data/");
                if (i <= 0) continue;
                File vol = new File(p.substring(0, i));
                // Compared by path string so the primary volume, which also appears in this array,
                // is not listed twice.
                if (!vol.getAbsolutePath().equals(primaryRoot.getAbsolutePath())) {
                    roots.add(vol);
                }
            }
        }

        rootButtonIds.clear();
        for (File vol : roots) {
            RadioButton b = themedRadio();
            // e.g. a button reads the volume label, then a newline, then "<root>/OpenZ — <free
            // space>".
            String label = vol.equals(primaryRoot)
                    ? getString(R.string.install_internal)
                    : getString(R.string.install_sdcard, vol.getName());
            b.setText(label + "\n"
                    + new File(vol, "OpenZ").getAbsolutePath()
                    + "   —   " + getString(R.string.install_free, human(freeBytes(vol))));
            // Generated ids keep the rebuilt buttons distinct from earlier ones.
            b.setId(View.generateViewId());
            rootButtonIds.add(b.getId());
            locations.addView(b);
        }

        RadioButton custom = themedRadio();
        custom.setText(R.string.install_custom);
        custom.setId(View.generateViewId());
        customButtonId = custom.getId();
        locations.addView(custom);

        // Checking the first button fires this listener, which hides the custom field.
        locations.setOnCheckedChangeListener((g, id) -> updateCustomVisibility());
        locations.check(rootButtonIds.get(0));

        // default custom path
        String last = prefs.getString(PREF_DATA_FILES, "");
        customPath.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_URI);
        // The field is filled only when empty, so text the user typed survives the rebuild in
        // onResume.
        if (customPath.getText().length() == 0) {
            customPath.setText(last != null && !last.isEmpty()
                    ? last : new File(primaryRoot, "OpenZ").getAbsolutePath());
        }
    }

    private RadioButton themedRadio() {
        RadioButton b = new RadioButton(this);
        b.setTextColor(ContextCompat.getColor(this, R.color.openz_text));
        b.setButtonTintList(ColorStateList.valueOf(
                ContextCompat.getColor(this, R.color.openz_red)));
        // 6 dp padding converted to pixels for the current density.
        int p = (int) (6 * getResources().getDisplayMetrics().density);
        b.setPadding(p, p, p, p);
        return b;
    }

    private void updateCustomVisibility() {
        // The custom field shows only when "custom" is checked and the radio group itself is
        // visible, so it stays hidden during a run.
        boolean custom = locations.getCheckedRadioButtonId() == customButtonId;
        customPath.setVisibility(custom && locations.getVisibility() == View.VISIBLE
                ? View.VISIBLE : View.GONE);
    }

    /** The directory data gets extracted into ("<root>/OpenZ"), or null. */
    private File selectedTarget() {
        // indexOf gives -1 for the custom button, which falls through to the text field.
        int idx = rootButtonIds.indexOf(locations.getCheckedRadioButtonId());
        if (idx >= 0 && idx < roots.size()) {
            return new File(roots.get(idx), "OpenZ");
        }
        // custom path is used as given
        String p = customPath.getText().toString().trim();
        // Only absolute paths are accepted: "sdcard/OpenZ" yields null, "/sdcard/OpenZ" is used as
        // given.
        if (p.isEmpty() || !p.startsWith("/")) return null;
        return new File(p);
    }

    // ---------------- download + extract ----------------

    private void install(File target) throws Exception {
        // Fails only if the folder is absent and cannot be created.
        if (!target.isDirectory() && !target.mkdirs()) {
            throw new IOException(getString(R.string.install_cannot_create,
                    target.getAbsolutePath()));
        }

        File part = new File(target, ARCHIVE_NAME + ".part");
        File archive = new File(target, ARCHIVE_NAME);

        // An archive already complete from an earlier run, e.g. one whose extraction failed, is
        // not downloaded again.
        if (!archive.isFile()) {
            download(dataUrl(), part, archive, target);
        }

        extract(archive, target);

        // remember where the data lives
        prefs.edit()
                .putString(PREF_DATA_FILES, target.getAbsolutePath())
                .putBoolean(PREF_SKIPPED, false)
                .apply();

        // Deletion happens after preferences are saved; a failed delete is only logged and does
        // not fail the install.
        if (!archive.delete()) {
            Log.w(TAG, "could not delete " + archive);
        }

        writeMarker(target);
        Log.i(TAG, "installed into " + target);

        // Posted last, so the "play" button appears only after the marker file is written.
        ui(() -> finishWork(getString(R.string.install_done),
                getString(R.string.install_done_detail,
                        target.getAbsolutePath()), true));
    }

    private void download(String url, File part, File archive, File target)
            throws Exception {
        // Each loop pass is one HTTP request; it resumes from whatever the part file already
        // holds.
        int attempt = 0;
        boolean spaceChecked = false;
        while (true) {
            checkCancelled();

            // The bytes already on disk set the Range start, e.g. a 40,000,000-byte part file
            // requests "bytes=40000000-".
            long have = part.isFile() ? part.length() : 0;
            HttpURLConnection conn = null;
            try {
                conn = (HttpURLConnection) new URL(url).openConnection();
                conn.setConnectTimeout(15_000);
                conn.setReadTimeout(30_000);
                conn.setInstanceFollowRedirects(true);
                conn.setRequestProperty("User-Agent", "OpenZ-Android-Installer");
                // request the archive uncompressed so Range offsets match the part file
                conn.setRequestProperty("Accept-Encoding", "identity");
                if (have > 0) {
                    conn.setRequestProperty("Range", "bytes=" + have + "-");
                }

                int code = conn.getResponseCode();
                boolean resuming;
                long total;

                // A 416 with bytes on disk means nothing is left to fetch, so the loop ends and
                // the part file is renamed; a 416 with an empty part file falls to the error
                // branch.
                if (code == 416 && have > 0) {
                    // Range past the end: the part file is the whole archive
                    break;
                } else if (code == 206) {
                    resuming = true;
                    // For 206, Content-Length counts only the remaining bytes, so have is added,
                    // e.g. 40,000,000 + 60,000,000 = 100,000,000; a total in Content-Range takes
                    // precedence.
                    total = have + conn.getContentLengthLong();
                    total = parseTotal(conn.getHeaderField("Content-Range"), total);
                } else if (code == 200) {
                    // A 200 means the server sent the whole file; resuming=false makes the output
                    // stream truncate the part file and restart from zero.
                    resuming = false;
                    have = 0;
                    total = conn.getContentLengthLong();
                } else {
                    throw new IOException(getString(R.string.install_http_error,
                            code, url));
                }

                // Space is checked only on the first answer that starts a transfer, so a retry
                // never fails for lack of space once the transfer has started.
                if (!spaceChecked && total > 0) {
                    // Checked at most once per download; an unknown total (-1 or 0) skips the
                    // check.
                    checkSpaceForDownload(target, total - have, total);
                }
                spaceChecked = true;

                try (InputStream in = new BufferedInputStream(
                        conn.getInputStream(), 64 * 1024);
                     OutputStream out = new FileOutputStream(part, resuming)) {

                    // Progress uses the overall byte count (done starts at have), so a resumed bar
                    // continues from where it stopped.
                    byte[] buf = new byte[256 * 1024];
                    long done = have, lastUi = 0;
                    long rateBase = System.currentTimeMillis(), rateBytes = 0;
                    double speed = 0;
                    int r;
                    while ((r = in.read(buf)) > 0) {
                        out.write(buf, 0, r);
                        done += r;
                        rateBytes += r;

                        long now = System.currentTimeMillis();
                        // Speed is smoothed once per second as 0.7 × old + 0.3 × new, e.g. 2 MB/s
                        // then a 4 MB/s second gives 2.6 MB/s.
                        if (now - rateBase >= 1000) {
                            double inst = rateBytes * 1000.0 / (now - rateBase);
                            speed = speed == 0 ? inst : speed * 0.7 + inst * 0.3;
                            rateBase = now;
                            rateBytes = 0;
                        }
                        // The screen is updated at most every 250 ms to avoid flooding the UI
                        // thread.
                        if (now - lastUi > 250) {
                            lastUi = now;
                            reportDownload(done, total, speed);
                        }
                        if (cancelled) throw new CancelledException();
                    }
                }

                // A body shorter than the known total becomes an IOException, so the retry branch
                // resumes from the part file.
                if (total > 0 && part.length() < total) {
                    throw new IOException("connection closed early");
                }
                break; // the part file is complete

            } catch (CancelledException | NoSpaceException ce) {
                // A stop or a lack of space passes straight out and is never counted as a retry.
                throw ce;
            } catch (IOException e) {
                // network or HTTP error: retry, resuming from the part file
                if (++attempt > MAX_RETRIES) throw e;
                Log.w(TAG, "download interrupted (" + e.getMessage()
                        + "), retry " + attempt);
                int a = attempt;
                ui(() -> detail.setText(getString(
                        R.string.install_retrying, a, MAX_RETRIES)));
                sleepCancellable(Math.min(30_000, 2_000L * attempt * attempt));
            } finally {
                // Runs on every path, including retries and rethrows, so no connection stays open
                // between attempts.
                if (conn != null) conn.disconnect();
            }
        }

        // Only a complete part file reaches this rename, so a file named ARCHIVE_NAME always means
        // a finished download to install.
        if (!part.renameTo(archive)) {
            throw new IOException("cannot rename " + part + " to " + archive);
        }
    }

    private void extract(File archive, File target) throws Exception {
        // Switches the bar to indeterminate until the first byte-based progress report arrives.
        ui(() -> {
            status.setText(R.string.install_extracting);
            progress.setIndeterminate(true);
        });

        try (ZipFile zip = new ZipFile(archive)) {
            List<ZipEntry> entries = new ArrayList<>();
            long totalBytes = 0;

            // Auto-detect: if every entry shares the same leading dir and that
            // dir is not a content folder itself (Data/, Data Files/, config/),
            // strip it.
            Enumeration<? extends ZipEntry> en = zip.entries();
            String commonTop = null;
            boolean single = true;
            while (en.hasMoreElements()) {
                ZipEntry e = en.nextElement();
                entries.add(e);
                // Uses uncompressed sizes; entries reporting -1 (unknown) or 0 are left out of the
                // total.
                if (!e.isDirectory() && e.getSize() > 0) totalBytes += e.getSize();
                String n = e.getName().replace('\\', '/');
                int slash = n.indexOf('/');
                // e.g. "game/Data/x.esm" gives "game/"; a root-level name without a slash clears
                // single, so nothing is stripped.
                String top = slash < 0 ? null : n.substring(0, slash + 1);
                if (top == null || (commonTop != null && !commonTop.equals(top))) {
                    single = false;
                } else {
                    commonTop = top;
                }
            }
            String strip = "";
            // e.g. if every entry starts with "game/", that prefix is dropped; a shared "Data/"
            // top is kept because it is itself content.
            if (single && commonTop != null && !isContentTopFolder(commonTop)) {
                strip = commonTop;
            }

            long free = freeBytes(target);
            // Requires the uncompressed total plus a 64 MiB margin, measured while the archive
            // still occupies space.
            if (free < totalBytes + 64L * 1024 * 1024) {
                throw new IOException(getString(R.string.install_no_space_extract,
                        human(totalBytes), human(free)));
            }

            // The trailing separator stops a sibling like "/x/OpenZ2" from passing as inside
            // "/x/OpenZ".
            String targetPrefix = target.getCanonicalPath() + File.separator;
            byte[] buf = new byte[256 * 1024];
            long done = 0, lastUi = 0;
            int files = 0;

            for (ZipEntry e : entries) {
                checkCancelled();
                String name = e.getName().replace('\\', '/');
                // With a prefix set, every entry starts with it; with an empty strip nothing is
                // skipped here.
                if (!name.startsWith(strip)) continue;      // strip top folder or stray entry
                name = name.substring(strip.length());
                // The stripped top folder's own entry becomes an empty name and is skipped.
                if (name.isEmpty()) continue;

                File out = new File(target, name);
                // zip-slip guard: every entry must stay under the target dir
                if (!out.getCanonicalPath().startsWith(targetPrefix)
                        && !out.getCanonicalPath().equals(target.getCanonicalPath())) {
                    throw new IOException("unsafe entry in archive: " + e.getName());
                }

                // The mkdirs result is ignored here; a missing folder is caught later when a
                // file's parent is created.
                if (e.isDirectory()) {
                    out.mkdirs();
                    continue;
                }
                // Parents are created per file because an archive need not contain explicit
                // directory entries.
                File parent = out.getParentFile();
                if (parent != null && !parent.isDirectory() && !parent.mkdirs()) {
                    throw new IOException(getString(
                            R.string.install_cannot_create, parent.getAbsolutePath()));
                }

                try (InputStream in = zip.getInputStream(e);
                     OutputStream os = new FileOutputStream(out)) {
                    int r;
                    while ((r = in.read(buf)) > 0) {
                        os.write(buf, 0, r);
                        done += r;
                        long now = System.currentTimeMillis();
                        if (now - lastUi > 250) {
                            lastUi = now;
                            // files counts the files completed so far, not including the one
                            // being written.
                            reportExtract(done, totalBytes, files, entries.size());
                        }
                    }
                }
                // Restores the stored entry time when the archive has one.
                if (e.getTime() > 0) out.setLastModified(e.getTime());
                files++;
                // Stop is checked after each whole file; files already written stay on disk.
                if (cancelled) throw new CancelledException();
            }

            Log.i(TAG, "extracted " + files + " files, " + human(done)
                    + " (stripped prefix '" + strip + "')");
        }

        // Extraction counts as failed unless GameData.isInstalled accepts the folder; the archive
        // is then kept, so a retry skips the download.
        if (!GameData.isInstalled(target.getAbsolutePath())) {
            throw new IOException(getString(R.string.install_bad_archive,
                    "OPENZ.omwaddon"));
        }
    }

    /** True if the folder name is a game data content folder
     *  (so stripping its name would lose it). */
    private static boolean isContentTopFolder(String name) {
        // Names keep their trailing slash because commonTop includes it, and the comparison
        // ignores case.
        String n = name.toLowerCase(Locale.ROOT);
        return n.equals("data/") || n.equals("data files/")
            || n.equals("datafiles/") || n.equals("config/");
    }

    private void checkSpaceForDownload(File target, long remaining, long total)
            throws IOException {
        // keep the archive and the extracted files
        long need = (long) (total * EXTRACT_RATIO_ESTIMATE) + remaining;
        long free = freeBytes(target);
        if (free < need) {
            throw new NoSpaceException(getString(R.string.install_no_space,
                    human(need), human(free)));
        }
    }

    // ---------------- UI reporting ----------------

    private void reportDownload(long done, long total, double speed) {
        // Progress is in tenths of a percent; the ETA is remaining bytes divided by the smoothed
        // speed, shown as "…" until a speed exists.
        ui(() -> {
            status.setText(R.string.install_downloading);
            if (total > 0) {
                progress.setIndeterminate(false);
                progress.setMax(1000);
                progress.setProgress((int) (1000 * done / total));
                String eta = speed > 0
                        ? duration((long) ((total - done) / speed)) : "…";
                detail.setText(getString(R.string.install_progress,
                        human(done), human(total), human((long) speed), eta));
            } else {
                detail.setText(human(done));
            }
        });
    }

    private void reportExtract(long done, long total, int files, int entries) {
        ui(() -> {
            progress.setIndeterminate(false);
            progress.setMax(1000);
            // A zero total shows an empty bar instead of dividing by zero.
            progress.setProgress(total > 0 ? (int) (1000 * done / total) : 0);
            detail.setText(getString(R.string.install_extract_progress,
                    human(done), human(total), files, entries));
        });
    }

    private void writeMarker(File target) {
        // Written after the preferences are saved; failure is only logged and does not fail the
        // install.
        try (OutputStream o = new FileOutputStream(new File(target, ".openz-data"))) {
            o.write(("source=" + dataUrl() + "\n"
                    + "installed=" + System.currentTimeMillis() + "\n"
                    + "data=0.6.6\n").getBytes("UTF-8"));
        } catch (IOException e) {
            Log.w(TAG, "cannot write marker", e);
        }
    }

    private String dataUrl() {
        // The stored URL is trimmed; a blank value uses the built-in default.
        String u = prefs.getString(PREF_DATA_URL, "");
        return u != null && !u.trim().isEmpty()
                ? u.trim() : getString(R.string.install_data_url);
    }

    // ---------------- helpers ----------------

    /** Content-Range: "bytes 12345-99999/100000" -> 100000. */
    private static long parseTotal(String contentRange, long fallback) {
        if (contentRange == null) return fallback;
        int s = contentRange.lastIndexOf('/');
        if (s < 0) return fallback;
        try {
            return Long.parseLong(contentRange.substring(s + 1).trim());
        } catch (NumberFormatException e) {
            return fallback;
        }
    }

    private static long freeBytes(File f) {
        // Walks up to the nearest existing ancestor, so a folder not created yet is measured on
        // its parent's volume; 0 if none exists or StatFs rejects the path.
        File p = f;
        while (p != null && !p.exists()) p = p.getParentFile();
        if (p == null) return 0;
        try {
            StatFs st = new StatFs(p.getAbsolutePath());
            return st.getAvailableBytes();
        } catch (IllegalArgumentException e) {
            return 0;
        }
    }

    /**
     * Divides by 1024 until the value is below 1024, stopping at TB: 1536 gives "1.5 KB", and
     * 157,286,400 gives "150 MB" since values of 100 or more drop the decimal.
     */
    static String human(long b) {
        if (b < 1024) return b + " B";
        double v = b;
        String[] u = {"KB", "MB", "GB", "TB"};
        int i = -1;
        do {
            v /= 1024;
            i++;
        } while (v >= 1024 && i < u.length - 1);
        return String.format(Locale.ROOT, v >= 100 ? "%.0f %s" : "%.1f %s", v, u[i]);
    }

    /**
     * e.g. 125 gives "2 min 5 s" and 3725 gives "1 h 2 min".
     */
    private static String duration(long s) {
        if (s < 60) return s + " s";
        if (s < 3600) return (s / 60) + " min " + (s % 60) + " s";
        return (s / 3600) + " h " + ((s % 3600) / 60) + " min";
    }

    private void checkCancelled() throws CancelledException {
        if (cancelled) throw new CancelledException();
    }

    /**
     * Sleeps in 200 ms slices so a stop is noticed within about 200 ms; an interrupt restores the
     * flag and ends the wait early.
     */
    private void sleepCancellable(long ms) throws CancelledException {
        long end = System.currentTimeMillis() + ms;
        while (System.currentTimeMillis() < end) {
            checkCancelled();
            try {
                Thread.sleep(200);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                return;
            }
        }
    }

    /**
     * Every screen update from the worker passes through here and is skipped once the activity is
     * finishing or destroyed.
     */
    private void ui(Runnable r) {
        runOnUiThread(() -> {
            if (!isFinishing() && !isDestroyed()) r.run();
        });
    }

    /** Thrown when the user stops the install. */
    private static final class CancelledException extends Exception {}

    /** Thrown when the volume cannot hold the download; a retry would not make room. */
    private static final class NoSpaceException extends IOException {
        /**
         * Extends IOException, so download must catch it before the generic IOException retry
         * clause to fail at once instead of retrying.
         */
        NoSpaceException(String message) {
            super(message);
        }
    }
}
