/*
 * Stand-in for mobile-ffmpeg, which no registry here serves and whose Android native libraries cannot
 * load here. Only the members the plug-in calls; Debian's ffmpeg and ffprobe do the work.
 */
package com.arthenica.mobileffmpeg;

/** Gets ffmpeg's progress. */
public interface StatisticsCallback {
    void apply(Statistics statistics);
}
