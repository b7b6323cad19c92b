// Stand-in for the vendor framework's AmazonPackageManager. On the device it is the package
// manager itself; here from(context) wraps the context's PackageManager and hands the vendor
// calls on to the host's: UI blocking to hidden settings, installs to a PackageInstaller session.
package amazon.content.pm;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.pm.IPackageInstallObserver;
import android.content.pm.PackageInfo;
import android.content.pm.PackageInstaller;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.os.RemoteException;
import android.os.UserHandle;
import android.util.Log;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class AmazonPackageManager {

    private static final String TAG = "AmazonPackageManager";
    private static final String ACTION_INSTALL_STATUS = "amazon.content.pm.action.INSTALL_STATUS";

    private final Context mContext;

    private AmazonPackageManager(Context context) {
        mContext = context;
    }

    public static AmazonPackageManager from(Context context) {
        return new AmazonPackageManager(context);
    }

    /** Hides (blocked) or shows the package's UI for that user. */
    public void setApplicationUiBlockedAsUser(String packageName, boolean blocked, int userId) {
        mContext.getPackageManager().setApplicationHiddenSettingAsUser(packageName, blocked,
                UserHandle.of(userId));
    }

    /**
     * Installs the APK at the Uri's path through a PackageInstaller session and tells the observer
     * (PackageManager.INSTALL_SUCCEEDED, or a negative code) when the session finishes.
     */
    public void installPackage(Uri packageUri, final IPackageInstallObserver observer, int flags,
            String installerPackageName) {
        final String path = packageUri == null ? null : packageUri.getPath();
        final File apk = path == null ? null : new File(path);
        if (apk == null || !apk.isFile()) {
            Log.w(TAG, "No package file at " + packageUri);
            notifyObserver(observer, null, PackageManager.INSTALL_FAILED_INVALID_URI);
            return;
        }
        final PackageManager pm = mContext.getPackageManager();
        final String packageName = archivePackageName(pm, path);

        PackageInstaller.SessionParams params = new PackageInstaller.SessionParams(
                PackageInstaller.SessionParams.MODE_FULL_INSTALL);
        params.installFlags |= flags;
        if (packageName != null) {
            params.setAppPackageName(packageName);
        }
        if (installerPackageName != null) {
            params.setInstallerPackageName(installerPackageName);
        }

        final PackageInstaller installer = pm.getPackageInstaller();
        final int sessionId;
        try {
            sessionId = installer.createSession(params);
        } catch (IOException | RuntimeException e) {
            Log.e(TAG, "Cannot create an install session for " + path, e);
            notifyObserver(observer, packageName, PackageManager.INSTALL_FAILED_INTERNAL_ERROR);
            return;
        }
        // The session reports its end here, including when it is abandoned below; only the first
        // report counts.
        installer.registerSessionCallback(new PackageInstaller.SessionCallback() {
            private boolean mFinished;

            @Override
            public void onCreated(int id) {
            }

            @Override
            public void onBadgingChanged(int id) {
            }

            @Override
            public void onActiveChanged(int id, boolean active) {
            }

            @Override
            public void onProgressChanged(int id, float progress) {
            }

            @Override
            public void onFinished(int id, boolean success) {
                if (id != sessionId || mFinished) {
                    return;
                }
                mFinished = true;
                installer.unregisterSessionCallback(this);
                notifyObserver(observer, packageName, success
                        ? PackageManager.INSTALL_SUCCEEDED
                        : PackageManager.INSTALL_FAILED_INTERNAL_ERROR);
            }
        }, new Handler(Looper.getMainLooper()));

        try (PackageInstaller.Session session = installer.openSession(sessionId);
                InputStream in = new FileInputStream(apk)) {
            try (OutputStream out = session.openWrite("base.apk", 0, apk.length())) {
                byte[] buffer = new byte[8192];
                int n;
                while ((n = in.read(buffer)) != -1) {
                    out.write(buffer, 0, n);
                }
                session.fsync(out);
            }
            PendingIntent status = PendingIntent.getBroadcast(mContext, sessionId,
                    new Intent(ACTION_INSTALL_STATUS).setPackage(mContext.getPackageName()),
                    PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_MUTABLE);
            session.commit(status.getIntentSender());
        } catch (IOException | RuntimeException e) {
            Log.e(TAG, "Cannot write " + path + " into session " + sessionId, e);
            installer.abandonSession(sessionId);
        }
    }

    private static String archivePackageName(PackageManager pm, String path) {
        try {
            PackageInfo info = pm.getPackageArchiveInfo(path, 0);
            return info == null ? null : info.packageName;
        } catch (RuntimeException e) {
            return null;
        }
    }

    private static void notifyObserver(IPackageInstallObserver observer, String packageName,
            int code) {
        if (observer == null) {
            return;
        }
        try {
            observer.packageInstalled(packageName, code);
        } catch (RemoteException e) {
            Log.w(TAG, "Install observer failed", e);
        }
    }
}
