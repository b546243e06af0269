// Part of the stand-in for the app's backend (see StubServer): one request it received.
package stubserver;

import static java.nio.charset.StandardCharsets.ISO_8859_1;
import static java.nio.charset.StandardCharsets.UTF_8;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;

import java.io.IOException;
import java.net.URLDecoder;
import java.util.HashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/** One request to the stand-in: path, query, body, the signed-in caller and the path's captures. */
final class Req {

    private static final Pattern NAME = Pattern.compile("(?<!file)name=\"([^\"]*)\"");

    final String method, path, type, auth;
    final Map<String, String> query = new HashMap<>();
    final byte[] body;
    Matcher args;
    long uid;
    JsonObject user;
    private JsonObject form;
    private byte[] file;

    Req(HttpExchange x) throws IOException {
        method = x.getRequestMethod();
        path = x.getRequestURI().getPath().replaceAll("^/+|/+$", "");
        type = String.valueOf(x.getRequestHeaders().getFirst("Content-Type"));
        auth = x.getRequestHeaders().getFirst("Authorization");
        body = x.getRequestBody().readAllBytes();
        String q = x.getRequestURI().getRawQuery();
        if (q != null) for (String p : q.split("&")) {
            String[] kv = p.split("=", 2);
            query.put(URLDecoder.decode(kv[0], UTF_8), kv.length > 1 ? URLDecoder.decode(kv[1], UTF_8) : "");
        }
    }

    /** The first number captured from the path. */
    long id() {
        return Long.parseLong(args.group(1));
    }

    /** The JSON body, or the text parts of a multipart body as one object. */
    JsonObject json() {
        if (form != null) return form;
        if (!type.startsWith("multipart/"))
            return form = body.length == 0 ? new JsonObject() : JsonParser.parseString(new String(body, UTF_8)).getAsJsonObject();
        form = new JsonObject();
        String boundary = "--" + type.replaceFirst(".*boundary=\"?([^\";]+)\"?.*", "$1");
        for (String part : new String(body, ISO_8859_1).split(Pattern.quote(boundary))) {
            int h = part.indexOf("\r\n\r\n");
            if (h < 0) continue;
            String head = part.substring(0, h);
            byte[] value = part.substring(h + 4, Math.max(h + 4, part.length() - 2)).getBytes(ISO_8859_1);
            Matcher n = NAME.matcher(head);
            if (head.contains("filename=")) file = value;
            else if (n.find()) form.addProperty(n.group(1), new String(value, UTF_8));
        }
        return form;
    }

    /** The file part of a multipart body, or null. */
    byte[] file() {
        json();
        return file;
    }
}
