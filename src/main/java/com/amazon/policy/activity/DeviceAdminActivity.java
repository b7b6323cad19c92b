/*
 * Hands a policy to each device admin that enforces it, one at a time, and reports a single result
 * code. The code goes out both through setResult and as the what of a Message sent to an optional
 * caller-supplied Messenger. onCreate reads the policy, messenger and optional dialog bundle, then
 * asks AmazonPolicyManager for the admins. It then reports RESULT_OK, shows a blocked dialog, or
 * starts the first admin. onActivityResult advances currentIndex and starts the next admin until
 * the list ends or one cancels. Every exit goes through updateResult, which also finishes the
 * activity.
 */
package com.amazon.policy.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;
import android.text.Spannable;
import android.text.TextPaint;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.util.TypedValue;
import android.view.View;
import android.widget.TextView;

import com.amazon.android.softkey.SoftkeyBar;
import com.amazon.android.softkey.SoftkeyBarManager;
import com.amazon.devicecontrol.R;
import com.amazon.policy.AmazonPolicyManager;
import com.amazon.policy.Policy;
import com.amazon.policy.util.LogUtils;
import com.amazon.policy.util.PolicyUtils;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

/**
 * Passes a policy on to the device admins that enforce it, one after another, or shows a blocked dialog when their UI is
 * not enabled. The result is set on this activity and also sent through the caller's messenger, if one was given.
 */
public class DeviceAdminActivity extends Activity {

    private static final String TAG = LogUtils.getTag(DeviceAdminActivity.class);
    /**
     * Admins that receive the policy, walked in order by currentIndex. The list is replaced in
     * onCreate.
     */
    private List<String> deviceAdmins = new ArrayList<String>();
    /**
     * Admins that enforce the policy globally. They are only used to decide whether dialog 2 is
     * shown.
     */
    private List<String> deviceAdminsForGlobalPolicy = new ArrayList<String>();
    /**
     * Position in deviceAdmins of the admin most recently started. It only moves forward, in
     * onActivityResult.
     */
    private int currentIndex = 0;
    private Policy policy;
    private Messenger messenger;
    private SoftkeyBarManager softkeyBarManager;
    /**
     * Each flag is true while its dialog is up, so onPause can cancel a visible dialog. The dialog
     * buttons clear the flag before reporting, so the result is not sent twice.
     */
    private boolean showProfileSpecificDialog = false;
    private boolean showGenericDialog = false;
    private Dialog mGenericDialog;
    /**
     * Optional dialog data, forwarded to every admin alongside the policy.
     */
    private Bundle mBundle;

    /**
     * Dialog 1 is the generic blocked message, with a tappable link to device admin settings.
     * Dialog 2 is the global-policy message. Both report RESULT_CANCELED whether the user taps OK
     * or backs out.
     */
    @Override
    protected Dialog onCreateDialog(final int id) {
        Dialog dialog;
        final int xpad=getResources().getDimensionPixelSize(R.dimen.textview_horizontal_padding);
        final int ypad=getResources().getDimensionPixelSize(R.dimen.textview_vertical_padding);
        switch (id) {
            case 1: {
                final String link=getResources().getString(R.string.blockmessage_link);
                // The link text is formatted into the message so its position can be found below
                // and given a ClickableSpan.
                final String message=String.format(getResources().getString(R.string.blockmessage), link);
                final TextView linked=new TextView(this);
                linked.setMovementMethod(LinkMovementMethod.getInstance());
                linked.setText(message, TextView.BufferType.SPANNABLE);
                final Spannable spannable=(Spannable)linked.getText();
                final ClickableSpan click=new ClickableSpan() {
                    @Override
                    public void onClick(final View widget) {
                        // Opening the settings screen pauses this activity. While the generic
                        // dialog flag is set, onPause then reports RESULT_CANCELED and finishes.
                        startActivity(new Intent("com.android.settings.DEVICE_ADMIN_SETTINGS_ACTIVITY")
                            .addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP)
                            .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                        );
                    }

                    @Override
                    public void updateDrawState(final TextPaint ds) {
                        super.updateDrawState(ds);
                        // Keeps the link colour from the default drawing but removes the
                        // underline.
                        ds.setUnderlineText(false);
                    }
                };
                // indexOf finds the first occurrence of the link text. For example, message "Go to
                // Settings" with link "Settings" gives start 6 and end 14.
                final int start=message.indexOf(link);
                final int end=start+link.length();
                spannable.setSpan(click, start, end, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                linked.setPadding(xpad, ypad, xpad, ypad);
                linked.setTextSize(TypedValue.COMPLEX_UNIT_PX, getResources().getDimensionPixelSize(R.dimen.textview_font_size));
                mGenericDialog=new AlertDialog.Builder(this).setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(final DialogInterface dialog2) {
                        dialog2.dismiss();
                        showGenericDialog = false;
                        // Dismissing by cancel or by OK ends the same way: RESULT_CANCELED is
                        // reported and the activity finishes.
                        updateResult(Activity.RESULT_CANCELED);
                    }
                }).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(final DialogInterface dialog2, final int which) {
                        dialog2.dismiss();
                        showGenericDialog = false;
                        updateResult(Activity.RESULT_CANCELED);
                    }
                }).setTitle(R.string.blocktitle).setView(linked).setCancelable(true).create();
                dialog = mGenericDialog;
                break;
            }
            case 2: {
                final String message=getResources().getString(R.string.blockmessage_globalpolicy);
                final TextView linked=new TextView(this);
                linked.setPadding(xpad, ypad, xpad, ypad);
                linked.setTextSize(TypedValue.COMPLEX_UNIT_PX, getResources().getDimensionPixelSize(R.dimen.textview_font_size));
                linked.setText(message);
                dialog=new AlertDialog.Builder(this).setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(final DialogInterface dialog2) {
                        dialog2.dismiss();
                        showProfileSpecificDialog = false;
                        updateResult(Activity.RESULT_CANCELED);
                    }
                }).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(final DialogInterface dialog2, final int which) {
                        dialog2.dismiss();
                        showProfileSpecificDialog = false;
                        updateResult(Activity.RESULT_CANCELED);
                    }
                }).setTitle(R.string.blocktitle).setView(linked).setCancelable(true).create();
            }
            break;
            default:
                // Any other id falls back to the Activity default, which gives null.
                dialog=super.onCreateDialog(id);
        }
        return dialog;
    }

    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        LogUtils.logd(TAG, "onCreate - calling activity " + getCallingActivity());
        policy = (Policy) getIntent().getExtra("policy");
        messenger = (Messenger) getIntent().getExtra("MESSENGER");
        mBundle = (Bundle)getIntent().getExtra(Policy.DialogData.class.getSimpleName());
        LogUtils.logd(TAG, String.format("Received policy=%s messenger=%s", policy, messenger));

        /* Invalid Policy Object specified */
        if (policy == null) {
            // RESULT_OK lets the caller proceed. updateResult has already finished the activity,
            // so the return skips all the admin setup.
            updateResult(Activity.RESULT_OK);
            return;
        }
        // This can be null, and onStart checks for that before use.
        softkeyBarManager = (SoftkeyBarManager) getSystemService("softkeybar");

        final AmazonPolicyManager apm = AmazonPolicyManager.newInstance(this);
        deviceAdmins = apm.getDeviceAdmins(policy);
        deviceAdminsForGlobalPolicy = apm.getDeviceAdminsForGlobalPolicy(policy);

        LogUtils.logd(TAG, "selected device admins = " + deviceAdmins);
        // With no per-profile admins but some global ones, dialog 2 is shown and the result will
        // be RESULT_CANCELED.
        if (deviceAdmins.isEmpty() && !deviceAdminsForGlobalPolicy.isEmpty()) {
            showProfileSpecificDialog = true;
            showDialog(2);
        }else if (deviceAdmins == null || deviceAdmins.isEmpty()) {
            /* No DeviceAdmins found, return "true" no handling needed */
            updateResult(Activity.RESULT_OK);
        } else {
            // Every admin must have its UI enabled. For example, admins [a, b] with only a enabled
            // show dialog 1, and neither admin is started.
            Collection<String> selectedAdmins = PolicyUtils.getUIEnabledAdmins(this, policy);
            LogUtils.logd(TAG, "UI enabled device admins = " + selectedAdmins);
            if (selectedAdmins.containsAll(deviceAdmins)) {
                /* All DeviceAdmins have their UI enabled, hand the policy to them */
                touchDeviceAdmin();
            } else {
                /* Some DeviceAdmin has no UI enabled. Use generic dialog */
                showGenericDialog = true;
                showDialog(1);
            }
        }
    }

    @Override
    protected void onPause() {
        // Leaving the screen while either dialog is up counts as a cancel. The flag is cleared
        // first so that each dialog reports at most once.
        super.onPause();

        if (showGenericDialog) {
            showGenericDialog = false;
            updateResult(Activity.RESULT_CANCELED);
        }
        if (showProfileSpecificDialog) {
            showProfileSpecificDialog = false;
            updateResult(Activity.RESULT_CANCELED);
        }
    }

    /**
     * The single exit path: sets the result, mirrors it to the messenger if one was given, and
     * finishes. A RemoteException is only logged, so the setResult value still stands and the
     * activity still finishes.
     */
    private void updateResult(final int resultCode) {
        LogUtils.logi(TAG, "Updated result code=" + resultCode);
        setResult(resultCode);
        if (messenger != null) {
            final Message msg = Message.obtain();
            msg.what = resultCode;
            try {
                messenger.send(msg);
            } catch (RemoteException e) {
                LogUtils.loge(TAG, "Error in sending message via messenger:", e);
            }
        }
        finish();
    }

    @Override
    protected void onStart() {
        // Resets the softkey bar to a single key each time the activity becomes visible. The
        // manager stays null when onCreate returned early for a missing policy.
        super.onStart();
        if (softkeyBarManager != null) {
            final SoftkeyBar bar = softkeyBarManager.getSoftkeyBar();
            if (bar != null) {
                bar.removeAll();
                bar.addSoftkey(1000);
            }
        }
    }

    /**
     * Starts the admin at currentIndex, limited to its package, with request code 2. The dialog
     * bundle is added only when the caller supplied one.
     */
    private void touchDeviceAdmin() {
        final String deviceAdmin = deviceAdmins.get(currentIndex);
        LogUtils.logi(TAG, "sending activity intent to device admin=" + deviceAdmin);

        if (mBundle == null) {
            LogUtils.logi(TAG, "mBundle = null... NO extra information apart from policy");
            startActivityForResult(new Intent("com.amazon.kindle.admin.ACTION_VIEW")
                    .setPackage(deviceAdmin)
                    .putExtra("policy", policy), 2);
        } else {
            LogUtils.logi(TAG, "mBundle != null... Contains extra information apart from policy");
            startActivityForResult(new Intent("com.amazon.kindle.admin.ACTION_VIEW")
                    .setPackage(deviceAdmin)
                    .putExtra("policy", policy)
                    .putExtra(Policy.DialogData.class.getSimpleName(), mBundle), 2);
        }
    }

    @Override
    protected void onActivityResult(final int request, final int result, final Intent data) {
        super.onActivityResult(request, result, data);
        // The index is advanced before the check, so it counts the admins already done. For
        // example, with 3 admins the third result makes it 3, and that result is reported.
        currentIndex++;
        LogUtils.logd(TAG, String.format("onActivityResult request=%d result=%d intent=%s", request, result, data));
        // When no admin cancels, only the last admin's result code is reported; earlier codes are
        // not kept.
        if (currentIndex == deviceAdmins.size() || result == Activity.RESULT_CANCELED) {
            /* All DeviceAdmins for this Policy have completed, or one was cancelled: report the result */
            updateResult(result);
        } else {
            /* There are more DeviceAdmins that needs to be checked for this policy */
            touchDeviceAdmin();
        }
    }
}
