package server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.util.Base64;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Properties;
import java.util.Random;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.crypto.Cipher;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.DESKeySpec;
import javax.imageio.ImageIO;

/**
 * Stand-in for the servers the app calls, which can't be had here: the lottery API
 * (/QylInterface/carnet/*.do), the vehicle sign-in server (/carNet/sc/vg/signIn4Vehicle) and the
 * host of the upgrade APK. The app reaches it through the JVM's http proxy properties
 * (http.proxyHost=127.0.0.1, http.proxyPort=PORT): it routes the absolute-URI requests a proxy gets
 * by path, whatever the host. State lives while it runs.
 *
 * Run: java [-Dsetting=value ...] stubs/server/LotteryServer.java PORT
 * Settings: desKey (the key the app's tokens are made with, default changeme), stop (getSysParam's
 * "seconds_metres", default 600_1000), apk (the file appUpgrade.do offers; without it: 9998),
 * versionCode, versionName, isForce (0 or 1) and comments of that offer.
 * The phone side binds the device that shows a code to an account:
 * GET /QylInterface/phone/bindDevice.do?checkCode=1234&acctNo=13800000000
 */
public class LotteryServer {
    private static final String[] SIGN_IN_FIELDS = {"imsi", "avnOsType", "avnModuleType", "apkVersion",
            "identificationCode", "solutionProvider", "manufacturer", "icChip", "newDeviceSeriesNo",
            "oldDeviceSeriesNo"};
    private static final Pattern JSON_MEMBER = Pattern.compile(
            "\\s*\"((?:[^\"\\\\]|\\\\.)*)\"\\s*:\\s*(?:\"((?:[^\"\\\\]|\\\\.)*)\"|([-+.\\w]+))\\s*([,}])");

    private final Properties settings;
    private final HttpServer server;
    private final Random random = new Random();
    private final Map<String, Device> devices = new HashMap<>();
    private final Map<String, Long> balances = new HashMap<>();
    /** The sign-in reports, by newDeviceSeriesNo. */
    public final Map<String, Map<String, String>> signIns = new HashMap<>();

    private static class Device {
        String checkCode;
        String acctNo;
        double latitude = Double.NaN;
        double longitude;
    }

    public static void main(String[] args) throws IOException {
        LotteryServer server = start(Integer.parseInt(args[0]), System.getProperties());
        System.out.println("LotteryServer on 127.0.0.1:" + server.port());
    }

    public static LotteryServer start(int port, Properties settings) throws IOException {
        return new LotteryServer(port, settings);
    }

    private LotteryServer(int port, Properties settings) throws IOException {
        this.settings = settings;
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/", this::handle);
        server.start();
    }

    public int port() {
        return server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
    }

    private synchronized void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        String host = "http://" + exchange.getRequestHeaders().getFirst("Host");
        String body = new String(readAll(exchange.getRequestBody()), StandardCharsets.UTF_8);
        try {
            if (path.startsWith("/QylInterface/carnet/")) {
                Map<String, String> params = form(exchange.getRequestURI().getRawQuery());
                params.putAll(form(body));
                send(exchange, 200, "application/json", json(lottery(path.substring(21), params, host)));
            } else if (path.equals("/QylInterface/phone/bindDevice.do")) {
                send(exchange, 200, "application/json", json(bind(form(exchange.getRequestURI().getRawQuery()))));
            } else if (path.startsWith("/QylInterface/img/")) {
                send(exchange, 200, "image/png", image(path.contains("qr_") ? 0x000000 : 0xFFA000));
            } else if (path.startsWith("/apk/") && settings.getProperty("apk") != null) {
                File apk = new File(settings.getProperty("apk"));
                send(exchange, 200, "application/vnd.android.package-archive", Files.readAllBytes(apk.toPath()));
            } else if (path.equals("/carNet/sc/vg/signIn4Vehicle")) {
                signIn(exchange, body);
            } else {
                send(exchange, 404, "text/plain", "not found".getBytes(StandardCharsets.UTF_8));
            }
        } catch (RuntimeException e) {
            send(exchange, 200, "application/json", json(ret("9999")));
        }
    }

    private Map<String, Object> lottery(String name, Map<String, String> params, String host) {
        if (!tokenValid(params)) {
            return ret("9999");
        }
        String deviceCd = params.get("deviceCd");
        Device device = deviceCd == null ? null : devices.get(deviceCd);
        boolean bound = device != null && device.acctNo != null;
        switch (name) {
            case "LinkDevice.do":
                return ret(bound ? "0000" : "2001");
            case "getDeviceBinding.do":
                if (deviceCd == null) {
                    return ret("9999");
                }
                if (device == null) {
                    device = new Device();
                    devices.put(deviceCd, device);
                }
                device.checkCode = newCheckCode();
                Map<String, Object> binding = ret("0000");
                binding.put("CheckCode", device.checkCode);
                binding.put("DecordImgUrl", host + "/QylInterface/img/qr_" + deviceCd + ".png");
                return binding;
            case "getBindingUserInfo.do":
                if (!bound) {
                    return ret("2001");
                }
                Map<String, Object> user = ret("0000");
                user.put("acctNo", device.acctNo);
                user.put("acctBalance", balances.get(device.acctNo));
                return user;
            case "releaseBinding.do":
                if (!bound) {
                    return ret("2001");
                }
                device.acctNo = null;
                return ret("0000");
            case "sendGpsCoordinate.do":
                return bound ? score(device, Double.parseDouble(params.get("latValue")),
                        Double.parseDouble(params.get("lngValue")), host) : ret("2001");
            case "getSysParam.do":
                Map<String, Object> param = ret("0000");
                param.put("ParamValue", settings.getProperty("stop", "600_1000"));
                return param;
            case "appUpgrade.do":
                return upgrade(host);
            default:
                return ret("9999");
        }
    }

    /**
     * A stop earns 5, plus 1 for each whole km from the device's previous stop, at most 100.
     */
    private Map<String, Object> score(Device device, double latitude, double longitude, String host) {
        double km = 0;
        if (!Double.isNaN(device.latitude)) {
            double dLat = Math.toRadians(latitude - device.latitude);
            double dLng = Math.toRadians(longitude - device.longitude);
            double a = Math.pow(Math.sin(dLat / 2), 2) + Math.cos(Math.toRadians(latitude))
                    * Math.cos(Math.toRadians(device.latitude)) * Math.pow(Math.sin(dLng / 2), 2);
            km = 6371 * 2 * Math.asin(Math.sqrt(a));
        }
        device.latitude = latitude;
        device.longitude = longitude;
        long score = 5 + (long) Math.min(95, km);
        balances.put(device.acctNo, balances.get(device.acctNo) + score);
        Map<String, Object> result = ret("0000");
        result.put("Score", score);
        result.put("carAdImg", host + "/QylInterface/img/logo.png");
        return result;
    }

    private Map<String, Object> upgrade(String host) {
        String path = settings.getProperty("apk");
        if (path == null) {
            return ret("9998");
        }
        try {
            byte[] apk = Files.readAllBytes(new File(path).toPath());
            StringBuilder md5 = new StringBuilder();
            for (byte b : MessageDigest.getInstance("MD5").digest(apk)) {
                md5.append(String.format("%02x", b));
            }
            Map<String, Object> result = ret("0000");
            result.put("versionCode", Integer.parseInt(settings.getProperty("versionCode")));
            result.put("versionName", settings.getProperty("versionName"));
            result.put("comments", settings.getProperty("comments", ""));
            result.put("isForce", Integer.parseInt(settings.getProperty("isForce", "0")));
            result.put("downloadUrl", host + "/apk/" + new File(path).getName());
            result.put("PkgSize", apk.length);
            result.put("md5", md5.toString());
            return result;
        } catch (Exception e) {
            return ret("9999");
        }
    }

    private Map<String, Object> bind(Map<String, String> params) {
        String acctNo = params.get("acctNo");
        for (Device device : devices.values()) {
            if (acctNo != null && device.checkCode != null && device.checkCode.equals(params.get("checkCode"))) {
                device.acctNo = acctNo;
                device.checkCode = null;
                if (!balances.containsKey(acctNo)) {
                    balances.put(acctNo, 0L);
                }
                return ret("0000");
            }
        }
        return ret("2002");
    }

    private void signIn(HttpExchange exchange, String body) throws IOException {
        Map<String, String> report = parseJsonObject(body);
        if (report != null) {
            for (String field : SIGN_IN_FIELDS) {
                if (!report.containsKey(field)) {
                    report = null;
                    break;
                }
            }
        }
        if (report == null) {
            send(exchange, 400, "application/json", "{\"code\":\"1\",\"msg\":\"bad request\"}".getBytes(StandardCharsets.UTF_8));
        } else {
            signIns.put(report.get("newDeviceSeriesNo"), report);
            send(exchange, 200, "application/json", "{\"code\":\"0\",\"msg\":\"ok\"}".getBytes(StandardCharsets.UTF_8));
        }
    }

    /**
     * The token is "key:value_" for each other parameter, then the time, DES-encrypted with the
     * app's key and Base64-encoded.
     */
    private boolean tokenValid(Map<String, String> params) {
        try {
            Cipher cipher = Cipher.getInstance("DES/ECB/PKCS5Padding");
            cipher.init(Cipher.DECRYPT_MODE, SecretKeyFactory.getInstance("DES").generateSecret(
                    new DESKeySpec(settings.getProperty("desKey", "changeme").getBytes(StandardCharsets.UTF_8))));
            String plain = new String(cipher.doFinal(Base64.getDecoder().decode(params.get("token"))),
                    StandardCharsets.UTF_8);
            for (Map.Entry<String, String> entry : params.entrySet()) {
                if (!entry.getKey().equals("token") && !plain.contains(entry.getKey() + ":" + entry.getValue() + "_")) {
                    return false;
                }
            }
            return plain.matches("(?s).*_\\d+");
        } catch (Exception e) {
            return false;
        }
    }

    private String newCheckCode() {
        while (true) {
            String code = String.format("%04d", random.nextInt(10000));
            boolean used = false;
            for (Device device : devices.values()) {
                used |= code.equals(device.checkCode);
            }
            if (!used) {
                return code;
            }
        }
    }

    private static Map<String, Object> ret(String status) {
        Map<String, Object> result = new LinkedHashMap<>();
        result.put("RetStatus", status);
        return result;
    }

    private static Map<String, String> form(String encoded) throws IOException {
        Map<String, String> params = new HashMap<>();
        if (encoded != null && !encoded.isEmpty()) {
            for (String pair : encoded.split("&")) {
                int eq = pair.indexOf('=');
                params.put(URLDecoder.decode(eq < 0 ? pair : pair.substring(0, eq), "UTF-8"),
                        eq < 0 ? "" : URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
            }
        }
        return params;
    }

    /**
     * Parses a flat JSON object of strings, numbers and literals; null when it is not one.
     */
    static Map<String, String> parseJsonObject(String text) {
        text = text.trim();
        Map<String, String> members = new HashMap<>();
        if (text.matches("\\{\\s*}")) {
            return members;
        }
        if (!text.startsWith("{")) {
            return null;
        }
        Matcher matcher = JSON_MEMBER.matcher(text);
        int position = 1;
        while (true) {
            matcher.region(position, text.length());
            if (!matcher.lookingAt()) {
                return null;
            }
            members.put(unescape(matcher.group(1)), matcher.group(2) != null ? unescape(matcher.group(2)) : matcher.group(3));
            position = matcher.end();
            if (matcher.group(4).equals("}")) {
                return position == text.length() ? members : null;
            }
        }
    }

    private static String unescape(String text) {
        StringBuilder out = new StringBuilder();
        for (int i = 0; i < text.length(); i++) {
            char c = text.charAt(i);
            if (c == '\\') {
                c = text.charAt(++i);
                if (c == 'u') {
                    c = (char) Integer.parseInt(text.substring(i + 1, i + 5), 16);
                    i += 4;
                } else if ("bfnrt".indexOf(c) >= 0) {
                    c = "\b\f\n\r\t".charAt("bfnrt".indexOf(c));
                }
            }
            out.append(c);
        }
        return out.toString();
    }

    private static byte[] json(Map<String, Object> members) {
        StringBuilder out = new StringBuilder("{");
        for (Map.Entry<String, Object> entry : members.entrySet()) {
            Object value = entry.getValue();
            out.append(out.length() > 1 ? "," : "").append('"').append(entry.getKey()).append("\":");
            out.append(value instanceof Number ? value.toString()
                    : '"' + String.valueOf(value).replace("\\", "\\\\").replace("\"", "\\\"") + '"');
        }
        return out.append('}').toString().getBytes(StandardCharsets.UTF_8);
    }

    private static byte[] image(int rgb) throws IOException {
        BufferedImage image = new BufferedImage(120, 120, BufferedImage.TYPE_INT_RGB);
        for (int x = 0; x < 120; x++) {
            for (int y = 0; y < 120; y++) {
                image.setRGB(x, y, rgb);
            }
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(image, "png", out);
        return out.toByteArray();
    }

    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        int count;
        while ((count = in.read(buffer)) != -1) {
            out.write(buffer, 0, count);
        }
        return out.toByteArray();
    }

    private static void send(HttpExchange exchange, int status, String type, byte[] body) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(status, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }
}
