/*
 * Receives parallel arrays of device ids, names and types plus an auto-download flag, shows the
 * target names and opens a picker at once. When a file comes back, its whole content is read into
 * memory and POSTed separately to urlUpload for each device. The query names the device, type,
 * flag and file name. Each reply is appended to the same text view on the UI thread.
 */
package com.vallenix.cloudphone;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.provider.OpenableColumns;
import android.database.Cursor;
import android.widget.TextView;

import com.vallenix.cloudphone.helper.mAppData;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.URLEncoder;

import base.BaseActivity;
import utils.HandlerUtils;
import utils.NetworkUtils;

// 上传文件：选择一个文件，上传到每台目标设备并显示结果
public class UploadActivity extends BaseActivity {
    private TextView textView;
    /**
     * Ids, names and types are matched by index and must have the same length; openUpload starts
     * nothing when the lists differ in length.
     */
    private String[] uploadDeviceList;
    private String[] uploadDeviceNameList;
    private int[] uploadDeviceTypeList;
    private boolean isAutoDownload;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Intent intent = getIntent();
        uploadDeviceList = intent.getStringArrayExtra("uploadDeviceList");
        uploadDeviceNameList = intent.getStringArrayExtra("uploadDeviceNameList");
        uploadDeviceTypeList = intent.getIntArrayExtra("uploadDeviceTypeList");
        isAutoDownload = intent.getBooleanExtra("isAutoDownload", false);
        textView = new TextView(this);
        textView.setPadding(32, 32, 32, 32);
        textView.setText("上传到：\n" + String.join("\n", uploadDeviceNameList) + "\n");
        setBodyView(textView);
        setContentView(textView);
        Intent pick = new Intent(Intent.ACTION_GET_CONTENT).addCategory(Intent.CATEGORY_OPENABLE).setType("*/*");
        startActivityForResult(pick, 1);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // A cancelled pick, or one without a URI, closes the screen without uploading.
        if (resultCode != RESULT_OK || data == null || data.getData() == null) {
            finish();
            return;
        }
        try {
            Uri uri = data.getData();
            String name = fileName(uri);
            // The file is buffered whole, so the same bytes go to every device.
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            try (InputStream in = getContentResolver().openInputStream(uri)) {
                in.transferTo(bytes);
            }
            for (int i = 0; i < uploadDeviceList.length; i++) {
                String deviceName = uploadDeviceNameList[i];
                // Only the id and the name are URL-encoded; type and flag are plain values. For
                // example, device p1, type 0, flag true and a.txt give
                // deviceId=p1&type=0&isAutoDownload=true&name=a.txt.
                String url = mAppData.urlUpload + "?deviceId=" + URLEncoder.encode(uploadDeviceList[i], "UTF-8")
                        + "&type=" + uploadDeviceTypeList[i] + "&isAutoDownload=" + isAutoDownload
                        + "&name=" + URLEncoder.encode(name, "UTF-8");
                // The callback runs on the request thread, so the text change is posted to the
                // main looper; a null reply means the request failed in some way.
                NetworkUtils.getJson(url, bytes.toByteArray(), jsonObject -> HandlerUtils.uiHandler.post(() ->
                        textView.append("\n" + deviceName + "：" + (jsonObject == null ? "上传失败" : jsonObject.optString("msg")))));
            }
        } catch (Exception e) {
            // Read errors are shown but the screen stays open, and an exception inside the loop
            // skips the remaining devices.
            textView.append("\n读取文件失败：" + e);
        }
    }

    /**
     * Prefers the provider's display name and falls back to the URI's last path segment when the
     * query gives no row or throws.
     */
    private String fileName(Uri uri) {
        try (Cursor cursor = getContentResolver().query(uri, null, null, null, null)) {
            if (cursor != null && cursor.moveToFirst()) {
                return cursor.getString(cursor.getColumnIndexOrThrow(OpenableColumns.DISPLAY_NAME));
            }
        } catch (Exception ignored) {
        }
        return uri.getLastPathSegment();
    }
}
