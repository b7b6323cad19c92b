/*
 * Runs the three app-policy services as the framework would, against Robolectric's package
 * manager. set stores a policy through the manager, checks which service was started and runs it.
 * run skips the manager and passes PolicyMetadata directly, for attributes that carry package or
 * URI lists. Helpers install fake packages with a BLOCK_TYPE metadata value, read hidden and
 * enabled state, inspect broadcasts and log lines, and build real APKs with aapt. Two shadows make
 * force-stop and clear-data throw for BAD, to test that work continues past a failing package.
 */
package com.amazon.policy.receivers;

import static android.content.pm.PackageManager.COMPONENT_ENABLED_STATE_DEFAULT;
import static android.content.pm.PackageManager.COMPONENT_ENABLED_STATE_DISABLED;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.app.Application;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.IPackageDataObserver;
import android.content.pm.PackageInfo;
import android.content.pm.PackageInstaller.SessionInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.os.Bundle;
import android.os.Process;
import android.provider.Settings;

import com.amazon.devicecontrol.Jobs;
import com.amazon.policy.AmazonPolicyManager;
import com.amazon.policy.Policy;
import com.amazon.policy.PolicyAttribute;
import com.amazon.policy.PolicyMetadata;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivityManager;
import org.robolectric.shadows.ShadowApplicationPackageManager;
import org.robolectric.shadows.ShadowLog;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/** POLICY_AMZN_APPS, POLICY_APPS and POLICY_MANAGE_APPS run as the framework starts them. */
@RunWith(RobolectricTestRunner.class)
public class AppsPoliciesTest {
    /**
     * BAD is the package the failing shadows reject; PLATFORM is given this app's signature in the
     * third-party test.
     */
    static final String MP3 = "com.amazon.mp3", PHOTOS = "com.amazon.photos", KINDLE = "com.amazon.kindle",
            GAME = "com.example.game", A = "com.example.a", B = "com.example.b", BAD = "com.example.bad",
            PLATFORM = "com.example.platform";
    final Application app = RuntimeEnvironment.getApplication();
    final PackageManager pm = app.getPackageManager();

    @Test
    public void amazonAppsDisabledAsTheirBlockTypeSays() {
        install(MP3, null);
        install(PHOTOS, "CAC2");
        install(GAME, null);
        set(PolicyAmazonAppsReceiver.class, "POLICY_AMZN_APPS", "DISABLED_APPS", MP3, PHOTOS, GAME);
        assertEquals(COMPONENT_ENABLED_STATE_DISABLED, pm.getApplicationEnabledSetting(MP3));
        assertTrue(hidden(PHOTOS));
        assertFalse(hidden(MP3) || hidden(GAME));
        assertEquals(COMPONENT_ENABLED_STATE_DEFAULT, pm.getApplicationEnabledSetting(GAME));
        assertTrue(notified(MP3, true) && notified(PHOTOS, true) && notified(GAME, true));
        assertEquals(MP3 + "," + PHOTOS + "," + GAME,
                Settings.Global.getString(app.getContentResolver(), "AMZN_DISABLED_APPS"));
    }

    @Test
    public void laterAmazonAppsPolicyReenablesAndLeavesDacAlone() {
        install(MP3, null);
        install(PHOTOS, "CAC2");
        install(KINDLE, "DAC");
        set(PolicyAmazonAppsReceiver.class, "POLICY_AMZN_APPS", "DISABLED_APPS", MP3, PHOTOS);
        set(PolicyAmazonAppsReceiver.class, "POLICY_AMZN_APPS", "DISABLED_APPS", KINDLE);
        // The second policy replaces the first, so MP3 and PHOTOS are restored and notified false.
        // KINDLE, with block type DAC, is notified true but neither disabled nor hidden.
        assertEquals(COMPONENT_ENABLED_STATE_DEFAULT, pm.getApplicationEnabledSetting(MP3));
        assertFalse(hidden(PHOTOS));
        assertTrue(notified(MP3, false) && notified(PHOTOS, false) && notified(KINDLE, true));
        assertEquals(COMPONENT_ENABLED_STATE_DEFAULT, pm.getApplicationEnabledSetting(KINDLE));
        assertFalse(hidden(KINDLE));
    }

    @Test
    public void thirdPartyAppsBlockedThenUnblocked() {
        // Giving this app and PLATFORM the same signature makes them match, and PLATFORM must then
        // stay visible like MP3 while A and B are hidden.
        Signature[] platformKey = {new Signature("abcd")};
        shadowOf(pm).getInternalMutablePackageInfo(app.getPackageName()).signatures = platformKey;
        install(PLATFORM, null).signatures = platformKey;
        install(A, null);
        install(B, null);
        install(MP3, null);
        set(PolicyAppsReceiver.class, "POLICY_APPS", "DISABLED_APPS", A, B, MP3, PLATFORM);
        assertTrue(hidden(A) && hidden(B));
        assertFalse(hidden(MP3) || hidden(PLATFORM));
        // POLICY_APPS set through the manager is expected to log missing metadata, yet hiding
        // still happens.
        assertTrue(logged("Policy metadata not found"));
        set(PolicyAppsReceiver.class, "POLICY_APPS", "DISABLED_APPS", A);
        assertTrue(hidden(A));
        assertFalse(hidden(B));
    }

    @Test
    @Config(shadows = {FailingActivityManager.class, FailingPackageManager.class})
    public void killAndClearDataGoOnPastAFailingPackage() {
        run(PolicyAppsReceiver.class, "KILL_APPS", list("package_list", BAD, A),
                "CLEAR_DATA_APPS", list("package_list", BAD, A));
        assertTrue(shadowOf(app.getSystemService(ActivityManager.class)).isPackageForceStopped(A));
        assertEquals(Arrays.asList(A),
                ((ShadowApplicationPackageManager) shadowOf(pm)).getClearedApplicationUserDataPackages());
        assertTrue(logged("{POLICY_APPS-Kill Package=1.0}") && logged("{POLICY_APPS-Clear Package=1.0}"));
    }

    @Test
    public void manageAppsInstallsAllowedApksAndUninstalls() throws Exception {
        set(PolicyManageAppsReceiver.class, "POLICY_MANAGE_APPS", "PREVENT_INSTALL_APPS", "com.example.blocked");
        assertTrue(logged("Policy metadata not found"));
        install(A, null);
        run(PolicyManageAppsReceiver.class, "INSTALL_APPS",
                list("uri_list", apk("com.example.ok"), "file://" + apk("com.example.blocked")),
                "UNINSTALL_APPS", list("package_list", A));
        List<SessionInfo> sessions = pm.getPackageInstaller().getAllSessions();
        assertEquals(1, sessions.size());
        assertEquals("com.example.ok", sessions.get(0).getAppPackageName());
        shadowOf(pm).doPendingUninstallCallbacks();
        assertTrue(shadowOf(pm).getDeletedPackages().contains(A));
    }

    @Test
    public void manageAppsWithoutPolicyDoesNothing() throws Exception {
        // Without a stored POLICY_MANAGE_APPS, nothing is installed and the missing policy is
        // logged.
        run(PolicyManageAppsReceiver.class, "INSTALL_APPS", list("uri_list", apk("com.example.ok")));
        assertTrue(logged("Policy not found"));
        assertTrue(pm.getPackageInstaller().getAllSessions().isEmpty());
    }

    /**
     * Installs a fake package whose application metadata holds the given BLOCK_TYPE; for null the
     * key is still present with a null value. It returns the shadow's live PackageInfo, so callers
     * can change it afterwards, for example its signatures.
     */
    PackageInfo install(String pkg, String blockType) {
        PackageInfo info = new PackageInfo();
        info.packageName = pkg;
        info.applicationInfo = new ApplicationInfo();
        info.applicationInfo.metaData = new Bundle();
        info.applicationInfo.metaData.putString("com.amazon.kindle.policy.BLOCK_TYPE", blockType);
        shadowOf(pm).installPackage(info);
        return shadowOf(pm).getInternalMutablePackageInfo(pkg);
    }

    /**
     * Stores the policy as admin com.example.admin/Admin, asserts that the started service is job,
     * and runs it to completion.
     */
    void set(Class<? extends Service> job, String policy, String attribute, String... values) {
        AmazonPolicyManager.newInstance(app).setPolicy(new ComponentName("com.example.admin", "Admin"),
                new Policy(policy, new PolicyAttribute(attribute, values)));
        Intent started = shadowOf(app).getNextStartedService();
        assertEquals(job.getName(), started.getComponent().getClassName());
        Jobs.run(job, started);
    }

    /** Runs the job with metadata given as key, Bundle pairs. */
    static void run(Class<? extends Service> job, Object... keysAndBundles) {
        Map<String, Bundle> bundles = new HashMap<>();
        // Pairs are read by position, so run(job, "KILL_APPS", b1, "CLEAR_DATA_APPS", b2) maps two
        // keys; an odd count throws ArrayIndexOutOfBoundsException. The intent carries no action.
        for (int i = 0; i < keysAndBundles.length; i += 2) {
            bundles.put((String) keysAndBundles[i], (Bundle) keysAndBundles[i + 1]);
        }
        Jobs.run(job, new Intent().putExtra("policy-metadata", new PolicyMetadata(bundles)));
    }

    /**
     * A Bundle holding one ArrayList<String> under key, the shape the package_list and uri_list
     * values take here.
     */
    static Bundle list(String key, String... values) {
        Bundle bundle = new Bundle();
        bundle.putStringArrayList(key, new ArrayList<>(Arrays.asList(values)));
        return bundle;
    }

    boolean hidden(String pkg) {
        // Hidden state is read for the current user.
        return pm.getApplicationHiddenSettingAsUser(pkg, Process.myUserHandle());
    }

    /** Both broadcasts went out: AMZN_APPS to the package, and the settings change with the value. */
    boolean notified(String pkg, boolean value) {
        boolean toPackage = false, toSettings = false;
        for (Intent i : shadowOf(app).getBroadcastIntents()) {
            // Each flag is set once any matching broadcast is seen. PERMISSION_VALUE defaults to
            // !value, so a missing extra never matches.
            toPackage |= "com.amazon.policy.AMZN_APPS".equals(i.getAction()) && pkg.equals(i.getPackage());
            toSettings |= "com.lab126.settings.PARENTAL_CONTROLS_SETTINGS_CHANGED".equals(i.getAction())
                    && pkg.equals(i.getStringExtra("com.lab126.settings.PERMISSION_NAME"))
                    && i.getBooleanExtra("com.lab126.settings.PERMISSION_VALUE", !value) == value;
        }
        return toPackage && toSettings;
    }

    static boolean logged(String text) {
        // Searches every captured log, whatever its tag, for the substring.
        return ShadowLog.getLogs().stream().anyMatch(log -> log.msg.contains(text));
    }

    /** A real APK of that package, made by aapt from a bare manifest. */
    String apk(String pkg) throws Exception {
        // Writes a manifest declaring only the package into a cache subdirectory, then packages it
        // with aapt against framework-res at these absolute paths. A non-zero exit fails the test.
        File dir = new File(app.getCacheDir(), pkg), manifest = new File(dir, "AndroidManifest.xml");
        File apk = new File(dir, "app.apk");
        dir.mkdirs();
        Files.writeString(manifest.toPath(), "<manifest xmlns:android=\"http://schemas.android.com/apk/res/android\""
                + " package=\"" + pkg + "\"/>");
        assertEquals(0, new ProcessBuilder("/usr/bin/aapt", "package", "-f", "-M", manifest.getPath(), "-I",
                "/usr/share/android-framework-res/framework-res.apk", "-F", apk.getPath()).start().waitFor());
        return apk.getPath();
    }

    @Implements(ActivityManager.class)
    public static class FailingActivityManager extends ShadowActivityManager {
        @Implementation
        protected void forceStopPackage(String pkg) {
            // Throwing before super means BAD is never recorded as force-stopped.
            if (BAD.equals(pkg)) throw new SecurityException(pkg);
            super.forceStopPackage(pkg);
        }
    }

    @Implements(className = "android.app.ApplicationPackageManager", isInAndroidSdk = false)
    public static class FailingPackageManager extends ShadowApplicationPackageManager {
        @Implementation
        protected void clearApplicationUserData(String pkg, IPackageDataObserver observer) {
            // Throwing before super keeps BAD out of the cleared list, so only A appears there.
            if (BAD.equals(pkg)) throw new SecurityException(pkg);
            super.clearApplicationUserData(pkg, observer);
        }
    }
}
