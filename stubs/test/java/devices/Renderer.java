/*
 * Stand-in for a DLNA media renderer (a TV). A small HTTP server on 127.0.0.1 serves the device
 * description and the AVTransport and RenderingControl services with real transport state; the
 * media's length is read with ffprobe. It prints each action it receives.
 */
package devices;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class Renderer {
    private static final String SERVICE = "urn:schemas-upnp-org:service:%s:1";
    private final HttpServer server;
    private String uri = "";
    private String state = "NO_MEDIA_PRESENT";
    private long lengthMs;
    private long positionMs;
    private long since;
    private int volume = 50;

    public Renderer() throws IOException {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        // Each service lists only serviceType and controlURL, without the SCPDURL, eventSubURL and
        // serviceId of a UPnP device description, and the device has no UDN. No SSDP answers are
        // sent either, so the renderer can only be reached through descriptionUrl.
        server.createContext("/description.xml", exchange -> reply(exchange, 200,
                "<?xml version=\"1.0\"?><root xmlns=\"urn:schemas-upnp-org:device-1-0\"><device>"
                        + "<deviceType>urn:schemas-upnp-org:device:MediaRenderer:1</deviceType>"
                        + "<friendlyName>Renderer stand-in</friendlyName><serviceList>"
                        + service("AVTransport") + service("RenderingControl")
                        + "</serviceList></device></root>"));
        server.createContext("/control/", this::control);
        server.start();
    }

    private static String service(String name) {
        return "<service><serviceType>" + String.format(SERVICE, name) + "</serviceType>"
                + "<controlURL>/control/" + name + "</controlURL></service>";
    }

    public String descriptionUrl() {
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/description.xml";
    }

    public void close() {
        server.stop(0);
    }

    /** A stop from the renderer's own side, as its remote control gives. */
    public synchronized void remoteStop() {
        System.out.println("renderer: stopped by its remote control");
        state = "STOPPED";
        positionMs = 0;
    }

    public synchronized String state() {
        position();
        return state;
    }

    public synchronized long positionMs() {
        return position();
    }

    public synchronized int volume() {
        return volume;
    }

    public synchronized String uri() {
        return uri;
    }

    /** The position now: it advances while playing and stops, STOPPED, at the media's length. */
    private long position() {
        long now = System.currentTimeMillis();
        if (state.equals("TRANSITIONING") && now - since >= 500) {
            state = "PLAYING";
            since += 500;
        }
        if (state.equals("PLAYING")) {
            positionMs = Math.min(lengthMs, positionMs + now - since);
            if (positionMs == lengthMs) {
                state = "STOPPED";
            }
        }
        since = now;
        return positionMs;
    }

    private void control(HttpExchange exchange) throws IOException {
        String service = exchange.getRequestURI().getPath().substring("/control/".length());
        String soapAction = exchange.getRequestHeaders().getFirst("SOAPACTION");
        String action = soapAction.substring(soapAction.indexOf('#') + 1).replace("\"", "");
        Map<String, String> in = new LinkedHashMap<>();
        Matcher m = Pattern.compile("<(\\w+)>([^<]*)</\\1>").matcher(
                new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
        while (m.find()) {
            in.put(m.group(1), m.group(2).replace("&lt;", "<").replace("&gt;", ">").replace("&amp;", "&"));
        }
        System.out.println("renderer: " + action + " " + in);
        Map<String, String> out = new LinkedHashMap<>();
        synchronized (this) {
            position();
            // InstanceID, Speed, Channel and the seek Unit are ignored. Play, Pause and Seek are
            // accepted in any state, even with no media set, where a UPnP renderer answers with an
            // error for a transition it cannot make.
            switch (service + "#" + action) {
                case "AVTransport#SetAVTransportURI":
                    uri = in.get("CurrentURI");
                    lengthMs = probeLengthMs(uri);
                    positionMs = 0;
                    state = "STOPPED";
                    break;
                case "AVTransport#Play":
                    state = state.equals("PAUSED_PLAYBACK") ? "PLAYING" : "TRANSITIONING";
                    break;
                case "AVTransport#Pause":
                    state = "PAUSED_PLAYBACK";
                    break;
                case "AVTransport#Stop":
                    state = "STOPPED";
                    positionMs = 0;
                    break;
                // A target past the end is clamped to the media's length rather than refused, and
                // only an H:MM:SS target is understood.
                case "AVTransport#Seek":
                    String[] t = in.get("Target").split(":");
                    positionMs = Math.min(lengthMs, (Long.parseLong(t[0]) * 3600 + Long.parseLong(t[1]) * 60
                            + (long) Double.parseDouble(t[2])) * 1000);
                    break;
                // Only TrackDuration and RelTime are returned, while the AVTransport action also
                // has Track, TrackURI, TrackMetaData, AbsTime and the counter outputs.
                case "AVTransport#GetPositionInfo":
                    out.put("TrackDuration", time(lengthMs));
                    out.put("RelTime", time(positionMs));
                    break;
                case "AVTransport#GetTransportInfo":
                    out.put("CurrentTransportState", state);
                    out.put("CurrentTransportStatus", "OK");
                    out.put("CurrentSpeed", "1");
                    break;
                case "RenderingControl#SetVolume":
                    volume = Integer.parseInt(in.get("DesiredVolume"));
                    break;
                default:
                    reply(exchange, 500, envelope("<s:Fault><faultcode>s:Client</faultcode><faultstring>UPnPError"
                            + "</faultstring><detail><UPnPError xmlns=\"urn:schemas-upnp-org:control-1-0\">"
                            + "<errorCode>401</errorCode><errorDescription>Invalid Action</errorDescription>"
                            + "</UPnPError></detail></s:Fault>"));
                    return;
            }
        }
        StringBuilder args = new StringBuilder();
        out.forEach((k, v) -> args.append('<').append(k).append('>').append(v).append("</").append(k).append('>'));
        reply(exchange, 200, envelope("<u:" + action + "Response xmlns:u=\"" + String.format(SERVICE, service)
                + "\">" + args + "</u:" + action + "Response>"));
    }

    private static String envelope(String body) {
        return "<?xml version=\"1.0\"?><s:Envelope xmlns:s=\"http://schemas.xmlsoap.org/soap/envelope/\">"
                + "<s:Body>" + body + "</s:Body></s:Envelope>";
    }

    private static String time(long ms) {
        long s = ms / 1000;
        return String.format("%d:%02d:%02d", s / 3600, s / 60 % 60, s % 60);
    }

    /** The media's length in ms, read with ffprobe. */
    public static long probeLengthMs(String uri) throws IOException {
        Process p = new ProcessBuilder("ffprobe", "-v", "error", "-show_entries", "format=duration",
                "-of", "csv=p=0", uri).start();
        try {
            String out = new String(p.getInputStream().readAllBytes()).trim();
            return p.waitFor() == 0 ? (long) (Double.parseDouble(out) * 1000) : 0;
        } catch (InterruptedException | NumberFormatException e) {
            return 0;
        }
    }

    private static void reply(HttpExchange exchange, int code, String xml) throws IOException {
        byte[] body = xml.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "text/xml; charset=\"utf-8\"");
        exchange.sendResponseHeaders(code, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }
}
