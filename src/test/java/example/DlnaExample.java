/*
 * Casts one video and replays scripted user actions under Robolectric: dlnaShow starts the cast to
 * the renderer's device, then each action gets 300 ms of real time so the renderer and main looper
 * can answer before the next one.
 */
package example;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * Casts -Dvideo to the renderer stand-in, then plays the user's -Dactions, e.g.
 * "sleep 2000; play; sleep 1000; play; seek 500; volume 10; fullscreen; back; power". Prints every
 * listener event, each action the renderer receives, and the renderer's state at the end.
 */
@RunWith(RobolectricTestRunner.class)
public class DlnaExample {

    @Test
    public void cast() throws Exception {
        DlnaScreen screen = new DlnaScreen(System.getProperty("video"));
        screen.view.dlnaShow(screen.device);
        // An unset -Dactions splits to one empty string, which is skipped as blank, so only the
        // cast and the summary run.
        for (String action : System.getProperty("actions", "").split(";")) {
            if (!action.isBlank()) {
                screen.act(action);
                screen.idle(300);
            }
        }
        System.out.println("renderer at the end: " + screen.renderer.state() + " at "
                + screen.renderer.positionMs() + " ms, volume " + screen.renderer.volume());
        screen.renderer.close();
        screen.view.unregisterReceiver();
    }
}
