/*
 * Receives PackageInstaller session status. When user confirmation is pending, it launches the
 * installer's confirmation intent in a new task. For any status other than success, it stores the
 * status message under update:error in the "sm" preferences.
 */
package com.garberio.helper;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInstaller;
import android.os.Build;

import unnamed.Api33Compat;

/**
 * PackageInstaller 结果回调。
 * - STATUS_PENDING_USER_ACTION：拉起系统的确认界面；
 * - STATUS_SUCCESS：不做处理；
 * - 其他状态：把失败信息记到 update:error。
 */
public class InstallReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        // -999 is the default when the extra is missing, which lands in the failure branch.
        var status = intent.getIntExtra(PackageInstaller.EXTRA_STATUS, -999);
        if (status == PackageInstaller.STATUS_PENDING_USER_ACTION) {
            // API 33+ reads the extra through Api33Compat; older versions use the untyped
            // getParcelableExtra.
            var i = Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU
                    ? Api33Compat.getIntentExtra(intent)
                    : intent.<Intent>getParcelableExtra(Intent.EXTRA_INTENT);
            if (i != null) {
                // NEW_TASK is needed to start an activity from a receiver's Context. If the intent
                // is null, nothing is launched or recorded.
                context.startActivity(i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
                return;
            }
        } else if (status != PackageInstaller.STATUS_SUCCESS) {
            // String.valueOf turns a missing message into the text "null", so update:error is
            // written on every failure.
            context.getSharedPreferences("sm", Context.MODE_PRIVATE)
                    .edit()
                    .putString("update:error",
                            String.valueOf(intent.getStringExtra(PackageInstaller.EXTRA_STATUS_MESSAGE)))
                    .apply();
        }
    }
}
