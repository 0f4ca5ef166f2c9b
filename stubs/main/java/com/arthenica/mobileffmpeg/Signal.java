/*
 * Stand-in for mobile-ffmpeg, which no registry here serves and whose Android native libraries cannot
 * load here. Only the members the plug-in calls; Debian's ffmpeg and ffprobe do the work.
 */
package com.arthenica.mobileffmpeg;

/** Signals the native library can be told to ignore. */
public enum Signal {
    /**
     * Only SIGXCPU is defined here, of the several signals mobile-ffmpeg's Signal lists.
     */
    SIGXCPU
}
