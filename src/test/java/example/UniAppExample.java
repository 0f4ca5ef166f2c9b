/*
 * Drives plug-in modules the way a uni-app page would, from a semicolon-separated script.
 * WXSDKEngine.initialize reads the plug-in list and registers its modules. Each call then goes
 * through the page's callModule with two printing callbacks. Sleep entries give background work
 * real time and then run what that work posted to the main looper.
 */
package example;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.taobao.weex.WXSDKEngine;
import com.taobao.weex.WXSDKInstance;

import devices.Microphone;
import io.dcloud.feature.uniapp.bridge.UniJSCallback;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLog;

import java.nio.file.Paths;

/**
 * Plays a uni-app page: starts the plug-ins in the host stand-in, then makes the page's calls from
 * -Dcalls, e.g. "GolderModule.init wav; GolderModule.start; sleep 1500; GolderModule.stop", with the
 * microphone hearing -Dmic. Prints each return value and each callback message.
 */
@RunWith(RobolectricTestRunner.class)
public class UniAppExample {

    @Test
    public void page() throws Exception {
        // Routes Android Log output to standard out, so the plug-ins' logs appear beside the
        // printed results.
        ShadowLog.stream = System.out;
        // The device's storage is target/device, so its files stay after the run.
        ShadowEnvironment.setExternalStoragePublicDirectory(Paths.get("target/device").toAbsolutePath());
        Microphone.hear(System.getProperty("mic"));
        WXSDKEngine.initialize(RuntimeEnvironment.getApplication());
        WXSDKInstance page = new WXSDKInstance(Robolectric.buildActivity(Activity.class).setup().get());
        for (String call : System.getProperty("calls", "").split(";")) {
            call = call.trim();
            if (call.startsWith("sleep ")) {
                // Sleeping really lets background threads work, and idle() then runs the
                // main-thread tasks they posted in the meantime.
                Thread.sleep(Long.parseLong(call.substring(6).trim()));
                shadowOf(Looper.getMainLooper()).idle();
            } else if (!call.isEmpty()) {
                // The call splits only at the first space, so "GolderModule.init wav" gives module
                // GolderModule, method init and one string argument; calls without an argument
                // pass just the two callbacks.
                String[] words = call.split(" ", 2);
                String[] name = words[0].split("\\.", 2);
                Object[] args = words.length > 1
                        ? new Object[] {words[1], print("callback"), print("progress")}
                        : new Object[] {print("callback"), print("progress")};
                System.out.println(words[0] + " returned " + page.callModule(name[0], name[1], args));
            }
        }
    }

    private static UniJSCallback print(String name) {
        return new UniJSCallback() {
            @Override
            public void invoke(Object data) {
                invokeAndKeepAlive(data);
            }

            @Override
            public void invokeAndKeepAlive(Object data) {
                // A message of type 2 is printed with only the length of its data string, not the
                // data itself.
                Object json = data instanceof String ? JSON.parse((String) data) : data;
                if (json instanceof JSONObject && ((JSONObject) json).getIntValue("type") == 2) {
                    data = "{\"type\":2, data of " + ((JSONObject) json).getString("data").length() + " characters}";
                }
                System.out.println(name + ": " + data);
            }
        };
    }
}
