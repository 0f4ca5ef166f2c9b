/*
 * Camera stand-in: there is no camera here, so an input given as "-f android_camera -i <id>" is read
 * from ffmpeg's synthetic test picture (lavfi testsrc) at the frame rate the command asks for with -r.
 */
package com.arthenica.mobileffmpeg;

import java.util.Arrays;
import java.util.List;

class AndroidCamera {
    static String[] replace(String[] arguments) {
        List<String> args = Arrays.asList(arguments.clone());
        int format = args.indexOf("android_camera");
        if (format > 0 && "-f".equals(args.get(format - 1)) && "-i".equals(args.get(format + 1))) {
            // Without -r, the test picture runs at 30 frames a second.
            int r = args.indexOf("-r");
            args.set(format, "lavfi");
            args.set(format + 2, "testsrc=rate=" + (r >= 0 ? args.get(r + 1) : "30"));
        }
        return args.toArray(new String[0]);
    }
}
