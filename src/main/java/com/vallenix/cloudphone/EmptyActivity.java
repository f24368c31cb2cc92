/*
 * Loads a JSON device list into ControlActivity's shared static list and then uses this empty
 * activity as a relay between screens. startEmpty resets two static flags, fills the list and
 * launches this activity. Each later onResume moves one step through a fixed sequence. The first
 * resume goes to ControlActivity if all three permissions are held, or to PermissionActivity if
 * not. The next resume goes to ControlActivity if it has not been entered yet. Any resume after
 * that finishes this activity.
 */
package com.vallenix.cloudphone;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.vallenix.cloudphone.databinding.ActivityEmptyBinding;
import com.vallenix.cloudphone.entity.Device;

import java.util.Objects;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import base.BaseActivity;
import utils.ToolUtils;

public class EmptyActivity extends BaseActivity {
    /**
     * These flags are static, so they outlive any one instance. They are only reset in startEmpty,
     * which must run before this activity is shown.
     */
    private static boolean isCheckPermission, isEnterControl;

    private boolean checkPermission() {
        return PermissionActivity.checkStoragePermission(this) && PermissionActivity.checkCameraPermission(this)
                && PermissionActivity.checkMicrophonePermission(this);
    }

    public static void startEmpty(Context context, String devicesId, JSONArray deviceList) {
        isCheckPermission = false;
        isEnterControl = false;
        try {
            ControlActivity.deviceList.clear();
            // Stays -1 when no entry's DevicesID equals devicesId.
            ControlActivity.nowDevice = -1;
            for (int i = 0; i < deviceList.length(); i++) {
                JSONObject jObject = deviceList.getJSONObject(i);
                int sortOrder = 0;
                // SortOrder is optional
                if (jObject.has("SortOrder"))
                    sortOrder = jObject.getInt("SortOrder");
                String DevicesID = jObject.getString("DevicesID");
                Device device = new Device(jObject.getString("Name"), sortOrder, jObject.getInt("ManufacturerType"),
                        jObject.getString("uuid"), DevicesID, jObject.getString("ServerToken"),
                        jObject.getInt("GroupID"), jObject.getString("GroupName"),
                        jObject.getString("ProdName"), jObject.getString("ExpirationTime")
                );
                ControlActivity.deviceList.add(device);
                // If the match is the third entry, nowDevice becomes 2. If several entries match,
                // the last one wins.
                if (Objects.equals(DevicesID, devicesId))
                    ControlActivity.nowDevice = i;
            }
            // Runs only after every entry has parsed. If parsing fails, the entries added so far
            // stay in deviceList and no activity starts.
            context.startActivity(new Intent(context, EmptyActivity.class));
        } catch (JSONException e) {
            ToolUtils.logToast("startEmpty", "deviceList格式错误" + e + "\n" + deviceList, false);
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(ActivityEmptyBinding.inflate(getLayoutInflater()).getRoot());
    }

    @Override
    public void onResume() {
        super.onResume();
        if (!isCheckPermission) {
            isCheckPermission = true;
            if (checkPermission()) {
                isEnterControl = true;
                startActivity(new Intent(this, ControlActivity.class));
            } else {
                startActivity(new Intent(this, PermissionActivity.class));
            }
        } else if (!isEnterControl) {
            isEnterControl = true;
            startActivity(new Intent(this, ControlActivity.class));
        } else {
            // This is reached once control has already been entered, so the relay screen closes
            // itself.
            finish();
        }
    }
}
