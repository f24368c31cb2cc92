/*
 * Shows the cloud phone at index nowDevice of the shared deviceList. onCreate checks the index,
 * sets a TcpVideoRender as the content, takes host and port from the server setting and starts a
 * PlaySdkManager on it; onDestroy stops and then releases it. As the session's listener it posts
 * disconnects and permission requests through HandlerUtils.uiHandler and shows the decode type and
 * camera result as toasts.
 */
package com.vallenix.cloudphone;

import android.net.Uri;
import android.os.Bundle;

import com.baidu.armvm.videorender.TcpVideoRender;
import com.nortetec.play.PlaySdkManager;
import com.nortetec.play.SWDataSourceListener;
import com.nortetec.play.SWPlayInfo;
import com.vallenix.cloudphone.entity.Device;
import com.vallenix.cloudphone.helper.mAppData;

import java.util.ArrayList;

import base.BaseActivity;
import utils.HandlerUtils;
import utils.ToolUtils;

// 云手机控制页：播放deviceList.get(nowDevice)
public class ControlActivity extends BaseActivity implements SWDataSourceListener {
    public static final ArrayList<Device> deviceList = new ArrayList<>();
    /**
     * -1 means none chosen; onCreate then finishes at once.
     */
    public static int nowDevice = -1;
    private PlaySdkManager playSdkManager;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // An index out of range finishes the activity and leaves playSdkManager null.
        if (nowDevice < 0 || nowDevice >= deviceList.size()) {
            ToolUtils.logToast("ControlActivity", "未找到设备", true);
            finish();
            return;
        }
        Device device = deviceList.get(nowDevice);
        setTitle(device.Name);
        TcpVideoRender videoRender = new TcpVideoRender(this);
        setContentView(videoRender);
        // 控制地址取自服务器设置
        Uri server = Uri.parse(mAppData.setting.getServerAddress());
        playSdkManager = new PlaySdkManager(videoRender, this);
        playSdkManager.start(new SWPlayInfo(device.DevicesID, device.ServerToken, server.getHost(), server.getPort()));
    }

    @Override
    public void onDestroy() {
        // Null when onCreate finished early.
        if (playSdkManager != null) {
            // stop is queued before release on the manager's thread, so the session ends and
            // reports before the thread quits.
            playSdkManager.stop();
            playSdkManager.release();
        }
        super.onDestroy();
    }

    @Override
    public void onDisconnected(boolean isServerErr, int errCode) {
        // The toast and finish run on the UI thread.
        HandlerUtils.uiHandler.post(() -> {
            ToolUtils.logToast("ControlActivity", "连接已断开，错误码：" + errCode, true);
            finish();
        });
    }

    @Override
    public void onDecodeVideoType(int decodeType) {
        ToolUtils.logToast("ControlActivity", "解码类型：" + decodeType, false);
    }

    @Override
    public void onCameraOpen(boolean success) {
        ToolUtils.logToast("ControlActivity", success ? "相机已打开" : "相机打开失败", !success);
    }

    @Override
    public void onRequestPermission(String permission) {
        // Posted to the UI thread with request code 1.
        HandlerUtils.uiHandler.post(() -> requestPermissions(new String[]{permission}, 1));
    }
}
