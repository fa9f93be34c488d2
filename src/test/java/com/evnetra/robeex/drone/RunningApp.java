package com.evnetra.robeex.drone;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.webkit.WebView;

import com.getcapacitor.MessageHandler;
import com.getcapacitor.Plugin;

import java.util.function.BooleanSupplier;

import org.json.JSONObject;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

/**
 * The app as Android runs it, here on Robolectric: MainActivity built, created, started and
 * resumed. Beside it, the web page's part: each plug-in call goes to Capacitor's own message
 * handler as the page's script hands it on, and the answer is read where Capacitor posts it.
 */
public class RunningApp {
    private static final String ANSWER = "window.Capacitor.fromNative(";
    private static final long WAIT_MS = 10_000;

    final ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
    private final WebView webView = controller.get().getBridge().getWebView();
    private final MessageHandler handler =
            (MessageHandler) shadowOf(webView).getJavascriptInterface("androidBridge");
    private int lastCallbackId = 0;
    private boolean closed = false;

    /** Returns once the relays, which start on threads of their own, are listening. */
    public RunningApp() throws InterruptedException {
        this(true);
    }

    /** Without awaitRelays, returns at once, whether or not the relays could start. */
    RunningApp(boolean awaitRelays) throws InterruptedException {
        for (String pluginId : new String[] {"LiveStreamUDP", "RcUdpWsBridge", "LogUdpWsBridge"}) {
            if (awaitRelays && !await(WAIT_MS, () -> listening(bridge(pluginId)))) {
                throw new IllegalStateException(pluginId + " did not start its bridge");
            }
        }
    }

    /** Waits until the condition holds or the time is up; says whether it held. */
    static boolean await(long millis, BooleanSupplier condition) throws InterruptedException {
        long deadline = System.currentTimeMillis() + millis;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > deadline) return false;
            Thread.sleep(20);
        }
        return true;
    }

    private static boolean listening(UdpWsBridge bridge) {
        return bridge != null && bridge.isListening();
    }

    Plugin plugin(String pluginId) {
        return controller.get().getBridge().getPlugin(pluginId).getInstance();
    }

    UdpWsBridge bridge(String pluginId) {
        Plugin plugin = plugin(pluginId);
        if (plugin instanceof LiveStreamUDP) return ((LiveStreamUDP) plugin).bridge;
        if (plugin instanceof RcUdpWsBridge) return ((RcUdpWsBridge) plugin).bridge;
        return ((LogUdpWsBridge) plugin).bridge;
    }

    /** Hands one call to Capacitor and returns its answer, or null when none came in time. */
    public JSONObject call(String pluginId, String methodName, JSONObject options) throws Exception {
        return answer(send(pluginId, methodName, options));
    }

    /** Hands one call to Capacitor as the page's script does and returns its callback id. */
    String send(String pluginId, String methodName, JSONObject options) throws Exception {
        String callbackId = String.valueOf(++lastCallbackId);
        handler.postMessage(new JSONObject()
                .put("callbackId", callbackId)
                .put("pluginId", pluginId)
                .put("methodName", methodName)
                .put("options", options)
                .put("type", "message")
                .toString());
        return callbackId;
    }

    /** Capacitor's answer to the call, or null when none came in time. */
    JSONObject answer(String callbackId) throws Exception {
        long deadline = System.currentTimeMillis() + WAIT_MS;
        while (System.currentTimeMillis() < deadline) {
            shadowOf(Looper.getMainLooper()).idle();
            String script = shadowOf(webView).getLastEvaluatedJavascript();
            if (script != null && script.startsWith(ANSWER)) {
                JSONObject answer = new JSONObject(script.substring(ANSWER.length(), script.length() - 1));
                if (callbackId.equals(answer.optString("callbackId"))) return answer;
            }
            Thread.sleep(20);
        }
        return null;
    }

    /** Closes the activity as Android does and waits until the live video bridge let its port go. */
    public void close() throws InterruptedException {
        if (closed) return;
        closed = true;
        UdpWsBridge live = bridge("LiveStreamUDP");
        controller.pause().stop().destroy();
        await(WAIT_MS, () -> live == null || live.udpSocket == null);
    }
}
