/*
 * Talks to a UPnP renderer over HTTP. action builds a SOAP envelope from name/value pairs, posts
 * it to the service's control URL and flattens the children of the response element into a map.
 * The control URLs are read from the device description on first use and cached. Network, HTTP and
 * XML failures all surface as IOException.
 */
package com.gardavex.oxeplayer.upnp.upnp;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;

import javax.xml.parsers.DocumentBuilderFactory;

/**
 * A UPnP media renderer, known by the URL of its device description. Its services are reached by
 * SOAP actions.
 */
public class Device {
    /**
     * Only version 1 service types are looked up, so "AVTransport" becomes
     * urn:schemas-upnp-org:service:AVTransport:1.
     */
    private static final String SERVICE_TYPE = "urn:schemas-upnp-org:service:%s:1";

    private final URL mDescription;
    /**
     * Null until the first action; it is filled once, under the lock in controlUrl.
     */
    private Map<String, URL> mControlUrls;

    public Device(String descriptionUrl) throws IOException {
        mDescription = new URL(descriptionUrl);
    }

    /**
     * Posts a SOAP action to a service ("AVTransport" or "RenderingControl") with its in-arguments as
     * name, value pairs, and returns its out-arguments. An HTTP error or a SOAP fault is an
     * IOException.
     */
    public Map<String, String> action(String service, String action, String... arguments) throws IOException {
        String type = String.format(SERVICE_TYPE, service);
        StringBuilder body = new StringBuilder("<?xml version=\"1.0\" encoding=\"utf-8\"?>"
                + "<s:Envelope xmlns:s=\"http://schemas.xmlsoap.org/soap/envelope/\""
                + " s:encodingStyle=\"http://schemas.xmlsoap.org/soap/encoding/\"><s:Body>"
                + "<u:" + action + " xmlns:u=\"" + type + "\">");
        // i + 1 < length skips an unpaired last argument, so three arguments give one element.
        for (int i = 0; i + 1 < arguments.length; i += 2) {
            body.append('<').append(arguments[i]).append('>').append(escape(arguments[i + 1]))
                    .append("</").append(arguments[i]).append('>');
        }
        body.append("</u:").append(action).append("></s:Body></s:Envelope>");

        HttpURLConnection connection = (HttpURLConnection) controlUrl(service).openConnection();
        connection.setConnectTimeout(3000);
        connection.setReadTimeout(5000);
        connection.setDoOutput(true);
        connection.setRequestMethod("POST");
        connection.setRequestProperty("Content-Type", "text/xml; charset=\"utf-8\"");
        // The header carries the quoted service type and action, for example
        // "urn:schemas-upnp-org:service:AVTransport:1#Play".
        connection.setRequestProperty("SOAPACTION", "\"" + type + "#" + action + "\"");
        try (OutputStream out = connection.getOutputStream()) {
            out.write(body.toString().getBytes(StandardCharsets.UTF_8));
        }
        // Any status other than 200, including the error status that comes with a SOAP fault,
        // becomes an IOException before the body is read.
        if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
            throw new IOException(action + " failed with HTTP " + connection.getResponseCode());
        }
        Map<String, String> out = new HashMap<>();
        try (InputStream in = connection.getInputStream()) {
            // The response element is matched by namespace and local name, for example
            // PlayResponse in the service type's namespace; if it is absent, an IOException is
            // thrown.
            NodeList responses = parse(in).getElementsByTagNameNS(type, action + "Response");
            if (responses.getLength() == 0) {
                throw new IOException(action + " got no response");
            }
            // Only direct child elements become entries, keyed by local name with their text
            // content, so an empty response such as Play's gives an empty map.
            for (Node n = responses.item(0).getFirstChild(); n != null; n = n.getNextSibling()) {
                if (n instanceof Element) {
                    out.put(n.getLocalName() != null ? n.getLocalName() : n.getNodeName(), n.getTextContent());
                }
            }
        }
        return out;
    }

    /**
     * The control URL of a service, from the device description, which is read once.
     */
    private synchronized URL controlUrl(String service) throws IOException {
        // Being synchronized lets concurrent first actions share a single read of the description.
        if (mControlUrls == null) {
            Map<String, URL> urls = new HashMap<>();
            try (InputStream in = mDescription.openStream()) {
                NodeList services = parse(in).getElementsByTagNameNS("*", "service");
                for (int i = 0; i < services.getLength(); i++) {
                    Element s = (Element) services.item(i);
                    // A relative controlURL is resolved against the description URL.
                    urls.put(text(s, "serviceType"), new URL(mDescription, text(s, "controlURL")));
                }
            }
            // The map is assigned only after the whole description has been parsed, so a failed
            // read leaves it null and the next action tries again.
            mControlUrls = urls;
        }
        URL url = mControlUrls.get(String.format(SERVICE_TYPE, service));
        if (url == null) {
            throw new IOException("the device has no " + service + " service");
        }
        return url;
    }

    private static String text(Element parent, String name) {
        NodeList nodes = parent.getElementsByTagNameNS("*", name);
        return nodes.getLength() == 0 ? "" : nodes.item(0).getTextContent().trim();
    }

    private static Document parse(InputStream in) throws IOException {
        try {
            DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
            factory.setNamespaceAware(true);
            // Reads the whole stream into memory before parsing. Namespace awareness is needed for
            // the getElementsByTagNameNS lookups, and any parser error is wrapped as an
            // IOException.
            return factory.newDocumentBuilder().parse(new ByteArrayInputStream(in.readAllBytes()));
        } catch (Exception e) {
            throw new IOException(e);
        }
    }

    private static String escape(String value) {
        // & is replaced first; otherwise the & of the entities added afterwards would be escaped a
        // second time.
        return value.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
    }
}
