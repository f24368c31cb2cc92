/*
 * Walks the app's device screens under Robolectric against a local CloudServer. It covers
 * MainActivity.openControl filling ControlActivity's static device list, and EmptyActivity routing
 * through PermissionActivity into ControlActivity. It also covers ControlActivity playing a phone
 * until it disconnects, and UploadActivity sending a picked file to each chosen device.
 * Permissions are granted through the Robolectric application shadow.
 */
package com.vallenix.cloudphone;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import com.vallenix.cloudphone.entity.Device;

import java.io.File;
import java.nio.file.Files;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import server.CloudServer;

public class DeviceScreensTest extends TestBase {
    /**
     * The three permissions PermissionActivity checks, space-separated for grant.
     */
    private static final String ALL = "android.permission.READ_EXTERNAL_STORAGE android.permission.CAMERA android.permission.RECORD_AUDIO";

    /**
     * Two devices in device-JSON form: p1 in group 1 with the given token and no ProdName, and p2
     * in group 7 with ProdName Pro and SortOrder 3.
     */
    private static String devices(String token) {
        return "[{\"DevicesID\":\"p1\",\"Name\":\"云手机1\",\"ServerToken\":\"" + token + "\",\"GroupID\":1,\"ExpirationTime\":\"2027-01-01\"},"
                + "{\"DevicesID\":\"p2\",\"Name\":\"云手机2\",\"ServerToken\":\"t2\",\"GroupID\":7,\"ProdName\":\"Pro\",\"SortOrder\":3,\"ExpirationTime\":\"2027-01-01\"}]";
    }

    /**
     * Calls TestBase's signIn before building MainActivity through its full lifecycle.
     */
    private static MainActivity main() {
        signIn();
        return Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    private static void grant(String permissions) {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(permissions.split(" "));
    }

    @Test
    public void openControlFillsTheDevicesAndGoesThroughPermissionsToControl() {
        MainActivity main = main();
        // Group 1 is named by the group list, while group 7 isn't listed and gets the default
        // group name. p1's missing ProdName gets a placeholder, uuid is the u1 argument, a missing
        // ManufacturerType reads 0, and p2 keeps SortOrder 3.
        main.openControl("p2", devices("t1"), "[{\"ID\":1,\"GroupName\":\"工作组\"}]", "u1");
        Device first = ControlActivity.deviceList.get(0), second = ControlActivity.deviceList.get(1);
        assertEquals("工作组 默认分组 未知 Pro u1 0 3", String.join(" ", first.GroupName, second.GroupName,
                first.ProdName, second.ProdName, first.uuid, "" + first.ManufacturerType, "" + second.SortOrder));
        // nowDevice is the index of p2 in the list.
        assertEquals(1, ControlActivity.nowDevice);
        assertEquals(EmptyActivity.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());

        // With no permissions held, EmptyActivity first opens PermissionActivity, then opens
        // ControlActivity on the next resume, and finishes on the resume after that.
        ActivityController<EmptyActivity> empty = Robolectric.buildActivity(EmptyActivity.class).setup();
        assertEquals(PermissionActivity.class.getName(), shadowOf(empty.get()).getNextStartedActivity().getComponent().getClassName());
        empty.pause().resume();
        assertEquals(ControlActivity.class.getName(), shadowOf(empty.get()).getNextStartedActivity().getComponent().getClassName());
        empty.pause().resume();
        assertTrue(empty.get().isFinishing());

        // The overload without a group list puts every device in the default group, and an unknown
        // id leaves nowDevice at -1.
        main.openControl("zz", devices("t1"), "u2");
        assertEquals(-1, ControlActivity.nowDevice);
        assertEquals("默认分组", ControlActivity.deviceList.get(0).GroupName);
        grant(ALL);
        // Consumes the EmptyActivity intent this openControl started.
        shadowOf(main).getNextStartedActivity();
        // With all permissions held, EmptyActivity goes straight to ControlActivity.
        empty = Robolectric.buildActivity(EmptyActivity.class).setup();
        assertEquals(ControlActivity.class.getName(), shadowOf(empty.get()).getNextStartedActivity().getComponent().getClassName());

        // A device entry with only DevicesID, and JSON that doesn't parse, both start nothing.
        main.openControl("p1", "[{\"DevicesID\":\"p1\"}]", "u3");
        main.openControl("p1", "[{]", "u3");
        assertNull(shadowOf(main).getNextStartedActivity());
    }

    @Test
    public void permissionActivityAsksForTheMissingOnesAndReturns() {
        // Only CAMERA is held, so the request lists storage then audio, in the order the checks
        // run, and the activity waits for the answer.
        grant("android.permission.CAMERA");
        PermissionActivity activity = Robolectric.buildActivity(PermissionActivity.class).setup().get();
        assertArrayEquals(new String[]{Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.RECORD_AUDIO},
                shadowOf(activity).getLastRequestedPermission().requestedPermissions);
        assertFalse(activity.isFinishing());
        // Any answer, even an empty one, finishes the activity.
        activity.onRequestPermissionsResult(1, new String[0], new int[0]);
        assertTrue(activity.isFinishing());
        grant(ALL);
        assertTrue(Robolectric.buildActivity(PermissionActivity.class).setup().get().isFinishing());
    }

    @Test
    public void controlPlaysThePhoneSendsTouchesAsksForCameraAndEndsOnDisconnect() throws Exception {
        CloudServer.Phone phone = server.addPhone("p1", "t1", "云手机1", "", 720, 1280, "avc");
        // CAMERA is left ungranted so that the phone's camera request has to ask for it.
        grant("android.permission.READ_EXTERNAL_STORAGE android.permission.RECORD_AUDIO");
        MainActivity main = main();
        main.openControl("p1", devices("t1"), "u1");
        ActivityController<ControlActivity> controller = Robolectric.buildActivity(ControlActivity.class).setup();
        ControlActivity activity = controller.get();
        assertEquals("云手机1", activity.getTitle());
        waitFor(() -> phone.frames.get() > 2);
        View video = activity.findViewById(android.R.id.content);
        video = ((android.view.ViewGroup) video).getChildAt(0);
        // A touch at a quarter of the width and half the height maps to 180 and 640 on the
        // 720x1280 phone.
        float x = video.getWidth() / 4f, y = video.getHeight() / 2f;
        video.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, x, y, 0));
        waitFor(() -> phone.inputs.contains("0 0 180 640"));

        server.requestCamera("p1");
        waitFor(() -> shadowOf(activity).getLastRequestedPermission() != null);
        assertEquals(Manifest.permission.CAMERA, shadowOf(activity).getLastRequestedPermission().requestedPermissions[0]);

        // Losing the server ends the control screen.
        server.stop();
        waitFor(activity::isFinishing);
        controller.destroy();

        // The new server gets a fresh port, so the saved server address is updated before the next
        // ControlActivity starts.
        server = new CloudServer(0);
        server.start();
        CloudServer.Phone other = server.addPhone("p1", "t1", "云手机1", "", 720, 1280, "avc");
        com.vallenix.cloudphone.helper.mAppData.setting.setServerAddress(server.base());
        controller = Robolectric.buildActivity(ControlActivity.class).setup();
        waitFor(() -> other.frames.get() > 0);
        // After pause, stop and destroy, the phone's frame count must stay the same across two
        // settles, showing that playback ended.
        controller.pause().stop().destroy();
        settle();
        int frames = other.frames.get();
        settle();
        assertEquals(frames, other.frames.get());

        // A wrong token for p1 makes the new ControlActivity finish on its own.
        main.openControl("p1", devices("wrong"), "u1");
        ControlActivity refused = Robolectric.buildActivity(ControlActivity.class).setup().get();
        waitFor(refused::isFinishing);
    }

    @Test
    public void uploadSendsThePickedFileToEachDevice() throws Exception {
        CloudServer.Phone phone = server.addPhone("p1", "t1", "云手机1", "", 720, 1280, "avc");
        MainActivity main = main();
        // Two ids but only one name, so openUpload starts nothing.
        main.openUpload(new String[]{"p1", "p9"}, new String[]{"云手机1"}, true);
        assertNull(shadowOf(main).getNextStartedActivity());
        main.openUpload(new String[]{"p1", "p9"}, new String[]{"云手机1", "云手机9"}, true);
        Intent intent = shadowOf(main).getNextStartedActivity();
        // No type list is passed, so each device gets type 0.
        assertArrayEquals(new int[]{0, 0}, intent.getIntArrayExtra("uploadDeviceTypeList"));

        UploadActivity upload = Robolectric.buildActivity(UploadActivity.class, intent).setup().get();
        // UploadActivity opens the picker with request code 1 as soon as it is created.
        assertEquals(1, shadowOf(upload).getNextStartedActivityForResult().requestCode);
        File file = new File(upload.getCacheDir(), "a.txt");
        Files.write(file.toPath(), "hello".getBytes());
        shadowOf(upload).callOnActivityResult(1, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(file)));
        TextView text = (TextView) ((android.view.ViewGroup) upload.findViewById(android.R.id.content)).getChildAt(0);
        // The unknown p9 gets the server's not-found message and p1 gets the uploaded message,
        // each appended as its reply arrives.
        waitFor(() -> text.getText().toString().contains("设备不存在: p9") && text.getText().toString().contains("a.txt 已上传到 云手机1"));
        // The phone saw the name a.txt, 5 bytes for "hello", type 0 and auto-download true.
        assertEquals("a.txt 5 0 true", phone.uploads.get(0));

        upload = Robolectric.buildActivity(UploadActivity.class, intent).setup().get();
        // A cancelled pick finishes the screen without uploading.
        shadowOf(upload).callOnActivityResult(1, Activity.RESULT_CANCELED, null);
        assertTrue(upload.isFinishing());
    }
}
