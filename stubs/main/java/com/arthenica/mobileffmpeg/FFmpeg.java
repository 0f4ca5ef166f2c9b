/*
 * Stand-in for mobile-ffmpeg, which no registry here serves and whose Android native libraries cannot
 * load here. Only the members the plug-in calls; Debian's ffmpeg and ffprobe do the work.
 */
package com.arthenica.mobileffmpeg;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/** Runs ffmpeg commands as child processes. A cancelled run returns 255. */
public class FFmpeg {
    /**
     * Runs ffmpeg or ffprobe as child processes, unlike mobile-ffmpeg, which runs its native
     * library inside the app process. Each run gets an id from the shared counter, and its process
     * is held in the shared map while it runs. Cancelling marks the id and destroys any running
     * process. run sends progress lines to the statistics callback and all other lines to the log
     * callback and the last-output text.
     */
    static final AtomicLong nextId = new AtomicLong(3000);
    private static final Map<Long, FFmpegExecution> executions = new ConcurrentHashMap<>();
    private static final Map<Long, Process> processes = new ConcurrentHashMap<>();
    private static final Set<Long> cancelled = ConcurrentHashMap.newKeySet();

    public static int execute(String command) {
        return execute(split(command));
    }

    public static int execute(String[] arguments) {
        return run(nextId.getAndIncrement(), "ffmpeg", AndroidCamera.replace(arguments));
    }

    /** Runs on a background thread; listed in listExecutions until it ends. */
    public static long executeAsync(String command, ExecuteCallback callback) {
        long id = nextId.getAndIncrement();
        executions.put(id, new FFmpegExecution(id, command));
        new Thread(() -> {
            int rc = run(id, "ffmpeg", AndroidCamera.replace(split(command)));
            executions.remove(id);
            callback.apply(id, rc);
        }).start();
        return id;
    }

    public static void cancel() {
        Set<Long> ids = new HashSet<>(processes.keySet());
        ids.addAll(executions.keySet());
        ids.forEach(FFmpeg::cancel);
    }

    public static void cancel(long executionId) {
        cancelled.add(executionId);
        Process process = processes.get(executionId);
        if (process != null) {
            process.destroy();
        }
    }

    public static List<FFmpegExecution> listExecutions() {
        return new ArrayList<>(executions.values());
    }

    /** Splits a command into words as a shell would, a quoted word kept whole. */
    static String[] split(String command) {
        List<String> words = new ArrayList<>();
        Matcher m = Pattern.compile("\"([^\"]*)\"|'([^']*)'|(\\S+)").matcher(command);
        while (m.find()) {
            words.add(m.group(1) != null ? m.group(1) : m.group(2) != null ? m.group(2) : m.group(3));
        }
        return words.toArray(new String[0]);
    }

    /** Runs ffmpeg or ffprobe, hands each line to the log callback and ffmpeg's progress to the statistics one. */
    static int run(long id, String program, String[] arguments) {
        List<String> command = new ArrayList<>(Arrays.asList(program, "-hide_banner", "-loglevel", Config.logLevel));
        boolean ffmpeg = program.equals("ffmpeg");
        if (ffmpeg) {
            command.addAll(Arrays.asList("-nostdin", "-nostats", "-progress", "pipe:1"));
        }
        command.addAll(Arrays.asList(arguments));
        StringBuilder output = new StringBuilder();
        int rc;
        try {
            Process process = new ProcessBuilder(command).redirectErrorStream(true).start();
            processes.put(id, process);
            if (cancelled.contains(id)) {
                process.destroy();
            }
            int frame = 0;
            int time = 0;
            BufferedReader lines = new BufferedReader(new InputStreamReader(process.getInputStream()));
            for (String line; (line = lines.readLine()) != null; ) {
                if (ffmpeg && line.matches("\\w+=.*")) {
                    String value = line.substring(line.indexOf('=') + 1);
                    if (line.startsWith("frame=")) {
                        frame = Integer.parseInt(value);
                    } else if (line.startsWith("out_time_us=") && value.matches("\\d+")) {
                        time = (int) (Long.parseLong(value) / 1000);
                    } else if (line.startsWith("progress=") && Config.statisticsCallback != null) {
                        Config.statisticsCallback.apply(new Statistics(frame, time));
                    }
                } else {
                    output.append(line).append('\n');
                    if (Config.logCallback != null) {
                        Config.logCallback.apply(new LogMessage(line));
                    }
                }
            }
            rc = process.waitFor();
        } catch (IOException | InterruptedException e) {
            output.append(e).append('\n');
            rc = 1;
        } finally {
            processes.remove(id);
        }
        if (cancelled.remove(id)) {
            rc = 255;
        }
        Config.lastCommandOutput = output.toString();
        return rc;
    }
}
