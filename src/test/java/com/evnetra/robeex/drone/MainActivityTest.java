/*
 * Each test gets a freshly started app and closes it afterwards. One test checks that the bridge
 * holds the four plug-ins and that the log relay answers a call with a port. The other checks that
 * every public field in each nested class of R equals the same-named field in
 * com.getcapacitor.android.R.
 */
package com.evnetra.robeex.drone;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Field;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    private RunningApp app;

    @Before
    public void start() throws InterruptedException {
        // Returns only once the three relays listen and throws otherwise, so no test runs against
        // a relay that never bound.
        app = new RunningApp();
    }

    @After
    public void close() throws InterruptedException {
        app.close();
    }

    @Test
    public void startsTheBridgeWithTheFourPluginsAndAnswersACall() throws Exception {
        for (String pluginId : new String[] {"LiveStreamUDP", "RcUdpWsBridge", "LogUdpWsBridge", "WiFiScanner"}) {
            assertNotNull(pluginId, app.controller.get().getBridge().getPlugin(pluginId));
        }
        JSONObject answer = app.call("LogUdpWsBridge", "getPort", new JSONObject());
        assertTrue(String.valueOf(answer), answer.getBoolean("success"));
        assertTrue(answer.getJSONObject("data").getInt("port") > 0);
    }

    @Test
    public void handWrittenResourceIdsAreTheCompiledOnes() throws Exception {
        for (Class<?> type : R.class.getDeclaredClasses()) {
            // For example, R.id is checked against com.getcapacitor.android.R$id; a missing class
            // or field throws and fails the test.
            Class<?> compiled = Class.forName("com.getcapacitor.android.R$" + type.getSimpleName());
            for (Field field : type.getFields()) {
                assertEquals(field.getName(), compiled.getField(field.getName()).getInt(null), field.getInt(null));
            }
        }
    }
}
