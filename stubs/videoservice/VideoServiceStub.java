/*
 * A small working replacement for the video service's HTTP API, not the service itself, for runs
 * and tests on this machine. It answers the three METHODs that S3Interface posts (register,
 * uploadRequest, uploadUpdate) with the JSON fields it reads, keeps its accounts and uploads in
 * memory, and starts S3Proxy, a real S3 server, as the upload destination it hands out.
 */
package videoservice;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URI;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import org.codehaus.jackson.map.ObjectMapper;
import org.gaul.s3proxy.AuthenticationType;
import org.gaul.s3proxy.S3Proxy;
import org.jclouds.ContextBuilder;
import org.jclouds.blobstore.BlobStore;
import org.jclouds.blobstore.BlobStoreContext;

public class VideoServiceStub implements HttpHandler {
    public static final String IDENTITY = "uploader";
    public static final String CREDENTIAL = "uploader-secret";
    public static final String BUCKET = "videos";
    private static final String HOST = "127.0.0.1";

    private final Map<String, String> passwords = new HashMap<String, String>(); // email -> password
    private final Map<String, String> tokens = new HashMap<String, String>(); // email -> token
    private final Map<String, String> users = new HashMap<String, String>(); // token -> email
    private final Map<String, String> handedOut = new HashMap<String, String>(); // object key -> size asked for
    private final Set<String> uploaded = new HashSet<String>(); // object keys joined with their sizes
    private final ObjectMapper mapper = new ObjectMapper();
    private HttpServer api;
    private S3Proxy s3;

    /**
     * Starts the API and S3 on 127.0.0.1; port 0 takes a free one.
     */
    public static VideoServiceStub start(int apiPort, int s3Port) throws Exception {
        VideoServiceStub stub = new VideoServiceStub();
        BlobStore blobStore = ContextBuilder.newBuilder("transient").credentials(IDENTITY, CREDENTIAL)
                .build(BlobStoreContext.class).getBlobStore();
        blobStore.createContainerInLocation(null, BUCKET);
        stub.s3 = S3Proxy.builder().blobStore(blobStore).endpoint(URI.create("http://" + HOST + ":" + s3Port))
                .awsAuthentication(AuthenticationType.AWS_V2_OR_V4, IDENTITY, CREDENTIAL).build();
        stub.s3.start();
        stub.api = HttpServer.create(new InetSocketAddress(HOST, apiPort), 0);
        stub.api.createContext("/", stub);
        stub.api.start();
        return stub;
    }

    public String apiUrl() {
        return "http://" + HOST + ":" + api.getAddress().getPort() + "/api";
    }

    public String s3Endpoint() {
        return "http://" + HOST + ":" + s3.getPort();
    }

    public void stop() throws Exception {
        api.stop(0);
        s3.stop();
    }

    /**
     * Ports from the arguments: the API's, then S3's (8081 and 8082 when left out).
     */
    public static void main(String[] args) throws Exception {
        VideoServiceStub stub = start(args.length > 0 ? Integer.parseInt(args[0]) : 8081,
                args.length > 1 ? Integer.parseInt(args[1]) : 8082);
        System.out.println("-Dencodeandupload.apiUrl=" + stub.apiUrl() + " -Dencodeandupload.s3Endpoint=" + stub.s3Endpoint());
    }

    @Override
    public void handle(HttpExchange exchange) {
        try {
            Map<String, String> params = new HashMap<String, String>();
            String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
            for (String pair : body.split("&")) {
                int eq = pair.indexOf('=');
                if (eq > 0) {
                    params.put(URLDecoder.decode(pair.substring(0, eq), "UTF-8"), URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
                }
            }
            byte[] reply = mapper.writeValueAsBytes(answer(params));
            exchange.getResponseHeaders().set("Content-Type", "application/json");
            exchange.sendResponseHeaders(200, reply.length);
            OutputStream out = exchange.getResponseBody();
            out.write(reply);
            out.close();
        } catch (Exception ex) {
            ex.printStackTrace();
        } finally {
            exchange.close();
        }
    }

    private Map<String, String> answer(Map<String, String> params) {
        Map<String, String> reply = new HashMap<String, String>();
        String method = String.valueOf(params.get("METHOD"));
        String user = params.get("USER");
        String email = users.get(params.get("USERTOKEN"));
        if (method.equals("register")) {
            if (!passwords.containsKey(user)) {
                passwords.put(user, params.get("PASSWORD"));
                tokens.put(user, UUID.randomUUID().toString());
                users.put(tokens.get(user), user);
                reply.put("MESSAGE", "Account created for " + user + ".");
            } else if (passwords.get(user).equals(params.get("PASSWORD"))) {
                reply.put("MESSAGE", "Account verified.");
            } else {
                return error(reply, "Wrong password for " + user + ".");
            }
            reply.put("USERTOKEN", tokens.get(user));
        } else if (email == null) {
            return error(reply, "Invalid user token");
        } else if (method.equals("uploadRequest")) {
            // Each user's objects are kept apart under a folder of its own.
            String key = folderOf(email) + params.get("USERFILENAME");
            if (uploaded.contains(key + "\n" + params.get("USERFILESIZE"))) {
                return error(reply, "File exists");
            }
            handedOut.put(key, params.get("USERFILESIZE"));
            reply.put("UPLOADACCESSKEY", IDENTITY);
            reply.put("UPLOADSECRETKEY", CREDENTIAL);
            reply.put("UPLOADDESTINATION", BUCKET);
            reply.put("UPLOADFILENAME", key);
        } else if (method.equals("uploadUpdate")) {
            String key = params.get("UPLOADFILENAME");
            if (key == null || !key.startsWith(folderOf(email)) || !handedOut.containsKey(key)) {
                return error(reply, "Unknown upload");
            }
            uploaded.add(key + "\n" + handedOut.remove(key));
        } else {
            return error(reply, "Unknown method");
        }
        return reply;
    }

    private static String folderOf(String email) {
        return UUID.nameUUIDFromBytes(email.getBytes(StandardCharsets.UTF_8)) + "/";
    }

    private static Map<String, String> error(Map<String, String> reply, String message) {
        reply.put("ERROR", message);
        reply.put("MESSAGE", message);
        return reply;
    }
}
