/*
 * Robolectric tests for the permission dialogs and the device-admin handoff. The BLOCKED and
 * PASSWORD dialog activities are started by action with a feature and an optional library. They
 * must either finish at once or forward the matching stored policy to DeviceAdminActivity. For the
 * DeviceAdminActivity tests, fake admin packages are registered whose ACTION_VIEW activities list,
 * in metadata, the POLICY_WIFI attributes they show. The tests then check which admin is asked
 * next, which dialog appears, and which result comes back through the MESSENGER extra into sent.
 */
package com.amazon.policy.activity;

import static android.app.Activity.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.*;
import android.content.*;
import android.content.pm.ActivityInfo;
import android.os.*;
import android.os.Process;
import android.text.*;
import android.text.style.ClickableSpan;
import android.widget.TextView;

import com.amazon.devicecontrol.R;
import com.amazon.policy.*;

import java.util.*;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.*;
import org.robolectric.shadows.*;

@RunWith(RobolectricTestRunner.class)
public class PolicyActivitiesTest {
    private static final String VIEW = "com.amazon.kindle.admin.ACTION_VIEW";
    private static final String STATE = "DISABLE_STATE_CHANGE";
    private static final String PW = "PASSWORD_PROTECT";
    private static final String LIBS = "protect.settings.content_libraries";
    /**
     * The policy every admin sets in the device-admin tests and expects to receive.
     */
    private static final Policy WIFI = new Policy("POLICY_WIFI", new PolicyAttribute(STATE, "true"));
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Collects the what field of each Message the activity sends back; deviceAdminFor clears it
     * before each start.
     */
    private final List<Integer> sent = new ArrayList<>();

    /**
     * Stores a single-attribute policy as admin adm.0/A.
     */
    private void set(String policy, String attribute, String... values) {
        AmazonPolicyManager.newInstance(app).setPolicy(new ComponentName("adm.0", "A"),
                new Policy(policy, new PolicyAttribute(attribute, values)));
    }

    /** Starts the activity the manifest gives for the action. */
    private Activity start(Intent i) throws Exception {
        // Resolving through the package manager makes the tests follow the manifest's intent
        // filters rather than a fixed class. setup drives the activity to resumed, and idling the
        // main looper runs its posted work.
        String cls = app.getPackageManager().resolveActivity(i, 0).activityInfo.name;
        Activity a = Robolectric.buildActivity(Class.forName(cls).asSubclass(Activity.class), i).setup().get();
        ShadowLooper.idleMainLooper();
        return a;
    }

    private Activity ask(String dialog, String feature, String library) throws Exception {
        String extra = "com.lab126.settings.PERMISSION_";
        // setPackage restricts resolution to this app; the feature and library go in the
        // PERMISSION_NAME and PERMISSION_LIBRARY_NAME extras.
        return start(new Intent("com.amazon.policy.action." + dialog + "_DIALOG").setPackage(app.getPackageName())
                .putExtra(extra + "NAME", feature).putExtra(extra + "LIBRARY_NAME", library));
    }

    /**
     * Asserts the activity forwarded the request. It must be finishing and must set
     * FLAG_ACTIVITY_FORWARD_RESULT, so the result goes to the original caller. The new intent must
     * resolve to DeviceAdminActivity and carry the expected single-attribute policy.
     */
    private void handedOn(Activity a, String policy, String attribute, String... values) {
        Intent next = shadowOf(a).getNextStartedActivity();
        assertTrue(a.isFinishing());
        assertNotEquals(0, next.getFlags() & Intent.FLAG_ACTIVITY_FORWARD_RESULT);
        assertEquals(DeviceAdminActivity.class.getName(),
                app.getPackageManager().resolveActivity(next, 0).activityInfo.name);
        assertEquals(new Policy(policy, new PolicyAttribute(attribute, values)), next.getParcelableExtra("policy"));
    }

    /**
     * Asserts the activity ended on its own with the given result and started nothing.
     */
    private void finished(Activity a, int result) {
        assertNull(shadowOf(a).getNextStartedActivity());
        assertEquals(result, shadowOf(a).getResultCode());
        assertTrue(a.isFinishing());
    }

    /**
     * Like finished, but also requires exactly one messenger message carrying that result; idling
     * first delivers messages posted to the main looper.
     */
    private void reported(Activity a, int result) {
        ShadowLooper.idleMainLooper();
        finished(a, result);
        assertEquals(List.of(result), sent);
    }

    @Test
    public void blockedMusicStartsDeviceAdmin() throws Exception {
        set("POLICY_AMZN_APPS", "DISABLED_APPS", "com.amazon.mp3");
        handedOn(ask("BLOCKED", "content.music", null), "POLICY_AMZN_APPS", "DISABLED_APPS", "com.amazon.mp3");
    }

    @Test
    public void blockedDialogBranches() throws Exception {
        // Without a feature, or when the feature's policy is not stored, the dialog finishes with
        // RESULT_OK.
        finished(ask("BLOCKED", null, null), RESULT_OK);
        finished(ask("BLOCKED", "protect.wifi", null), RESULT_OK);
        set("POLICY_WIFI", STATE, "true");
        handedOn(ask("BLOCKED", "protect.wifi", null), "POLICY_WIFI", STATE, "true");
        set("POLICY_AMZN_APPS", "DISABLED_APPS", "com.amazon.mp3", "com.amazon.avod");
        // With the libraries feature, the library name picks a single app: content.video forwards
        // only com.amazon.avod, while content.books and an unknown library finish.
        handedOn(ask("BLOCKED", LIBS, "content.video"), "POLICY_AMZN_APPS", "DISABLED_APPS", "com.amazon.avod");
        finished(ask("BLOCKED", LIBS, "content.books"), RESULT_OK);
        finished(ask("BLOCKED", LIBS, "content.unknown"), RESULT_OK);
    }

    @Test
    public void passwordVideoPlaybackStartsDeviceAdmin() throws Exception {
        set("POLICY_VIDEO_PLAYBACK", "DISABLE", "true");
        // The stored DISABLE attribute is expected to arrive at device admin as PASSWORD_PROTECT
        // true.
        handedOn(ask("PASSWORD", "protect.settings.video_playback", null), "POLICY_VIDEO_PLAYBACK", PW, "true");
    }

    @Test
    public void passwordDialogBranches() throws Exception {
        set("POLICY_WAN", PW, "true");
        // Here the library names the policy; a true PASSWORD_PROTECT forwards, and false finishes.
        handedOn(ask("PASSWORD", LIBS, "protect.wan"), "POLICY_WAN", PW, "true");
        set("POLICY_WAN", PW, "false");
        finished(ask("PASSWORD", LIBS, "protect.wan"), RESULT_OK);
        finished(ask("PASSWORD", "protect.unknown", null), RESULT_OK);
    }

    /** Admins adm.i set WIFI; their ACTION_VIEW activities list these attributes. */
    private void admins(String... attributes) throws Exception {
        ShadowPackageManager pm = shadowOf(app.getPackageManager());
        for (int i = 0; i < attributes.length; i++) {
            ComponentName c = new ComponentName("adm." + i, "View");
            AmazonPolicyManager.newInstance(app).setPolicy(c, WIFI);
            ActivityInfo info = pm.addActivityIfNotPresent(c);
            info.metaData = new Bundle();
            info.metaData.putString("POLICY_WIFI", attributes[i]);
            pm.addOrUpdateActivity(info);
            IntentFilter f = new IntentFilter(VIEW);
            f.addCategory(Intent.CATEGORY_DEFAULT);
            pm.addIntentFilterForActivity(c, f);
        }
    }

    private Activity deviceAdmin(Bundle dialogData) throws Exception {
        // The intent comes from getIntentForDeviceAdmin for STATE set to true, with DialogData
        // added on top.
        return deviceAdminFor(WIFI.getIntentForDeviceAdmin(STATE, true).putExtra("DialogData", dialogData));
    }

    private Activity deviceAdminFor(Intent i) throws Exception {
        sent.clear();
        // The Messenger's handler runs on the main looper, so messages reach sent only after that
        // looper is idled.
        return start(i.putExtra("MESSENGER", new Messenger(new Handler(Looper.getMainLooper(), m -> sent.add(m.what)))));
    }

    /**
     * Checks that the next started activity is the expected admin's ACTION_VIEW for WIFI, feeds it
     * the given result, and returns the DialogData it carried.
     */
    private Bundle reply(Activity a, String pkg, int result) {
        Intent next = shadowOf(a).getNextStartedActivity();
        assertEquals(VIEW, next.getAction());
        assertEquals(pkg, next.getPackage());
        assertEquals(WIFI, next.getParcelableExtra("policy"));
        shadowOf(a).receiveResult(next, result, null);
        return next.getBundleExtra("DialogData");
    }

    @Test
    public void deviceAdminHandsPolicyToEachAdminUntilCancel() throws Exception {
        // Both admins list STATE, so they are asked in turn. RESULT_OK from adm.0 moves on to
        // adm.1 without finishing, and RESULT_FIRST_USER from adm.1 ends the flow and is reported.
        // The second run shows that a cancel from the first admin ends at once, and that null
        // DialogData is passed on as null.
        admins("ENABLED," + STATE, STATE);
        Bundle data = new Bundle();
        Activity a = deviceAdmin(data);
        assertEquals(data, reply(a, "adm.0", RESULT_OK));
        assertFalse(a.isFinishing());
        assertEquals(data, reply(a, "adm.1", RESULT_FIRST_USER));
        reported(a, RESULT_FIRST_USER);
        a = deviceAdmin(null);
        assertNull(reply(a, "adm.0", RESULT_CANCELED));
        reported(a, RESULT_CANCELED);
    }

    private AlertDialog dialog(Activity a, int message) {
        AlertDialog d = (AlertDialog) ShadowDialog.getLatestDialog();
        // The expected text is the message resource formatted with the link string as its single
        // argument.
        assertEquals(a.getString(message, a.getString(R.string.blockmessage_link)),
                ((TextView) shadowOf(d).getView()).getText().toString());
        return d;
    }

    @Test
    public void deviceAdminWithoutUiShowsBlockedDialog() throws Exception {
        // With these admins the blocked dialog is expected on both passes. Its link opens
        // device-admin settings, and both the positive button and a cancel report RESULT_CANCELED.
        admins(STATE, "ENABLED");
        for (int i = 0; i < 2; i++) {
            Activity a = deviceAdmin(null);
            AlertDialog d = dialog(a, R.string.blockmessage);
            TextView text = (TextView) shadowOf(d).getView();
            ((Spanned) text.getText()).getSpans(0, text.length(), ClickableSpan.class)[0].onClick(text);
            assertEquals("com.android.settings.DEVICE_ADMIN_SETTINGS_ACTIVITY", shadowOf(a).getNextStartedActivity().getAction());
            if (i == 0) {
                d.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
            } else {
                d.cancel();
            }
            reported(a, RESULT_CANCELED);
        }
    }

    @Test
    public void deviceAdminGlobalPolicyAndNoAdmin() throws Exception {
        // With no admins registered yet, the request reports RESULT_OK.
        reported(deviceAdmin(null), RESULT_OK);
        admins(STATE);
        Intent noPolicy = WIFI.getIntentForDeviceAdmin(STATE, true);
        // An intent without the policy extra also reports RESULT_OK, and the bare DEVICE_ADMIN
        // action without a messenger simply finishes with RESULT_OK.
        noPolicy.removeExtra("policy");
        reported(deviceAdminFor(noPolicy), RESULT_OK);
        finished(start(new Intent("com.amazon.policy.action.DEVICE_ADMIN").setPackage(app.getPackageName())), RESULT_OK);
        int uid = Process.myUid();
        // UserHandle.getUid(10, uid) gives this app's uid under user 10. In that case the
        // global-policy dialog is expected, and its button reports RESULT_CANCELED.
        ShadowProcess.setUid(UserHandle.getUid(10, uid));
        try {
            Activity a = deviceAdmin(null);
            dialog(a, R.string.blockmessage_globalpolicy).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
            reported(a, RESULT_CANCELED);
        } finally {
            // Restored in finally, so a failed assertion cannot leave later tests running as user
            // 10.
            ShadowProcess.setUid(uid);
        }
    }
}
