/*
 * Asks in one request for whichever of the storage-read, camera and microphone permissions are not
 * yet held, then closes whatever the user answers. The static checks can also be called from other
 * screens without starting this activity.
 */
package com.vallenix.cloudphone;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Bundle;

import java.util.ArrayList;

import base.BaseActivity;

// 申请缺少的存储、相机、麦克风权限，结束后返回
public class PermissionActivity extends BaseActivity {

    public static boolean checkStoragePermission(Context context) {
        return held(context, Manifest.permission.READ_EXTERNAL_STORAGE);
    }

    public static boolean checkCameraPermission(Context context) {
        return held(context, Manifest.permission.CAMERA);
    }

    public static boolean checkMicrophonePermission(Context context) {
        return held(context, Manifest.permission.RECORD_AUDIO);
    }

    /**
     * checkSelfPermission looks at the app's own grant state, so any Context of the app gives the
     * same answer.
     */
    private static boolean held(Context context, String permission) {
        return context.checkSelfPermission(permission) == PackageManager.PERMISSION_GRANTED;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        ArrayList<String> missing = new ArrayList<>();
        // Order matters: the request lists storage, then camera, then microphone, and skips those
        // already held.
        if (!checkStoragePermission(this)) missing.add(Manifest.permission.READ_EXTERNAL_STORAGE);
        if (!checkCameraPermission(this)) missing.add(Manifest.permission.CAMERA);
        if (!checkMicrophonePermission(this)) missing.add(Manifest.permission.RECORD_AUDIO);
        // With nothing missing, the activity finishes at once without showing anything.
        if (missing.isEmpty()) finish();
        else requestPermissions(missing.toArray(new String[0]), 1);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Finishes whatever was granted, so callers must check again, as EmptyActivity does when
        // it resumes.
        finish();
    }
}
