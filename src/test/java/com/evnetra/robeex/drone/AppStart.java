package com.evnetra.robeex.drone;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The app's start here: MainActivity on Robolectric, Android's host on this machine, with the web
 * page's part beside it. Each line of standard input is one plug-in call,
 * {"pluginId":…,"methodName":…,"options":{…}}, handed to Capacitor; each answer is printed. At the
 * end of input the activity is closed. Run, once built (mvn -q test-compile): mvn -q exec:java
 */
@RunWith(RobolectricTestRunner.class)
public class AppStart {

    public static void main(String[] args) {
        Result result = JUnitCore.runClasses(AppStart.class);
        result.getFailures().forEach(failure -> System.err.println(failure.getTrace()));
        System.exit(result.wasSuccessful() ? 0 : 1);
    }

    @Test
    public void run() throws Exception {
        RunningApp app = new RunningApp();
        System.out.println("started; drone at " + UdpWsBridge.DRONE_HOST);
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
        for (String line; (line = in.readLine()) != null; ) {
            if (line.isBlank()) continue;
            JSONObject call = new JSONObject(line);
            // Without options, Capacitor's message handler takes an empty object, as for the page.
            System.out.println(app.call(call.getString("pluginId"), call.getString("methodName"),
                    call.optJSONObject("options")));
        }
        app.close();
        System.out.println("closed");
    }
}
