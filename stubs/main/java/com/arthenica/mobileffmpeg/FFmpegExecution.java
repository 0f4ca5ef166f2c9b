/*
 * Stand-in for mobile-ffmpeg, which no registry here serves and whose Android native libraries cannot
 * load here. Only the members the plug-in calls; Debian's ffmpeg and ffprobe do the work.
 */
package com.arthenica.mobileffmpeg;

import java.util.Date;

/** An async execution while it runs. */
public class FFmpegExecution {
    private final long executionId;
    private final Date startTime = new Date();
    private final String command;

    public FFmpegExecution(long executionId, String command) {
        this.executionId = executionId;
        this.command = command;
    }

    public long getExecutionId() {
        return executionId;
    }

    public Date getStartTime() {
        return startTime;
    }

    public String getCommand() {
        return command;
    }
}
