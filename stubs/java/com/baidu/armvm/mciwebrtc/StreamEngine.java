/*
 * Stand-in for the SDK's native streaming engine (stubs/java). It talks to the cloud phone at the
 * play info's control address over HTTP (the stand-in server's /phone/ paths): connect asks for a
 * decode type and gets the phone's screen size and codec; then it polls the phone for frames five
 * times a second and renders each through the HardRender, relays the phone's camera request, and
 * carries touches and AV data to the phone. Decode type, first frame and errors go to the
 * InternalListener; an error that it reports (errCodeNotify true) is posted as a disconnect.
 */
package com.baidu.armvm.mciwebrtc;

import android.os.Handler;

import com.baidu.armvm.videorender.HardRender;
import com.nortetec.base.InternalListener;
import com.nortetec.play.BaseDisPlay;
import com.nortetec.play.Util;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.net.URLEncoder;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONException;
import org.json.JSONObject;

public class StreamEngine {
    /** Events posted to the handler: the phone asks for the camera; the session disconnected (arg1 the code). */
    public static final int EVENT_CAMERA_REQUEST = 1, EVENT_DISCONNECTED = 2;
    private static final int DECODE_HEVC = 10;

    private final InternalListener listener;
    private final Handler events;
    private final BaseDisPlay display;
    private final HardRender render;
    private final ExecutorService sender = Executors.newSingleThreadExecutor();
    private volatile boolean running;
    private String phone, query;

    public StreamEngine(InternalListener listener, Handler events, BaseDisPlay display, HardRender render) {
        this.listener = listener;
        this.events = events;
        this.display = display;
        this.render = render;
    }

    public void start(String padCode, String token, String ip, int port, int decodeType, int protocol, int apiLevel) {
        phone = "http://" + ip + ":" + port + "/phone/";
        query = "?id=" + URLEncoder.encode(padCode) + "&token=" + URLEncoder.encode(token);
        running = true;
        new Thread(() -> run(token, decodeType, protocol, apiLevel), "StreamEngine").start();
    }

    public void stop() {
        running = false;
        sender.shutdown();
    }

    public void sendTouch(int action, int pointerId, int x, int y) {
        send("input" + query, (action + " " + pointerId + " " + x + " " + y).getBytes());
    }

    public void sendAV(boolean video, int headType, byte[] data) {
        send("av" + query + "&type=" + (video ? "video" : "audio") + "&head=" + headType, data);
    }

    private void run(String token, int decodeType, int protocol, int apiLevel) {
        boolean connected = false;
        try {
            JSONObject answer = call("connect" + query + "&decode=" + decodeType + "&protocol=" + protocol
                    + "&api=" + apiLevel, null);
            if (answer.getInt("code") != 0) {
                error(answer.getInt("code"));
                return;
            }
            String codec = answer.getString("codec");
            if ("video/hevc".equals(codec) && decodeType != DECODE_HEVC) {
                listener.noSupportVideoStream(token);
                return;
            }
            int width = answer.getInt("width"), height = answer.getInt("height");
            display.isVideoSizeChanged(width, height);
            Util.setVideoSize(width, height);
            listener.videoDecodeTypeNotify(codec);
            connected = true;
            long last = System.currentTimeMillis();
            for (int rendered = 0; running; rendered++) {
                String poll = callText("poll" + query, null);
                JSONObject frame = new JSONObject(poll);
                if (frame.getInt("code") != 0) {
                    error(frame.getInt("code"));
                    return;
                }
                if (rendered == 0) {
                    listener.onFirstFrameRendered(token, token, false);
                }
                if (frame.getBoolean("camera")) {
                    events.sendEmptyMessage(EVENT_CAMERA_REQUEST);
                }
                long now = System.currentTimeMillis();
                JSONObject info = new JSONObject().put("frame", frame.getInt("frame"))
                        .put("width", width).put("height", height)
                        .put("downRate", poll.length() * 1000L / Math.max(1, now - last));
                last = now;
                WebrtcCoreCallback.OnVideoEvaDataCallback eva = WebrtcCoreCallback.onVideoEvaDataCallback;
                if (eva != null) {
                    eva.onVideoDecodeInfo(info.toString());
                }
                if (render != null) {
                    render.renderFrame(info.toString());
                }
                Thread.sleep(200);
            }
        } catch (SocketTimeoutException e) {
            error(Util.ERR_TIMEOUT);
        } catch (IOException e) {
            error(connected ? Util.ERR_STREAM_LOST : Util.ERR_CONNECT);
        } catch (JSONException | InterruptedException e) {
            error(Util.ERR_IO);
        }
    }

    private void error(int code) {
        if (running && listener.errCodeNotify(code)) {
            events.obtainMessage(EVENT_DISCONNECTED, code, 0).sendToTarget();
        }
    }

    private void send(String path, byte[] body) {
        if (running) {
            try {
                sender.execute(() -> {
                    try {
                        call(path, body);
                    } catch (IOException | JSONException e) {
                        error(Util.ERR_IO);
                    }
                });
            } catch (RuntimeException ignored) {
                // stopped meanwhile
            }
        }
    }

    private JSONObject call(String path, byte[] body) throws IOException, JSONException {
        return new JSONObject(callText(path, body));
    }

    private String callText(String path, byte[] body) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL(phone + path).openConnection();
        connection.setConnectTimeout(3000);
        connection.setReadTimeout(5000);
        if (body != null) {
            connection.setRequestMethod("POST");
            connection.setDoOutput(true);
            try (OutputStream out = connection.getOutputStream()) {
                out.write(body);
            }
        }
        ByteArrayOutputStream answer = new ByteArrayOutputStream();
        try (InputStream in = connection.getInputStream()) {
            in.transferTo(answer);
        }
        return answer.toString("UTF-8");
    }
}
