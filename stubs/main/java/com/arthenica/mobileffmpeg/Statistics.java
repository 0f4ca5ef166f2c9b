/*
 * Stand-in for mobile-ffmpeg, which no registry here serves and whose Android native libraries cannot
 * load here. Only the members the plug-in calls; Debian's ffmpeg and ffprobe do the work.
 */
package com.arthenica.mobileffmpeg;

/** Progress of a running ffmpeg: the video frame reached and the time reached in ms. */
public class Statistics {
    /**
     * Keeps only frame and time, whereas mobile-ffmpeg's Statistics also reports fps, quality,
     * size, bitrate and speed.
     */
    private final int videoFrameNumber;
    private final int time;

    public Statistics(int videoFrameNumber, int time) {
        this.videoFrameNumber = videoFrameNumber;
        this.time = time;
    }

    public int getVideoFrameNumber() {
        return videoFrameNumber;
    }

    public int getTime() {
        return time;
    }
}
