/*
 * Stand-in for mobile-ffmpeg, which no registry here serves and whose Android native libraries cannot
 * load here. Only the members the plug-in calls; Debian's ffmpeg and ffprobe do the work.
 */
package com.arthenica.mobileffmpeg;

import android.util.Log;

/** Callbacks, log level and the last run's output, shared by all executions. */
public class Config {
    public static final String TAG = "mobile-ffmpeg";

    static volatile LogCallback logCallback;
    static volatile StatisticsCallback statisticsCallback;
    static volatile String logLevel = "info";
    static volatile String lastCommandOutput = "";

    public static void enableLogCallback(LogCallback callback) {
        logCallback = callback;
    }

    public static void enableStatisticsCallback(StatisticsCallback callback) {
        statisticsCallback = callback;
    }

    /** The native library's signal handling has no meaning for ffmpeg run as a child process. */
    public static void ignoreSignal(Signal signal) {
    }

    public static void setLogLevel(Level level) {
        logLevel = level.option;
    }

    public static void printLastCommandOutput(int logPriority) {
        Log.println(logPriority, TAG, lastCommandOutput);
    }
}
