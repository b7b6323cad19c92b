/*
 * Runs PolicyKerberosConfigReceiver through Jobs.run with an INSERT policy intent and reads back
 * the krb5.conf it leaves at a fixed system path. The test checks four things in order: install,
 * restored read access for others, keeping the file when no content is sent, and delete. The
 * before and after hooks record which parent folders already existed, so cleanup removes only what
 * the test made.
 */
package com.amazon.policy.receivers;

import static java.nio.file.attribute.PosixFilePermission.OTHERS_READ;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.os.Bundle;

import com.amazon.devicecontrol.Jobs;
import com.amazon.policy.PolicyMetadata;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.attribute.PosixFilePermissions;

@RunWith(RobolectricTestRunner.class)
public class PolicyKerberosConfigReceiverTest {
    private static final File CONF = new File("/data/system/kerberos/krb5.conf");
    private static final File[] DIRS = {CONF.getParentFile(), new File("/data/system"), new File("/data")};
    /**
     * existed[i] belongs to DIRS[i] and is filled in by noteDirs before each test.
     */
    private final boolean[] existed = new boolean[DIRS.length];

    @Before
    public void noteDirs() {
        for (int i = 0; i < DIRS.length; i++) existed[i] = DIRS[i].exists();
    }

    @After
    public void removeWhatTheTestMade() {
        CONF.delete();
        // The file is deleted first because File.delete removes only empty folders. DIRS runs
        // deepest first (kerberos, then system, then data), so each folder is empty before its
        // parent is tried.
        for (int i = 0; i < DIRS.length; i++) if (!existed[i]) DIRS[i].delete();
    }

    private static String run(String key, String content) throws Exception {
        Bundle bundle = new Bundle();
        // A null content leaves the krb5.content key out of the bundle altogether.
        if (content != null) bundle.putString("krb5.content", content);
        Jobs.run(PolicyKerberosConfigReceiver.class, new Intent("com.amazon.policy.POLICY_KERBEROS_CONFIG")
                .putExtra("PolicyAction", "INSERT").putExtra("policy-metadata", new PolicyMetadata(key, bundle)));
        // Reads the file whatever the action did, so if the receiver left no file, readAllBytes
        // throws and the test fails.
        return new String(Files.readAllBytes(CONF.toPath()));
    }

    @Test
    public void installWritesWorldReadableConfigAndDeleteEmptiesIt() throws Exception {
        assertEquals("[libdefaults]\n", run("INSTALL_KERBEROS_CONFIG", "[libdefaults]\n"));
        // Removes read access for others, so the next install must put it back.
        Files.setPosixFilePermissions(CONF.toPath(), PosixFilePermissions.fromString("rw-------"));
        assertEquals("[realms]\n", run("INSTALL_KERBEROS_CONFIG", "[realms]\n"));
        assertTrue(Files.getPosixFilePermissions(CONF.toPath()).contains(OTHERS_READ));
        // An install with no content keeps the file from the previous install.
        assertEquals("[realms]\n", run("INSTALL_KERBEROS_CONFIG", null));
        // Delete leaves an empty file behind rather than removing it, since the read still
        // succeeds.
        assertEquals("", run("DELETE_KERBEROS_CONFIG", null));
    }
}
