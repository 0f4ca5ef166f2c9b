/*
 * Stand-in for mobile-ffmpeg, which no registry here serves and whose Android native libraries cannot
 * load here. Only the members the plug-in calls; Debian's ffmpeg and ffprobe do the work.
 */
package com.arthenica.mobileffmpeg;

import com.alibaba.fastjson.JSON;

import java.io.IOException;

/** Runs ffprobe commands as child processes. */
public class FFprobe {
    public static int execute(String command) {
        return FFmpeg.run(FFmpeg.nextId.getAndIncrement(), "ffprobe", FFmpeg.split(command));
    }

    /** ffprobe's format and streams of the file, or null when ffprobe fails. */
    public static MediaInformation getMediaInformation(String path) {
        try {
            Process process = new ProcessBuilder("ffprobe", "-v", "quiet", "-print_format", "json",
                    "-show_format", "-show_streams", path).redirectError(ProcessBuilder.Redirect.DISCARD).start();
            String json = new String(process.getInputStream().readAllBytes());
            return process.waitFor() == 0 ? new MediaInformation(JSON.parseObject(json)) : null;
        } catch (IOException | InterruptedException e) {
            return null;
        }
    }
}
