/*
 * Main screen of the app: a WebView that loads the home page and lets the page call back into
 * native code through a JavaScript bridge named "Android". On first run, when no user token is
 * stored, an agreement dialog must be accepted before the WebView is set up and the update check
 * runs; cancelling it closes the activity. Bridge calls open device-control and upload screens
 * with data the page passes as JSON or arrays. The update check fetches per-channel version data,
 * then either downloads and installs the package itself or sends the user to an installed app
 * store.
 */
package com.vallenix.cloudphone;

import android.app.Dialog;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.webkit.JavascriptInterface;
import android.webkit.ValueCallback;
import android.webkit.WebSettings;
import android.widget.ProgressBar;

import androidx.core.content.FileProvider;

import com.vallenix.cloudphone.databinding.ActivityMainBinding;
import com.vallenix.cloudphone.databinding.ItemPriUserAlertBinding;
import com.vallenix.cloudphone.databinding.ItemUpdateAlertBinding;
import com.vallenix.cloudphone.helper.mAppData;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import top.saymzx.aui.AButton;

import base.BaseActivity;
import model.UpdateInfo;
import ui.DialogUtils;
import utils.HandlerUtils;
import utils.NetworkUtils;
import utils.ToolUtils;

public class MainActivity extends BaseActivity {
  private ActivityMainBinding activityMainBinding;
  /**
   * Pending file-chooser result for the page; onActivityResult delivers the picked Uri (or null)
   * to it under request code 1.
   */
  ValueCallback filePathCallback;
  MainActivity mainActivity;
  /**
   * Checked in onResume: while the URL contains "login" the liveness check is skipped. It starts
   * empty, so the first resume always runs the check.
   */
  String nowUrl = ""; // 用于判断是否是登录页

  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    mainActivity = this;

    activityMainBinding = ActivityMainBinding.inflate(getLayoutInflater());
    setBodyView(activityMainBinding.body);
    setContentView(activityMainBinding.getRoot());

    // The WebView is only configured and loaded once the agreement dialog is accepted, so
    // declining leaves it empty and closes the activity.
    if (mAppData.userToken.isEmpty()) {
      ItemPriUserAlertBinding itemPriUserAlertBinding = ItemPriUserAlertBinding.inflate(getLayoutInflater());
      Dialog dialog = DialogUtils.createDialog(MainActivity.this, false, itemPriUserAlertBinding.getRoot());

      // 换标阶段
      itemPriUserAlertBinding.text.setText(itemPriUserAlertBinding.text.getText().toString().replace("Ace云手机", "GG云手机"));

      itemPriUserAlertBinding.pri.setOnClickListener(view -> ToolUtils.startUrl(this, mAppData.urlPrivacy));
      itemPriUserAlertBinding.user.setOnClickListener(view -> ToolUtils.startUrl(this, mAppData.urlAgreement));
      itemPriUserAlertBinding.cancel.setOnClickListener(this::closeActivity);
      itemPriUserAlertBinding.ok.setOnClickListener(view -> {
        dialog.cancel();
        drawUI();
        checkUpdate();
      });
      dialog.show();
    } else {
      drawUI();
      checkUpdate();
    }
  }

  @Override
  public void onResume() {
    // 非登录页时检查页面是否存活，无响应则延迟重新加载
    if (!nowUrl.toLowerCase().contains("login")) {
      ToolUtils.logToast("MainActivity", "onResume--检查页面状态--" + nowUrl, false);
      // evaluateJavascript reports an undefined or missing result as the string "null", so a page
      // that lacks checkWebActive or has stopped responding is reloaded after a 500 ms delay.
      activityMainBinding.webview.evaluateJavascript("javascript:checkWebActive()", result -> {
        if (result == null || result.isEmpty() || result.equals("null")) HandlerUtils.uiHandler.postDelayed(this::reloadWebView, 500L);
      });
    }
    super.onResume();
  }

  @Override
  public void onActivityResult(int requestCode, int resultCode, Intent data) {
    super.onActivityResult(requestCode, resultCode, data);
    // Only request code 1 is handled here; other codes pass through to the superclass.
    if (requestCode == 1) {
      if (resultCode == RESULT_OK) {
        Uri result = data.getData();
        if (result != null) {
          if (filePathCallback != null) {
            filePathCallback.onReceiveValue(new Uri[]{result});
            // Clearing the callback after a successful pick stops the line below from also sending
            // null to it.
            filePathCallback = null;
          }
        }
      }
      // On cancel or an empty result the callback gets null, which lets the page's chooser finish.
      if (filePathCallback != null) filePathCallback.onReceiveValue(null);
    }
  }

  @Override
  public void onBackPressed() {
    // Back walks the WebView's history first and only leaves the activity once there is nothing
    // left to go back to.
    if (!activityMainBinding.webview.canGoBack()) super.onBackPressed();
    else activityMainBinding.webview.goBack();
  }

  @JavascriptInterface
  public void saveUserToken(String userToken) {
    // Stores the token sent by the page after login, then calls mInit again so the shared app data
    // is rebuilt.
    mAppData.setting.setUserToken(userToken);
    mAppData.mInit(getApplication());
  }

  @JavascriptInterface
  public void setClipboard(String text) {
    ToolUtils.setClipboard(text);
  }

  @JavascriptInterface
  public boolean isAndroid() {
    return true;
  }

  @JavascriptInterface
  public boolean isGGPhone() {
    return true;
  }

  @JavascriptInterface
  public boolean isLittleBlack() {
    return false;
  }

  @JavascriptInterface
  public int getAndroidApiVersion() {
    // Fixed value the page reads to tell which bridge it is talking to; it has no link to the
    // device's SDK level.
    return 103;
  }

  @JavascriptInterface
  public void openControl(String devicesId, String deviceList, String manufacturerList, String uuid) {
    // Any parse error, including an entry without GroupID, skips the whole launch and logs the raw
    // list instead.
    try {
      JSONArray deviceListJSON = new JSONArray(deviceList);
      JSONArray manufacturerListJSON = new JSONArray(manufacturerList);
      // Each device entry is changed in place: ManufacturerType is forced to 0, the caller's uuid
      // is copied in, GroupName is resolved from the manufacturer list, and a missing ProdName
      // gets a placeholder.
      for (int i = 0; i < deviceListJSON.length(); i++) {
        JSONObject itemJSON = deviceListJSON.getJSONObject(i);
        itemJSON.put("ManufacturerType", 0);
        itemJSON.put("uuid", uuid);
        itemJSON.put("GroupName", getGroupName(itemJSON.getInt("GroupID"), manufacturerListJSON));
        if (!itemJSON.has("ProdName")) {
          itemJSON.put("ProdName", "未知");
        }
      }
      EmptyActivity.startEmpty(this, devicesId, deviceListJSON);
    } catch (JSONException e) {
      ToolUtils.logToast("openControl", "deviceList格式错误" + e + "\n" + deviceList, true);
    }
  }

  @JavascriptInterface
  public void openControl(String devicesId, String deviceList, String uuid) {
    // Passing an empty manufacturer list means every device falls back to the default group name.
    openControl(devicesId, deviceList, "[]", uuid);
  }

  /**
   * Linear search by ID. With GroupID 5 and a list [{ID:3,…},{ID:5,GroupName:"A"}] it returns "A";
   * with no match it returns the default group label.
   */
  private String getGroupName(int id, JSONArray list) throws JSONException {
    for (int i = 0; i < list.length(); i++) {
      JSONObject s = list.getJSONObject(i);
      if (s.getInt("ID") == id) {
        return s.getString("GroupName");
      }
    }
    return "默认分组";
  }

  @JavascriptInterface
  public void openUpload(String[] uploadDeviceList, String[] uploadDeviceNameList, int[] uploadDeviceTypeList, boolean isAutoDownload) {
    // The name and type arrays must be at least as long as the device array, so UploadActivity can
    // index all three in step; longer arrays are accepted.
    if (uploadDeviceNameList.length < uploadDeviceList.length || uploadDeviceTypeList.length < uploadDeviceList.length) {
      ToolUtils.logToast("openUpload", "错误，传入参数不符", true);
      return;
    }
    Intent intent = new Intent(this, UploadActivity.class);
    intent.putExtra("uploadDeviceNameList", uploadDeviceNameList);
    intent.putExtra("uploadDeviceList", uploadDeviceList);
    intent.putExtra("uploadDeviceTypeList", uploadDeviceTypeList);
    intent.putExtra("isAutoDownload", isAutoDownload);
    this.startActivity(intent);
  }

  @JavascriptInterface
  public void openUpload(String[] uploadDeviceList, String[] uploadDeviceNameList, boolean isAutoDownload) {
    if (uploadDeviceNameList.length < uploadDeviceList.length) {
      ToolUtils.logToast("openUpload", "错误，传入参数不符", true);
      return;
    }
    Intent intent = new Intent(this, UploadActivity.class);
    intent.putExtra("uploadDeviceNameList", uploadDeviceNameList);
    intent.putExtra("uploadDeviceList", uploadDeviceList);
    // The shorter overload gives every device type 0, so UploadActivity receives the same three
    // extras either way.
    int[] uploadDeviceTypeList = new int[uploadDeviceList.length];
    Arrays.fill(uploadDeviceTypeList, 0);
    intent.putExtra("uploadDeviceTypeList", uploadDeviceTypeList);
    intent.putExtra("isAutoDownload", isAutoDownload);
    this.startActivity(intent);
  }

  // 初始化WebView
  private void drawUI() {
    activityMainBinding.webview.setScrollBarStyle(View.SCROLLBARS_INSIDE_OVERLAY);
    WebSettings settings = activityMainBinding.webview.getSettings();
    // JavaScript and DOM storage are required for the page and for checkWebActive and the bridge
    // calls to work.
    settings.setJavaScriptEnabled(true);
    settings.setDomStorageEnabled(true);
    settings.setAllowFileAccess(true);
    settings.setCacheMode(WebSettings.LOAD_DEFAULT);
    settings.setDefaultTextEncodingName("utf-8");
    settings.setUseWideViewPort(true);
    settings.setSupportZoom(false);
    settings.setLayoutAlgorithm(WebSettings.LayoutAlgorithm.SINGLE_COLUMN);
    settings.setLoadWithOverviewMode(true);
    settings.setLoadsImagesAutomatically(true);
    activityMainBinding.webview.setWebChromeClient(new MainWebChromeClient(this));
    // Downloads started inside the page are handed to ToolUtils.startUrl rather than handled by
    // the WebView.
    activityMainBinding.webview.setDownloadListener((url, userAgent, contentDisposition, mimetype, contentLength) -> ToolUtils.startUrl(mainActivity, url));
    activityMainBinding.webview.setWebViewClient(new MainWebViewClient(this));
    // Exposes this activity's @JavascriptInterface methods to page scripts as the global object
    // Android.
    activityMainBinding.webview.addJavascriptInterface(this, "Android");

    activityMainBinding.webview.loadUrl(mAppData.urlHomePage);

    // From API 26 the navigation bar also gets dark icons; older versions only get the light
    // status-bar flag.
    int lightBarFlags = Build.VERSION.SDK_INT >= Build.VERSION_CODES.O ? View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR | View.SYSTEM_UI_FLAG_LIGHT_NAVIGATION_BAR : View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR;
    Window window = this.getWindow();
    int originalFlags = window.getDecorView().getSystemUiVisibility();
    // OR-ing with the current flags keeps whatever UI visibility flags were already set.
    window.getDecorView().setSystemUiVisibility(originalFlags |lightBarFlags);
  }

  // 检查更新
  private void checkUpdate() {
    // A null JSON result counts as a network failure and ends the check without a dialog.
    NetworkUtils.getJson(mAppData.urlSoftwareInfo, null, jsonObject -> {
      if (jsonObject == null) {
        ToolUtils.logToast("checkUpdate", "网络错误，无法检测更新", false);
        return;
      }
      try {
        jsonObject = jsonObject.getJSONObject("data");
        String helpLink = jsonObject.getString("HelpURL");
        UpdateInfo updateInfo = getUpdateInfo(jsonObject);
        // An empty or non-numeric version string throws here and ends in the catch below, so no
        // dialog is shown.
        int versionCode = Integer.parseInt(updateInfo.version);
        String versionName = parseVersionStr(updateInfo.version);
        String updateLink = updateInfo.url;
        String updateNote = updateInfo.note;
        ToolUtils.logToast("checkUpdate", "检测到最新版本：" + versionCode + " , 当前版本：" + BuildConfig.VERSION_CODE, false);
        // Prompts only when the server's version code is strictly greater than the installed one;
        // equal or lower is ignored.
        if (versionCode > BuildConfig.VERSION_CODE) {
          // The dialog is built through the UI handler so the view work runs on the main thread,
          // whatever thread delivers the JSON.
          HandlerUtils.uiHandler.post(() -> {
            ItemUpdateAlertBinding updateAlertBinding = ItemUpdateAlertBinding.inflate(LayoutInflater.from(this));
            Dialog dialog = DialogUtils.createDialog(this, true, updateAlertBinding.getRoot());
            updateAlertBinding.version.setText(versionName);
            updateAlertBinding.updateNote.setText(updateNote);
            // The generic channel, or a channel whose store app is not installed, downloads the
            // package directly; any other channel opens its store.
            if (mAppData.channelName.equals("ggphone_通用_") || !isHaveStore(mAppData.channelName)) {
              updateAlertBinding.ok.setOnClickListener(view -> startUpdate(updateLink, updateAlertBinding, view));
            } else {
              updateAlertBinding.ok.setOnClickListener(view -> onStoreUpdateClick(view));
            }
            updateAlertBinding.help.setOnClickListener(view -> openUrl(helpLink, view));
            dialog.show();
          });
        }
      } catch (Exception e) {
        ToolUtils.logToast("checkUpdate", "网络错误，无法检测更新" + e + "\n" + jsonObject, false);
      }
    });
  }

  /**
   * Picks the version, link and note keys for the current channel, with a generic set for unknown
   * channels.
   */
  private UpdateInfo getUpdateInfo(JSONObject jsonObject) {
    String versionKey;
    String updateLinkKey;
    String updateNoteKey;
    switch (mAppData.channelName) {
      case "honor":   versionKey = "GGPhone" + "HonorVersion";     updateLinkKey = "GGPhone" + "HonorURL";     updateNoteKey = "GGPhone" + "HonorNote";break;
      case "huawei":  versionKey = "GGPhone" + "HuaweiVersion";    updateLinkKey = "GGPhone" + "HuaweiURL";    updateNoteKey = "GGPhone" + "HuaweiNote";break;
      case "xiaomi":  versionKey = "GGPhone" + "XiaomiVersion";    updateLinkKey = "GGPhone" + "XiaomiURL";    updateNoteKey = "GGPhone" + "XiaomiNote";break;
      case "vivo":    versionKey = "GGPhone" + "VivoVersion";      updateLinkKey = "GGPhone" + "VivoURL";      updateNoteKey = "GGPhone" + "VivoNote";break;
      case "oppo":    versionKey = "GGPhone" + "OppoVersion";      updateLinkKey = "GGPhone" + "OppoURL";      updateNoteKey = "GGPhone" + "OppoNote";break;
      case "meizu":   versionKey = "GGPhone" + "MeizuVersion";     updateLinkKey = "GGPhone" + "MeizuURL";     updateNoteKey = "GGPhone" + "MeizuNote";break;
      case "coolapk": versionKey = "GGPhone" + "CoolapkVersion";   updateLinkKey = "GGPhone" + "CoolapkURL";   updateNoteKey = "GGPhone" + "CoolapkNote";break;
      case "wandoujia":   versionKey = "GGPhone" + "WandoujiaVersion";        updateLinkKey = "GGPhone" + "WandoujiaURL";        updateNoteKey = "GGPhone" + "WandoujiaNote"; break;
      case "yingyongbao": versionKey = "GGPhone" + "YingyongbaoVersion";      updateLinkKey = "GGPhone" + "YingyongbaoURL";      updateNoteKey = "GGPhone" + "YingyongbaoNote"; break;
      default:        versionKey = "GGPhone" + "MobileVersion";    updateLinkKey = "GGPhone" + "MobileUpdateURL"; updateNoteKey = "GGPhone" + "AndroidUpdateNote";break;
    }
    String versionName = "";
    String updateLink = "";
    String updateNote = "";
    // If any key is missing, the values read so far are kept and the rest stay empty; an empty
    // version later fails parsing in checkUpdate.
    try {
      versionName = jsonObject.getString(versionKey);
      updateLink = jsonObject.getString(updateLinkKey);
      updateNote = jsonObject.getString(updateNoteKey);
    } catch (Exception ignored) {
    }
    return new UpdateInfo(versionName, updateLink, updateNote);
  }

  private void onStoreUpdateClick(View view) {
    updateAppFromStore(mAppData.channelName);
  }

  private void updateAppFromStore(String channelName) {
    try {
      // 获取渠道对应的应用商店包名
      String packageName = getStoreName(channelName);
      // Channels without a known store give an empty name, and then nothing is launched.
      if (!packageName.isEmpty()) {
        // Uses this app's own package id in the market URI and restricts the intent to the
        // channel's store package.
        Uri uri = Uri.parse("market://details?id=" + getPackageName());
        Intent goToMarket = new Intent(Intent.ACTION_VIEW, uri);
        goToMarket.setPackage(packageName);
        goToMarket.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        startActivity(goToMarket);
      }
    } catch (Exception e) {
      ToolUtils.logToast("updateAppFromStore", "updateAppFromStore" + e, false);
    }
  }

  private String getStoreName(String channelName) {
    switch (channelName) {
      case "honor":   return "com.hihonor.appmarket";
      case "huawei":  return "com.huawei.appmarket";
      case "xiaomi":  return "com.xiaomi.market";
      case "vivo":    return "com.bbk.appstore";
      case "meizu":   return "com.meizu.mstore";
      case "coolapk": return "com.coolapk.market";
      case "yingyongbao": return "com.tencent.android.qqdownloader";
      case "oppo":    return "com.oppo.market";
      case "wandoujia": return "com.wandoujia.phoenix2";
      default: return "";
    }
  }

  /**
   * Builds the full list of installed package names and checks whether the channel's store package
   * is among them.
   */
  public boolean isHaveStore(String channelName) {
    String packageName = getStoreName(channelName);
    if (packageName.isEmpty()) return false;
    List<PackageInfo> packageInfos = getPackageManager().getInstalledPackages(0);
    ArrayList<String> packageNames = new ArrayList<>();
    for (int i = 0; i < packageInfos.size(); i++) {
      packageNames.add(packageInfos.get(i).packageName);
    }
    return packageNames.contains(packageName);
  }

  /**
   * Expects at least five digits and returns major.minor.patch with a leading zero dropped from
   * the two-digit parts. Example: "10203" gives "1." then '2' (the '0' is skipped), "." then '3',
   * so "1.2.3"; "11203" gives "1.12.3". Shorter input throws, which checkUpdate's catch handles.
   */
  private String parseVersionStr(String versionStr) {
    StringBuilder sb = new StringBuilder();
    sb.append(versionStr.charAt(0));
    sb.append(".");
    char c1 = versionStr.charAt(1);
    if (c1 != '0') sb.append(c1);
    sb.append(versionStr.charAt(2));
    sb.append(".");
    char c2 = versionStr.charAt(3);
    if (c2 != '0') sb.append(c2);
    sb.append(versionStr.charAt(4));
    return sb.toString();
  }

  private void startUpdate(String updateLink, ItemUpdateAlertBinding updateAlertBinding, View view) {
    updateApp(updateLink, updateAlertBinding.ok, updateAlertBinding.progressBar);
  }

  private void updateApp(String updateLink, AButton button, ProgressBar progressBar) {
    // Removing the listener first stops repeated taps from starting parallel downloads into the
    // same file.
    button.setOnClickListener(null);

    // Any earlier download is deleted so the progress and the installed file both come from this
    // run.
    File file = new File(getCacheDir(), "update.apk");
    if (file.exists()) file.delete();
    progressBar.setVisibility(View.VISIBLE);
    NetworkUtils.download(updateLink, file, (downloaded, total) -> {
      // Progress updates are posted to the UI handler because they touch the progress bar and the
      // button.
      HandlerUtils.uiHandler.post(() -> {
        // Percentage in long arithmetic to avoid int overflow on large files. Example: 512 of 1024
        // bytes gives 51200 / 1024 = 50.
        int progressInt = (int) (100L * downloaded / total);
        try {
          // A computed value of -1 is treated as failure: the bar is hidden, the link opens in the
          // browser after one second, and the button is set to retry.
          if (progressInt == -1) {
            progressBar.setVisibility(View.GONE);
            ToolUtils.logToast("updateApp", "自动下载失败，请前往浏览器手动下载更新。", true);
            HandlerUtils.uiHandler.postDelayed(() -> this.openDownloadUrl(updateLink), 1000);
            button.setOnClickListener(view -> this.updateAppRetry(updateLink, button, progressBar, view));
          } else if (progressInt == 100) {
            progressBar.setVisibility(View.GONE);
            Intent intent = new Intent(Intent.ACTION_VIEW);
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            intent.setDataAndType(FileProvider.getUriForFile(this, this.getPackageName() + ".fileprovider", file), "application/vnd.android.package-archive");
            this.startActivity(intent);
            // Tapping again after completion runs updateApp once more, which deletes and downloads
            // the package again.
            button.setOnClickListener(view -> this.updateAppNow(updateLink, button, progressBar, view));
          } else {
            progressBar.setProgress(progressInt);
          }
        } catch (Exception e) {
          ToolUtils.logToast("updateApp", "自动下载失败，请前往浏览器手动下载更新。" + e + "\n" + progressInt, true);
        }
      });
    });
  }

  private void openUrl(String url, View view) {
    ToolUtils.startUrl(this, url);
  }

  private void openDownloadUrl(String url) {
    ToolUtils.startUrl(this, url);
  }

  /**
   * Same download as the first tap; the view argument is there only to match the click listener.
   */
  private void updateAppNow(String updateLink, AButton button, ProgressBar progressBar, View view) {
    updateApp(updateLink, button, progressBar);
  }

  /**
   * Retry after a failed download; it restarts the whole download from scratch.
   */
  private void updateAppRetry(String updateLink, AButton button, ProgressBar progressBar, View view) {
    updateApp(updateLink, button, progressBar);
  }

  private void closeActivity(View view) {
    this.finish();
  }

  private void reloadWebView() {
    // Called from onResume when the page does not answer the liveness check.
    activityMainBinding.webview.reload();
  }
}
