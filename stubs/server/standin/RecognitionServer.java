package standin;

import com.google.zxing.BinaryBitmap;
import com.google.zxing.DecodeHintType;
import com.google.zxing.MultiFormatReader;
import com.google.zxing.NotFoundException;
import com.google.zxing.client.j2se.BufferedImageLuminanceSource;
import com.google.zxing.common.HybridBinarizer;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.util.HashMap;
import java.util.HexFormat;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;
import javax.imageio.ImageIO;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

import org.apache.commons.fileupload.MultipartStream;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Stand-in for the recognition server (https://prp-qi.example) and the prescription server
 * (https://recipe-qi.example) that the lib calls; neither can be had here. It listens on
 * 127.0.0.1:443, where the project's hosts file (stubs/hosts, given to the JVM as
 * jdk.net.hosts.file) sends both names, with the test certificate for both names that the build
 * makes (the JVM's javax.net.ssl.trustStore, which it also trusts), and answers from what it is sent:
 * GET /auth gives the token made at start; POST /v2/upload checks the key (it must decrypt,
 * with the placeholder key the lib's Auth uses, to text holding that token) and reads the bar or
 * QR code shown in the photo; GET /v2/status/query answers "processing" first, then the
 * product named by the code, a prescription for a code "receita:&lt;text&gt;" (whose own request,
 * on the prescription host, gives the text), or "not recognised" for a photo without a code.
 */
public class RecognitionServer {

    /** The client value the lib takes for a prescription. */
    static final String PRESCRIPTION_CLIENT = "netfarma-receitas";
    static final String PRESCRIPTION_CODE = "receita:";
    static final String PRESCRIPTION_HOST = "recipe-qi.example";

    private final HttpsServer server;
    private final String token = UUID.randomUUID().toString();
    private final Map<String, Request> requests = new ConcurrentHashMap<>();
    private final Map<String, List<String>> pushes = new ConcurrentHashMap<>();

    /**
     * A request id's host, the code its photo shows, the device's push id, and, for a
     * prescription, its text.
     */
    private static final class Request {
        final String host;
        final String code;
        final String pushNotificationId;
        final String prescription;
        int queries;

        Request(String host, String code, String pushNotificationId, String prescription) {
            this.host = host;
            this.code = code;
            this.pushNotificationId = pushNotificationId;
            this.prescription = prescription;
        }
    }

    private RecognitionServer() throws IOException, GeneralSecurityException {
        char[] password = System.getProperty("javax.net.ssl.trustStorePassword").toCharArray();
        KeyStore keys = KeyStore.getInstance("PKCS12");
        try (FileInputStream in = new FileInputStream(System.getProperty("javax.net.ssl.trustStore"))) {
            keys.load(in, password);
        }
        KeyManagerFactory keyManagers = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        keyManagers.init(keys, password);
        SSLContext tls = SSLContext.getInstance("TLS");
        tls.init(keyManagers.getKeyManagers(), null, null);
        server = HttpsServer.create(new InetSocketAddress("127.0.0.1", 443), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(tls));
        server.createContext("/auth", exchange -> answer(exchange, token));
        server.createContext("/v2/upload", exchange -> answer(exchange, this::upload));
        server.createContext("/v2/status/query", exchange -> answer(exchange, this::query));
    }

    private interface Handler {
        JSONObject answer(HttpExchange exchange) throws IOException, JSONException;
    }

    public static RecognitionServer start() throws IOException, GeneralSecurityException {
        RecognitionServer recognitionServer = new RecognitionServer();
        recognitionServer.server.start();
        return recognitionServer;
    }

    public void stop() {
        server.stop(0);
    }

    /**
     * The request ids pushed to a device: a prescription's request is pushed to the push id its
     * upload carried, once its text can be asked for. (The push service itself is not played.)
     */
    public List<String> pushesTo(String pushNotificationId) {
        return pushes.getOrDefault(pushNotificationId, List.of());
    }

    private JSONObject upload(HttpExchange exchange) throws IOException, JSONException {
        Map<String, byte[]> parts = parts(exchange);
        byte[] file = parts.get("file");
        JSONObject json;
        if (!holdsToken(text(parts.get("key")))) {
            json = error(-2, "Chave inválida");
        } else if (file == null || file.length == 0) {
            json = error(-5, "Imagem vazia");
        } else {
            String id = newRequest(new Request(host(exchange), readCode(file), text(parts.get("pushNotificationId")), null));
            json = status(0, "Imagem recebida").put("request_id", id);
        }
        return json;
    }

    private JSONObject query(HttpExchange exchange) throws JSONException {
        Map<String, String> params = new HashMap<>();
        for (String param : exchange.getRequestURI().getRawQuery().split("&")) {
            String[] pair = param.split("=", 2);
            params.put(pair[0], pair.length > 1 ? URLDecoder.decode(pair[1], StandardCharsets.UTF_8) : "");
        }
        Request request = requests.get(String.valueOf(params.get("id")));
        JSONObject json;
        if (request == null || !request.host.equals(host(exchange))) {
            json = error(-4, "Requisição não encontrada");
        } else if (!holdsToken(params.get("key"))) {
            json = error(-2, "Chave inválida");
        } else if (request.prescription != null) {
            json = recognised(request.prescription);
        } else if (request.queries++ == 0) {
            json = status(1, "Processando");
        } else if (request.code == null) {
            json = status(100, "Não foi possível reconhecer o produto na foto");
        } else if (request.code.startsWith(PRESCRIPTION_CODE)) {
            String text = request.code.substring(PRESCRIPTION_CODE.length());
            String id = newRequest(new Request(PRESCRIPTION_HOST, request.code, null, text));
            if (request.pushNotificationId != null) {
                pushes.computeIfAbsent(request.pushNotificationId, push -> new CopyOnWriteArrayList<>()).add(id);
            }
            json = status(105, "Sua receita foi enviada; o resultado chegará por notificação")
                    .put("client", PRESCRIPTION_CLIENT).put("request_id", id);
        } else {
            json = recognised(request.code);
        }
        return json;
    }

    private String newRequest(Request request) {
        String id = UUID.randomUUID().toString();
        requests.put(id, request);
        return id;
    }

    /** The key is the hex of deviceId+token+timestamp+number, AES/ECB encrypted. */
    private boolean holdsToken(String key) {
        try {
            Cipher cipher = Cipher.getInstance("AES/ECB/PKCS5Padding");
            cipher.init(Cipher.DECRYPT_MODE, new SecretKeySpec(new byte[16], "AES"));
            String[] fields = new String(cipher.doFinal(HexFormat.of().parseHex(key)), StandardCharsets.UTF_8).split("\\+");
            return fields.length == 4 && fields[1].equals(token);
        } catch (GeneralSecurityException | RuntimeException e) {
            return false;
        }
    }

    private static String readCode(byte[] photo) throws IOException {
        BufferedImage image = ImageIO.read(new ByteArrayInputStream(photo));
        if (image == null) {
            return null;
        }
        try {
            return new MultiFormatReader().decode(new BinaryBitmap(new HybridBinarizer(new BufferedImageLuminanceSource(image))),
                    Map.of(DecodeHintType.TRY_HARDER, Boolean.TRUE)).getText();
        } catch (NotFoundException e) {
            return null;
        }
    }

    private static Map<String, byte[]> parts(HttpExchange exchange) throws IOException {
        Map<String, byte[]> parts = new HashMap<>();
        String contentType = String.valueOf(exchange.getRequestHeaders().getFirst("Content-Type"));
        String boundary = contentType.replaceAll(".*boundary=([^;]*).*", "$1");
        MultipartStream multipart = new MultipartStream(exchange.getRequestBody(),
                boundary.getBytes(StandardCharsets.ISO_8859_1), 4096, null);
        for (boolean more = multipart.skipPreamble(); more; more = multipart.readBoundary()) {
            Matcher name = Pattern.compile("name=\"([^\"]*)\"").matcher(multipart.readHeaders());
            ByteArrayOutputStream body = new ByteArrayOutputStream();
            multipart.readBodyData(body);
            if (name.find()) {
                parts.put(name.group(1), body.toByteArray());
            }
        }
        return parts;
    }

    private static String text(byte[] part) {
        return part == null ? null : new String(part, StandardCharsets.UTF_8);
    }

    private static String host(HttpExchange exchange) {
        return String.valueOf(exchange.getRequestHeaders().getFirst("Host")).replaceAll(":\\d+$", "");
    }

    private static JSONObject recognised(String name) throws JSONException {
        return status(2, "Produto reconhecido").put("identification", new JSONObject().put("name", name));
    }

    private static JSONObject status(int code, String message) throws JSONException {
        return new JSONObject().put("status_code", code).put("message", message);
    }

    private static JSONObject error(int code, String message) throws JSONException {
        return new JSONObject().put("status_code", code).put("error_message", message);
    }

    private static void answer(HttpExchange exchange, Handler handler) throws IOException {
        try {
            answer(exchange, handler.answer(exchange).toString());
        } catch (JSONException e) {
            throw new IOException(e);
        }
    }

    private static void answer(HttpExchange exchange, String body) throws IOException {
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        exchange.sendResponseHeaders(200, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }
}
