/*
 * Covers the settings and device-admin policy services. Each test sets a policy through the policy
 * manager, lets set run every service that starts, and reads the effect back from Settings,
 * DevicePolicyManager, Bluetooth, started activities or broadcasts. delete builds the DELETE
 * intent the framework would send, so insert and removal paths can be compared. ADMIN is made an
 * active admin before each test. Two shadows, opted into per test, record the USB function and the
 * wipe flags.
 */
package com.amazon.policy.receivers;

import static android.app.admin.DevicePolicyManager.PASSWORD_QUALITY_SOMETHING;
import static android.app.admin.DevicePolicyManager.PASSWORD_QUALITY_UNSPECIFIED;
import static android.provider.Settings.Global.getInt;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Service;
import android.app.admin.DevicePolicyManager;
import android.bluetooth.BluetoothAdapter;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.hardware.usb.UsbManager;
import android.provider.Settings;

import com.amazon.devicecontrol.Jobs;
import com.amazon.policy.AmazonPolicyManager;
import com.amazon.policy.Policy;
import com.amazon.policy.PolicyAttribute;

import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowDevicePolicyManager;
import org.robolectric.shadows.ShadowLog;

/**
 * Settings and device-admin policies, each set as an admin would (INSERT) or removed (DELETE) and
 * run by the service the framework starts.
 */
@RunWith(RobolectricTestRunner.class)
public class PolicyJobsTest {

    private static final ComponentName ADMIN = new ComponentName("com.example.admin", "Admin");
    private final Application app = RuntimeEnvironment.getApplication();
    private final DevicePolicyManager dpm =
            (DevicePolicyManager) app.getSystemService(Context.DEVICE_POLICY_SERVICE);

    /** The host records nothing of setCurrentFunction. */
    @Implements(UsbManager.class)
    public static class RecordingUsb {
        /**
         * Static, so the last function set stays readable after the job returns; it stays null
         * until a data-transfer job runs under this shadow.
         */
        static String function;

        @Implementation
        protected void setCurrentFunction(String f, boolean usbDataUnlocked) {
            // usbDataUnlocked is dropped, and only the function string is checked.
            function = f;
        }
    }

    /** The host counts wipes but keeps no flags. */
    @Implements(DevicePolicyManager.class)
    public static class RecordingWipe extends ShadowDevicePolicyManager {
        /**
         * Null means no wipe was requested; an Integer keeps that case apart from a wipe with
         * flags of 0.
         */
        static Integer flags;

        @Implementation
        @Override
        protected void wipeData(int f) {
            flags = f;
        }
    }

    /**
     * Runs before every test, so device-admin calls made for ADMIN find it active.
     */
    @Before
    public void activateAdmin() {
        shadowOf(dpm).setActiveAdmin(ADMIN);
    }

    static PolicyAttribute attr(String name, String value) {
        return new PolicyAttribute(name, value);
    }

    /** Sets the policy and runs every service the framework starts for it. */
    @SuppressWarnings({"unchecked", "rawtypes"})
    void set(String name, PolicyAttribute... attributes) {
        AmazonPolicyManager.newInstance(app).setPolicy(ADMIN, new Policy(name, attributes));
        // Drains every started service, including any that a job starts in turn, and runs each by
        // class name. The raw Class cast is needed because Class.forName returns Class<?>. A class
        // missing from the test classpath fails the test.
        for (Intent i; (i = shadowOf(app).getNextStartedService()) != null; ) {
            try {
                Jobs.run((Class) Class.forName(i.getComponent().getClassName()), i);
            } catch (ClassNotFoundException e) {
                throw new AssertionError(e);
            }
        }
    }

    /** Runs the service as the framework does when the admin removes the policy. */
    void delete(Class<? extends Service> service, String name) {
        // Carries the policy itself rather than metadata, with a DELETE action from ADMIN.
        Jobs.run(service, new Intent().putExtra("policy", new Policy(name))
                .putExtra("PolicyAction", "DELETE").putExtra("CALLING_ADMIN", ADMIN));
    }

    int global(String key) {
        // -1 stands for a setting that was never written.
        return getInt(app.getContentResolver(), key, -1);
    }

    boolean logged(String tag, String text) {
        // Only entries under the given tag count, so the same text logged under another tag does
        // not match.
        return ShadowLog.getLogsForTag(tag).stream().anyMatch(l -> l.msg.contains(text));
    }

    @Test
    public void airplaneModeFollowsEnabled() {
        set("POLICY_AIRPLANE_MODE", attr("ENABLED", "true"));
        assertEquals(1, global(Settings.Global.AIRPLANE_MODE_ON));
        set("POLICY_AIRPLANE_MODE", attr("ENABLED", "false"));
        assertEquals(0, global(Settings.Global.AIRPLANE_MODE_ON));
        // Broadcasts pile up across set calls, so both changes are counted here, in order.
        List<Intent> sent = shadowOf(app).getBroadcastIntents();
        assertEquals(2, sent.size());
        assertEquals(Intent.ACTION_AIRPLANE_MODE_CHANGED, sent.get(0).getAction());
        assertTrue(sent.get(0).getBooleanExtra("state", false));
        assertFalse(sent.get(1).getBooleanExtra("state", true));

        set("POLICY_AIRPLANE_MODE", attr("OTHER", "true"));
        // A policy without ENABLED leaves the mode as it was and sends no broadcast, so the count
        // stays at 2.
        assertEquals(0, global(Settings.Global.AIRPLANE_MODE_ON));
        assertEquals(2, shadowOf(app).getBroadcastIntents().size());
    }

    @Test
    public void bluetoothFollowsEnabled() {
        set("POLICY_BLUETOOTH", attr("ENABLED", "true"));
        assertTrue(BluetoothAdapter.getDefaultAdapter().isEnabled());
        set("POLICY_BLUETOOTH", attr("ENABLED", "false"));
        assertFalse(BluetoothAdapter.getDefaultAdapter().isEnabled());
    }

    @Test
    @Config(shadows = RecordingUsb.class)
    public void dataTransferSetsUsbFunction() {
        set("POLICY_DATA_TRANSFER", attr("ENABLE_MTP", "true"));
        assertEquals("mtp", RecordingUsb.function);
        set("POLICY_DATA_TRANSFER", attr("ENABLE_PTP", "true"));
        assertEquals("ptp", RecordingUsb.function);
        set("POLICY_DATA_TRANSFER", attr("ENABLE_MTP", "false"));
        // Disabling MTP selects "none", even though PTP was the last function chosen.
        assertEquals("none", RecordingUsb.function);
    }

    @Test
    public void dataTransferWithoutPolicyLogsIt() {
        // An intent without a policy makes the job log and stop.
        Jobs.run(PolicyDataTransferReceiver.class, new Intent());
        assertTrue(logged("Enterprise.PolicyDataTransferReceiver", "Policy not found"));
    }

    @Test
    public void locationModeFollowsEnabledAndGps() {
        // Whether GPS exists decides the mode an enabled policy picks.
        shadowOf(app.getPackageManager()).setSystemFeature("android.hardware.location.gps", true);
        set("POLICY_LBS", attr("ENABLED", "true"));
        assertEquals(Settings.Secure.LOCATION_MODE_HIGH_ACCURACY, locationMode());
        set("POLICY_LBS", attr("ENABLED", "false"));
        assertEquals(Settings.Secure.LOCATION_MODE_OFF, locationMode());
        shadowOf(app.getPackageManager()).setSystemFeature("android.hardware.location.gps", false);
        set("POLICY_LBS", attr("ENABLED", "true"));
        // Without GPS, an enabled policy falls back to BATTERY_SAVING instead of HIGH_ACCURACY.
        assertEquals(Settings.Secure.LOCATION_MODE_BATTERY_SAVING, locationMode());
    }

    int locationMode() {
        return Settings.Secure.getInt(app.getContentResolver(), Settings.Secure.LOCATION_MODE, -1);
    }

    @Test
    public void notificationPolicyIsEnforced() {
        set("POLICY_NOTIFICATION");
        // This policy only asks the manager to enforce device policy, so the log line is the only
        // trace it leaves.
        assertTrue(logged("AmazonPolicyManager", "enforceDevicePolicy requested"));
    }

    @Test
    public void unknownAppsAndAdbFollowTheirAttributes() {
        set("POLICY_UNKNOWN_APPS", attr("ENABLED", "true"));
        set("POLICY_USB", attr("ENABLE_ADB_DEBUGGING", "false"));
        // Each policy writes its own global setting; ADB follows ENABLE_ADB_DEBUGGING under
        // POLICY_USB.
        assertEquals(1, global(Settings.Global.INSTALL_NON_MARKET_APPS));
        assertEquals(0, global(Settings.Global.ADB_ENABLED));
        set("POLICY_UNKNOWN_APPS", attr("ENABLED", "false"));
        set("POLICY_USB", attr("ENABLE_ADB_DEBUGGING", "true"));
        assertEquals(0, global(Settings.Global.INSTALL_NON_MARKET_APPS));
        // Reversing both attributes flips both settings, so each run writes its value rather than
        // only the first.
        assertEquals(1, global(Settings.Global.ADB_ENABLED));
    }

    @Test
    public void videoPlaybackBroadcastsDisableElsePasswordProtect() {
        set("POLICY_VIDEO_PLAYBACK", attr("DISABLE", "true"), attr("PASSWORD_PROTECT", "false"));
        set("POLICY_VIDEO_PLAYBACK", attr("PASSWORD_PROTECT", "false"));
        set("POLICY_VIDEO_PLAYBACK");
        // Three sets produce only two broadcasts. DISABLE true wins over PASSWORD_PROTECT false
        // and sends true, PASSWORD_PROTECT false alone sends false, and a policy with neither
        // attribute sends nothing.
        List<Intent> sent = shadowOf(app).getBroadcastIntents();
        assertEquals(2, sent.size());
        assertEquals("com.lab126.settings.PARENTAL_CONTROLS_SETTINGS_CHANGED", sent.get(0).getAction());
        assertEquals("protect.settings.video_playback",
                sent.get(0).getStringExtra("com.lab126.settings.PERMISSION_NAME"));
        assertTrue(sent.get(0).getBooleanExtra("com.lab126.settings.PERMISSION_VALUE", false));
        assertFalse(sent.get(1).getBooleanExtra("com.lab126.settings.PERMISSION_VALUE", true));
    }

    @Test
    public void wanStartsPhoneControlsOnlyWithPolicy() {
        // Without a policy the job starts nothing and logs instead.
        Jobs.run(PolicyWanReceiver.class, new Intent());
        assertNull(shadowOf(app).getNextStartedService());
        assertTrue(logged("Enterprise.PolicyWanReceiver", "Policy not found"));

        // Run by hand instead of through set, so the phone intent that the job starts is inspected
        // rather than run.
        AmazonPolicyManager.newInstance(app).setPolicy(ADMIN, new Policy("POLICY_WAN"));
        // The manager's started intent is the WAN job itself; running it starts the phone-controls
        // intent read next.
        Jobs.run(PolicyWanReceiver.class, shadowOf(app).getNextStartedService());
        Intent phone = shadowOf(app).getNextStartedService();
        assertEquals("com.amazon.phone.WAN_CONTROLS", phone.getAction());
        // The phone-controls intent is checked by action and package only.
        assertEquals("com.android.phone", phone.getPackage());
    }

    @Test
    public void encryptionSetOnInsertClearedOnDelete() {
        set("POLICY_ENCRYPT_STORAGE", attr("ENABLED", "true"));
        // INSERT turns storage encryption on for ADMIN, and the DELETE below turns it off again.
        assertTrue(dpm.getStorageEncryption(ADMIN));
        delete(PolicyEncryptStorageReceiver.class, "POLICY_ENCRYPT_STORAGE");
        assertFalse(dpm.getStorageEncryption(ADMIN));
    }

    @Test
    public void passwordValuesSetKeptAndReset() {
        set("POLICY_PASSWORD", attr("PWD_EXPIRY_TIMEOUT", "86400000"), attr("PWD_HISTORY_LENGTH", "3"),
                attr("MIN_PWD_LENGTH", "6"), attr("FORCE_DEVICE_PWD", "true"),
                attr("PASSWORD_QUALITY", "0"), attr("MAX_PWD_ATTEMPTS_BEFORE_WIPE", "10"));
        // PASSWORD_QUALITY "0" maps to PASSWORD_QUALITY_SOMETHING rather than being passed through
        // as a raw value, while the expiry in milliseconds is kept as given.
        assertPassword(86400000L, 3, 6, PASSWORD_QUALITY_SOMETHING, 10);

        set("POLICY_PASSWORD");
        // A policy with no attributes leaves every earlier value in place.
        assertPassword(86400000L, 3, 6, PASSWORD_QUALITY_SOMETHING, 10);

        // Each value has its own service that handles DELETE, so all five must run before
        // everything is reset.
        for (Class<? extends Service> s : List.of(PolicyPasswordExpiryTimeoutReceiver.class,
                PolicyPasswordHistoryLengthReceiver.class, PolicyPasswordMinLengthReceiver.class,
                PolicyPasswordQualityReceiver.class, PolicyPasswordWipeAttemptsReceiver.class)) {
            delete(s, "POLICY_PASSWORD");
        }
        // After the deletes, every value reads back as zero and the quality as unspecified.
        assertPassword(0L, 0, 0, PASSWORD_QUALITY_UNSPECIFIED, 0);
    }

    void assertPassword(long expiry, int history, int minLength, int quality, int wipeAfter) {
        assertEquals(expiry, dpm.getPasswordExpirationTimeout(ADMIN));
        assertEquals(history, dpm.getPasswordHistoryLength(ADMIN));
        assertEquals(minLength, dpm.getPasswordMinimumLength(ADMIN));
        assertEquals(quality, dpm.getPasswordQuality(ADMIN));
        assertEquals(wipeAfter, dpm.getMaximumFailedPasswordsForWipe(ADMIN));
    }

    @Test
    public void rebootOnlyOnInsert() {
        // A DELETE does not reboot; only an inserted policy starts an ACTION_REBOOT activity.
        delete(PolicyRebootReceiver.class, "POLICY_REBOOT");
        assertNull(shadowOf(app).getNextStartedActivity());
        set("POLICY_REBOOT");
        assertEquals(Intent.ACTION_REBOOT, shadowOf(app).getNextStartedActivity().getAction());
    }

    @Test
    @Config(shadows = RecordingWipe.class)
    public void wipeOnlyOnInsert() {
        // A DELETE leaves flags null, so no wipe was requested.
        delete(PolicyWipeDataReceiver.class, "POLICY_WIPE_DATA");
        assertNull(RecordingWipe.flags);
        set("POLICY_WIPE_DATA");
        // An inserted wipe policy requests exactly the WIPE_EXTERNAL_STORAGE flag.
        assertEquals(Integer.valueOf(DevicePolicyManager.WIPE_EXTERNAL_STORAGE), RecordingWipe.flags);
    }
}
