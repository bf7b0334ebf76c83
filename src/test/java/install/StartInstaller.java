/*
 * Runs InstallActivity under Robolectric against an archive URL and an optional folder given as
 * system properties, doing the user's part and printing each status and detail change. Before the
 * activity opens, it registers the real disk space of the volumes folder and of any chosen folder
 * with StatFs, so the space check sees real numbers. It then grants all-files access if the
 * activity asks for it, selects the custom folder when install.dir is set, accepts a
 * metered-network dialog if one shows, and polls until the primary button is visible again. When
 * the install is done, it presses that button and prints the result code.
 */
package install;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AppOpsManager;
import android.content.DialogInterface;
import android.os.Environment;
import android.os.Looper;
import android.os.Process;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.EditText;
import android.widget.RadioGroup;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.openz.game.R;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowStatFs;

import java.io.File;
import java.time.Duration;

/**
 * Starts the installer in its host, Robolectric, and does the user's part:
 * {@code mvn -q test -Dtest=StartInstaller -Dinstall.url=<archive URL> [-Dinstall.dir=<folder>]}.
 * Not a test: the plain test command skips it.
 */
@RunWith(RobolectricTestRunner.class)
public class StartInstaller {

    /**
     * lastStatus and lastDetail hold the lines printed last, so show() prints only changes and a
     * failure can report them at the end.
     */
    private InstallActivity activity;
    private String lastStatus = "";
    private String lastDetail = "";

    @Test
    public void start() throws InterruptedException {
        // Either property is null when not passed.
        String url = System.getProperty("install.url");
        String dir = System.getProperty("install.dir");
        ShadowEnvironment.addExternalDir("emulated");
        // The folder that holds every storage volume Robolectric offers.
        realSpace(Environment.getExternalStorageDirectory().getParentFile());
        // getAbsoluteFile gives a relative install.dir a parent chain for realSpace to climb.
        if (dir != null) realSpace(new File(dir).getAbsoluteFile());
        // Without install.url the stored preference is left unchanged.
        if (url != null) {
            PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication())
                    .edit().putString(InstallActivity.PREF_DATA_URL, url).commit();
        }

        ActivityController<InstallActivity> controller =
                Robolectric.buildActivity(InstallActivity.class).setup();
        activity = controller.get();
        show();
        // The grant below runs only when the activity opens on the permission step.
        if (text(R.id.installStatus).equals(activity.getString(R.string.install_need_permission))) {
            activity.findViewById(R.id.installPrimary).performClick();
            // Prints the action of the intent the click started, then grants access directly
            // through the app op.
            System.out.println("asked for: " + shadowOf(activity).getNextStartedActivity().getAction());
            AppOpsManager ops = activity.getSystemService(AppOpsManager.class);
            shadowOf(ops).setMode(AppOpsManager.OPSTR_MANAGE_EXTERNAL_STORAGE, Process.myUid(),
                    activity.getPackageName(), AppOpsManager.MODE_ALLOWED);
            // The resume makes the activity check access again, as it would after the user returns
            // from settings.
            controller.pause().resume();
            show();
        }
        RadioGroup choices = activity.findViewById(R.id.installLocations);
        for (int i = 0; i < choices.getChildCount(); i++) {
            System.out.println("choice: " + ((TextView) choices.getChildAt(i)).getText());
        }

        // The custom choice is the last child; its path field takes install.dir.
        if (dir != null) {
            choices.check(choices.getChildAt(choices.getChildCount() - 1).getId());
            ((EditText) activity.findViewById(R.id.installCustomPath)).setText(dir);
        }
        System.out.println("pressing " + text(R.id.installPrimary));
        activity.findViewById(R.id.installPrimary).performClick();
        // Lets the click's posted work run, so any confirmation dialog is showing before it is
        // checked.
        idle();
        // instanceof is false for null, so the press happens only when a dialog exists and is
        // showing.
        if (ShadowDialog.getLatestDialog() instanceof AlertDialog
                && ShadowDialog.getLatestDialog().isShowing()) {
            System.out.println("metered network: pressing Download");
            ((AlertDialog) ShadowDialog.getLatestDialog())
                    .getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        }
        // Polls every 100 ms of real time with no upper bound; it ends only when the primary
        // button shows again.
        do {
            Thread.sleep(100);
            idle();
            show();
        } while (activity.findViewById(R.id.installPrimary).getVisibility() != View.VISIBLE);

        // Only the done step leads to pressing the primary button and reading the result code.
        if (text(R.id.installStatus).equals(activity.getString(R.string.install_done))) {
            System.out.println("pressing " + text(R.id.installPrimary));
            activity.findViewById(R.id.installPrimary).performClick();
            int code = shadowOf(activity).getResultCode();
            System.out.println("result: " + (code == Activity.RESULT_OK
                    ? "RESULT_OK" : String.valueOf(code)));
        } else {
            System.out.println("not installed: " + lastStatus + ": " + lastDetail);
        }
    }

    /** Tells StatFs the free space of the disk that holds the path. */
    private static void realSpace(File path) {
        File p = path;
        while (p != null && !p.exists()) p = p.getParentFile();
        // With no existing ancestor, nothing is registered.
        if (p == null) return;
        // StatFs takes block counts, so each byte count is divided by the shadow's block size.
        ShadowStatFs.registerStats(p, (int) (p.getTotalSpace() / ShadowStatFs.BLOCK_SIZE),
                (int) (p.getFreeSpace() / ShadowStatFs.BLOCK_SIZE),
                (int) (p.getUsableSpace() / ShadowStatFs.BLOCK_SIZE));
    }

    /** Runs what the worker posted; Robolectric's clock moves with the wait. */
    private static void idle() {
        // Advances the main looper's clock by 100 ms, which is also how long the loop above
        // sleeps.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
    }

    /** Prints the status and detail lines where they changed. */
    private void show() {
        String status = text(R.id.installStatus);
        String detail = text(R.id.installDetail);
        if (!status.equals(lastStatus)) System.out.println("status: " + status);
        if (!detail.equals(lastDetail)) System.out.println("detail: " + detail);
        lastStatus = status;
        lastDetail = detail;
    }

    private String text(int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }
}
