/*
 * Stand-in for mobile-ffmpeg, which no registry here serves and whose Android native libraries cannot
 * load here. Only the members the plug-in calls; Debian's ffmpeg and ffprobe do the work.
 */
package com.arthenica.mobileffmpeg;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

/** A file's media information: ffprobe's format and streams. */
public class MediaInformation {
    private final JSONObject probe;

    MediaInformation(JSONObject probe) {
        this.probe = probe;
    }

    /**
     * Gives ffprobe's whole format object, whereas mobile-ffmpeg's getFormat returns the format
     * name as a string.
     */
    public JSONObject getFormat() {
        return probe.getJSONObject("format");
    }

    public JSONArray getStreams() {
        return probe.getJSONArray("streams");
    }
}
