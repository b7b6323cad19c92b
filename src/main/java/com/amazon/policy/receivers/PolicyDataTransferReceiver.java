/*
 * Sets the USB function from the stored POLICY_DATA_TRANSFER policy: MTP when ENABLE_MTP is true,
 * otherwise PTP when ENABLE_PTP is true, otherwise none.
 */
package com.amazon.policy.receivers;

import android.content.Context;
import android.content.Intent;
import android.hardware.usb.UsbManager;

import com.amazon.devicecontrol.R;
import com.amazon.policy.Policy;
import com.amazon.policy.util.LogUtils;
import com.amazon.policy.util.PolicyUtils;

public class PolicyDataTransferReceiver extends AbstractPolicyReceiver {
    private static final String TAG =LogUtils.getTag(PolicyDataTransferReceiver.class);

    private UsbManager mUsbManager;

    public PolicyDataTransferReceiver() {
        super(TAG);
    }

    @Override
    protected void enforcePolicy(Context context, Intent intent) {
        Policy policy = PolicyUtils.getPolicy(context, "POLICY_DATA_TRANSFER");
        // With no stored policy, the current USB function is left unchanged.
        if (policy == null) {
            LogUtils.loge(TAG, context.getString(R.string.policy_null));
            return;
        }

        Boolean mtpEnabled = PolicyUtils.getBoolean(policy, "ENABLE_MTP", null);
        Boolean ptpEnabled = PolicyUtils.getBoolean(policy, "ENABLE_PTP", null);
        String usbFunction = "none";
        mUsbManager = (UsbManager) getSystemService(Context.USB_SERVICE);
        // MTP wins when both flags are true, and a missing flag counts the same as false, so a
        // policy with neither flag yields none.
        if(mtpEnabled != null && mtpEnabled)
        {
            usbFunction = "mtp";
        }else if(ptpEnabled !=null && ptpEnabled)
        {
            usbFunction = "ptp";
        }

        mUsbManager.setCurrentFunction(usbFunction, true);

    }
}
