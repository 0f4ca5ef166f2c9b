/*
 * Stand-in for mobile-ffmpeg, which no registry here serves and whose Android native libraries cannot
 * load here. Only the members the plug-in calls; Debian's ffmpeg and ffprobe do the work.
 */
package com.arthenica.mobileffmpeg;

/** ffmpeg's log levels, by the name ffmpeg's -loglevel takes. */
public enum Level {
    /**
     * Only fatal is defined here, whereas mobile-ffmpeg's Level lists every ffmpeg log level.
     */
    AV_LOG_FATAL("fatal");

    final String option;

    Level(String option) {
        this.option = option;
    }
}
