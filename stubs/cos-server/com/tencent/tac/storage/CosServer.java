// Stand-in for the object storage server and an app's sign server, which cannot be had here; see
// README.md. The bucket is named by the Host header "bucket.cos.region.myqcloud.com"; any other host
// is the sign server, whose keys sign storage requests, as the permanent pair does.
package com.tencent.tac.storage;

import com.sun.net.httpserver.Headers;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.tencent.qcloud.core.auth.COSXmlSignSourceProvider;
import com.tencent.qcloud.core.http.QCloudHttpClient;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.IntConsumer;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

class CosServer {

    static final String SECRET_ID = "AKIDpermanentExample";
    static final String SECRET_KEY = "permanentExampleKey";

    private static CosServer shared;

    private final HttpServer server;
    // Secret id to {secret key, session token or null}.
    private final Map<String, String[]> keys = new ConcurrentHashMap<>();
    // Keyed by "bucket/path"; the parts of an upload by "bucket/path?uploadId".
    final Map<String, byte[]> objects = new ConcurrentHashMap<>();
    final Map<String, Headers> headers = new ConcurrentHashMap<>();
    final Map<String, TreeMap<Integer, byte[]>> uploads = new ConcurrentHashMap<>();
    final List<Integer> partsReceived = new CopyOnWriteArrayList<>();
    // beforePart runs before a part's body is read.
    volatile IntConsumer beforePart = number -> { };

    // Starts the server once and points the HTTP client at it.
    static synchronized CosServer shared() throws IOException {
        if (shared == null) {
            shared = new CosServer();
            System.setProperty(QCloudHttpClient.PROXY_PROPERTY, signHost());
        }
        return shared;
    }

    static String signHost() {
        return "127.0.0.1:" + shared.server.getAddress().getPort();
    }

    private CosServer() throws IOException {
        keys.put(SECRET_ID, new String[]{SECRET_KEY, null});
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            try (exchange) {
                handle(exchange);
            }
        });
        server.start();
    }

    private void handle(HttpExchange exchange) throws IOException {
        String host = exchange.getRequestHeaders().getFirst("Host");
        String method = exchange.getRequestMethod();
        String path = exchange.getRequestURI().getPath();
        Map<String, String> query = fields(exchange.getRequestURI().getQuery());
        String uploadId = query.get("uploadId");
        String object = host.replaceAll("\\.cos\\..*", "") + path;
        TreeMap<Integer, byte[]> parts = uploads.get(object + "?" + uploadId);
        String denied = checkSignature(exchange.getRequestHeaders(), method, path);
        if (!host.contains(".cos.")) {
            String[] key = {UUID.randomUUID().toString(), UUID.randomUUID().toString()};
            keys.put("AKID" + key[0].hashCode(), key);
            answer(exchange, 200, String.format("{\"credentials\":{\"tmpSecretId\":\"AKID%s\",\"tmpSecretKey\":\"%s\","
                    + "\"sessionToken\":\"%s\"},\"expiredTime\":%d}", key[0].hashCode(), key[0], key[1],
                    System.currentTimeMillis() / 1000 + 1800));
        } else if (denied != null) {
            error(exchange, 403, denied, "Not signed by a known key");
        } else if (uploadId != null && parts == null) {
            error(exchange, 404, "NoSuchUpload", "No upload " + uploadId);
        } else if (query.containsKey("uploads")) {
            uploadId = UUID.randomUUID().toString();
            uploads.put(object + "?" + uploadId, new TreeMap<>());
            answer(exchange, 200, "<InitiateMultipartUploadResult><UploadId>" + uploadId
                    + "</UploadId></InitiateMultipartUploadResult>");
        } else if (method.equals("PUT") && parts != null) {
            int number = Integer.parseInt(query.get("partNumber"));
            beforePart.accept(number);
            parts.put(number, exchange.getRequestBody().readAllBytes());
            partsReceived.add(number);
            exchange.getResponseHeaders().add("ETag", etag(parts.get(number)));
            answer(exchange, 200, "");
        } else if (method.equals("GET") && parts != null) {
            StringBuilder xml = new StringBuilder("<ListPartsResult>");
            parts.forEach((number, part) -> xml.append("<Part><PartNumber>").append(number)
                    .append("</PartNumber><ETag>").append(etag(part)).append("</ETag></Part>"));
            answer(exchange, 200, xml.append("</ListPartsResult>").toString());
        } else if (parts != null) {
            Matcher numbers = Pattern.compile("<PartNumber>(\\d+)<").matcher(new String(exchange.getRequestBody().readAllBytes()));
            ByteArrayOutputStream whole = new ByteArrayOutputStream();
            while (numbers.find()) {
                // Unlike COS, which refuses a completion whose ETags do not match the stored
                // parts, this stub reads only the part numbers and ignores the ETags.
                whole.write(parts.get(Integer.valueOf(numbers.group(1))));
            }
            objects.put(object, whole.toByteArray());
            uploads.remove(object + "?" + uploadId);
            answer(exchange, 200, "<CompleteMultipartUploadResult/>");
        } else if (method.equals("PUT")) {
            objects.put(object, exchange.getRequestBody().readAllBytes());
            headers.put(object, exchange.getRequestHeaders());
            answer(exchange, 200, "");
        } else if (method.equals("DELETE")) {
            objects.remove(object);
            answer(exchange, 204, "");
        } else if (objects.containsKey(object)) {
            // A GET here returns only the bytes. COS also returns the object's stored headers,
            // such as Cache-Control and x-cos-meta-* values, which this stub keeps only for tests
            // to read.
            answer(exchange, 200, objects.get(object));
        } else {
            error(exchange, 404, "NoSuchKey", "No object " + path);
        }
    }

    // The error code that denies the request, or null.
    private String checkSignature(Headers requestHeaders, String method, String path) {
        Map<String, String> authorization = fields(requestHeaders.getFirst("Authorization"));
        String[] key = keys.get(String.valueOf(authorization.get("q-ak")));
        if (authorization.isEmpty()) {
            return "AccessDenied";
        } else if (key == null || !COSXmlSignSourceProvider.signature(key[0], authorization.get("q-sign-time"),
                method, path).equals(authorization.get("q-signature"))) {
            return "SignatureDoesNotMatch";
        }
        return key[1] == null || key[1].equals(requestHeaders.getFirst("x-cos-security-token")) ? null : "AccessDenied";
    }

    // Splits "a=1&b" into names and values; a name alone gets "".
    private static Map<String, String> fields(String text) {
        Map<String, String> fields = new HashMap<>();
        for (String field : text == null ? new String[0] : text.split("&")) {
            String[] nameAndValue = field.split("=", 2);
            fields.put(nameAndValue[0], nameAndValue.length > 1 ? nameAndValue[1] : "");
        }
        return fields;
    }

    private static String etag(byte[] data) {
        // COS returns an MD5-based ETag; here the ETag is the hex of Arrays.hashCode of the data.
        return "\"" + Integer.toHexString(Arrays.hashCode(data)) + "\"";
    }

    private static void error(HttpExchange exchange, int status, String code, String message) throws IOException {
        answer(exchange, status, "<Error><Code>" + code + "</Code><Message>" + message + "</Message><RequestId>"
                + UUID.randomUUID() + "</RequestId></Error>");
    }

    private static void answer(HttpExchange exchange, int status, Object body) throws IOException {
        byte[] bytes = body instanceof byte[] ? (byte[]) body : body.toString().getBytes();
        exchange.sendResponseHeaders(status, bytes.length == 0 ? -1 : bytes.length);
        exchange.getResponseBody().write(bytes);
    }
}
