/*
 * Stand-in for mobile-ffmpeg, which no registry here serves and whose Android native libraries cannot
 * load here. Only the members the plug-in calls; Debian's ffmpeg and ffprobe do the work.
 */
package com.arthenica.mobileffmpeg;

/** Gets each line that ffmpeg or ffprobe prints. */
public interface LogCallback {
    void apply(LogMessage message);
}
