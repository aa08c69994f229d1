// Stand-in for the organisation's reset server (it commands other machines, so it is not rebuilt):
// serves the eight SOAP operations the app's Model sends, over HTTPS on localhost port 443, and
// computes every answer from the request and its own data file (data.properties beside this file,
// or the file named as the first argument). It checks each request's token, compares answers, and
// keeps passwords and lock state in memory.
//
// Run: java stubs/reset-server/ResetServer.java [data file] [TLS folder]
// At start it makes a self-signed certificate for localhost with keytool, unless the TLS folder
// (default target/stub-tls) already holds one; the app's JVM trusts <TLS folder>/trust.p12
// (password changeit) through javax.net.ssl.trustStore.

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.Reader;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public class ResetServer {
    private static final String PASSWORD = "changeit";
    private static final String[] CONFIG_KEYS =
        {"actionList", "authList", "supportTelephone", "supportURL", "requirePassword", "secondaryURL", "wifiList"};

    private final Properties data = new Properties();
    /** Passwords set through ResetPassword, by "user/target". */
    private final Map<String, String> passwords = new HashMap<>();
    /** Locked accounts, "user/target"; filled from each user's "locked" entry. */
    private final Set<String> locked = new HashSet<>();
    /** Sessions whose security answers were validated. */
    private final Set<String> validatedSessions = new HashSet<>();
    private final SecureRandom random = new SecureRandom();

    public static void main(String[] args) throws Exception {
        String dataFile = args.length > 0 ? args[0] : "stubs/reset-server/data.properties";
        File tls = new File(args.length > 1 ? args[1] : "target/stub-tls");
        new ResetServer(dataFile).start(tls);
    }

    ResetServer(String dataFile) throws Exception {
        try (Reader in = new InputStreamReader(new FileInputStream(dataFile), StandardCharsets.UTF_8)) {
            data.load(in);
        }
        for (String key : data.stringPropertyNames()) {
            if (key.startsWith("user.") && key.endsWith(".locked")) {
                String user = key.substring(5, key.length() - 7);
                for (String target : data.getProperty(key).split(","))
                    if (!target.trim().isEmpty()) locked.add(user + "/" + target.trim());
            }
        }
    }

    void start(File tls) throws Exception {
        File keyStoreFile = new File(tls, "server.p12");
        if (!keyStoreFile.exists()) makeCertificate(tls, keyStoreFile);

        KeyStore keyStore = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream(keyStoreFile)) {
            keyStore.load(in, PASSWORD.toCharArray());
        }
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(keyStore, PASSWORD.toCharArray());
        SSLContext ssl = SSLContext.getInstance("TLS");
        ssl.init(kmf.getKeyManagers(), null, null);

        HttpsServer server = HttpsServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 443), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(ssl));
        server.createContext("/", this::handle);
        server.start();
        System.out.println("Reset server stand-in listening on https://localhost/");
    }

    private static void makeCertificate(File tls, File keyStoreFile) throws Exception {
        tls.mkdirs();
        File cert = new File(tls, "server.crt");
        keytool("-genkeypair", "-alias", "localhost", "-keyalg", "RSA", "-keysize", "2048", "-validity", "3650",
            "-dname", "CN=localhost", "-ext", "SAN=dns:localhost,ip:127.0.0.1",
            "-storetype", "PKCS12", "-keystore", keyStoreFile.getPath(), "-storepass", PASSWORD, "-keypass", PASSWORD);
        keytool("-exportcert", "-rfc", "-alias", "localhost", "-keystore", keyStoreFile.getPath(),
            "-storepass", PASSWORD, "-file", cert.getPath());
        keytool("-importcert", "-noprompt", "-alias", "localhost", "-file", cert.getPath(),
            "-storetype", "PKCS12", "-keystore", new File(tls, "trust.p12").getPath(), "-storepass", PASSWORD);
    }

    private static void keytool(String... args) throws Exception {
        List<String> command = new ArrayList<>();
        command.add(new File(System.getProperty("java.home"), "bin/keytool").getPath());
        command.addAll(List.of(args));
        Process process = new ProcessBuilder(command).inheritIO().start();
        if (process.waitFor() != 0) throw new IllegalStateException("keytool failed: " + command);
    }

    private synchronized void handle(HttpExchange exchange) {
        try {
            String query = exchange.getRequestURI().getQuery();
            String operation = query != null && query.startsWith("op=") ? query.substring(3) : "";
            String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
            String ip = exchange.getRemoteAddress().getAddress().getHostAddress();

            int status = 200;
            String result;
            if (!"POST".equals(exchange.getRequestMethod())) {
                status = 405;
                result = null;
            } else if (operation.equals("GetUserIP")) {
                result = ip;
            } else if (!tokenIsValid(exchange, operation, body, ip)) {
                status = 401;
                result = null;
            } else {
                result = answer(operation, body);
                if (result == null) status = 400;
            }
            System.out.println(ip + " POST " + exchange.getRequestURI() + " " + status);

            byte[] response = status == 200 ? soap(operation, result).getBytes(StandardCharsets.UTF_8) : new byte[0];
            exchange.getResponseHeaders().set("Content-Type", "text/xml; charset=utf-8");
            exchange.sendResponseHeaders(status, response.length > 0 ? response.length : -1);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(response);
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            exchange.close();
        }
    }

    private static String soap(String operation, String result) {
        return "<?xml version=\"1.0\" encoding=\"utf-8\"?><soap:Envelope xmlns:soap=\"http://schemas.xmlsoap.org/soap/envelope/\">"
            + "<soap:Body><" + operation + "Response xmlns=\"http://mobilereset.com/\"><" + operation + "Result>"
            + result + "</" + operation + "Result></" + operation + "Response></soap:Body></soap:Envelope>";
    }

    /**
     * The token is Base64("MAC:username:ticks"); MAC is the Base64 HMAC-SHA256 of
     * "sessionID:username:operation:ip:userAgent:ticks", keyed with the Base64 HMAC-SHA256 of
     * "password:salt" under the salt.
     */
    private boolean tokenIsValid(HttpExchange exchange, String operation, String body, String ip) throws Exception {
        String authorization = exchange.getRequestHeaders().getFirst("Authorization");
        if (authorization == null || !authorization.startsWith("Basic ")) return false;
        String[] parts;
        try {
            parts = new String(Base64.getDecoder().decode(authorization.substring(6)), StandardCharsets.UTF_8).split(":", 3);
        } catch (IllegalArgumentException e) {
            return false;
        }
        if (parts.length != 3) return false;
        String user = parts[1];
        String password = data.getProperty("user." + user + ".password");
        String salt = data.getProperty("user." + user + ".salt");
        if (password == null || salt == null) return false;

        String userAgent = exchange.getRequestHeaders().getFirst("User-Agent");
        String signed = tag(body, "sessionID") + ":" + user + ":" + operation + ":" + ip + ":" + userAgent + ":" + parts[2];
        String key = hmac(salt.getBytes(StandardCharsets.UTF_8), password + ":" + salt);
        String mac = hmac(key.getBytes(StandardCharsets.UTF_8), signed);
        return MessageDigest.isEqual(mac.getBytes(StandardCharsets.UTF_8), parts[0].getBytes(StandardCharsets.UTF_8));
    }

    private static String hmac(byte[] key, String text) throws Exception {
        Mac mac = Mac.getInstance("HmacSHA256");
        mac.init(new SecretKeySpec(key, "HmacSHA256"));
        return Base64.getEncoder().encodeToString(mac.doFinal(text.getBytes(StandardCharsets.UTF_8)));
    }

    /** The answer for an operation whose token verified; null for an unknown operation. */
    private String answer(String operation, String body) {
        String user = tag(body, "profileUID");
        boolean known = data.getProperty("user." + user + ".password") != null;
        switch (operation) {
            case "ValidateRegistration":
                return "success";
            case "GetConfigInfo": {
                List<String> pairs = new ArrayList<>();
                for (String key : CONFIG_KEYS)
                    pairs.add(quote(key) + ":" + quote(data.getProperty("config." + key, "")));
                return "{" + String.join(",", pairs) + "}";
            }
            case "GetKBAText": {
                List<String> items = new ArrayList<>();
                String[] questions = list(user, "questions", "\\|");
                for (int i = 0; i < questions.length; i++)
                    items.add("{\"index\":\"" + (i + 1) + "\",\"questiontext\":" + quote(questions[i]) + "}");
                return "{\"status\":" + quote(known ? "OK" : "unknown user") + ",\"KBAItems\":[" + String.join(",", items) + "]}";
            }
            case "GetTargetList":
                return known ? data.getProperty("user." + user + ".targets", "") : "error";
            case "ValidateKBAAnswers": {
                String[] answers = list(user, "answers", "\\|");
                boolean right = known && answers.length > 0;
                for (int i = 0; i < answers.length && right; i++)
                    right = answers[i].trim().equalsIgnoreCase(unescape(tag(body, String.format("KBAAnswer%02d", i + 1))).trim());
                if (right) validatedSessions.add(tag(body, "sessionID"));
                return String.valueOf(right);
            }
            case "ResetPassword":
            case "UnlockAccount":
                return performAction(operation, user, body);
            default:
                return null;
        }
    }

    private String performAction(String operation, String user, String body) {
        String target = tag(body, "target");
        String account = user + "/" + target;
        boolean unlock = operation.equals("UnlockAccount");
        String status = "";
        String password = null;
        String message;
        boolean done = false;

        String listed = null;
        for (String entry : list(user, "targets", ",")) {
            String name = entry.split("\n")[0];
            if (name.equals(target) || name.equals(target + "_Unlock")) listed = name;
        }

        if (listed == null) {
            message = "Unknown target " + target + ".";
        } else if (answersRequired() && !validatedSessions.contains(tag(body, "sessionID"))) {
            message = "The security answers were not validated.";
        } else if (unlock && !listed.endsWith("_Unlock")) {
            message = "Accounts of " + target + " can't be unlocked here.";
        } else if (unlock) {
            done = true;
            status = locked.remove(account) ? "unlocked" : "not locked";
            message = "Account " + status + ".";
        } else {
            password = unescape(tag(body, "password"));
            if (password.isEmpty()) password = randomPassword();
            passwords.put(account, password);
            done = true;
            message = "Password reset.";
        }
        return "{\"result\":" + quote(String.valueOf(done)) + (password != null ? ",\"password\":" + quote(password) : "")
            + (unlock ? ",\"status\":" + quote(status) : "") + ",\"message\":" + quote(message) + "}";
    }

    /** With "fingerprint(optional)" a device with a reader checks the fingerprint instead. */
    private boolean answersRequired() {
        String authList = data.getProperty("config.authList", "");
        return authList.contains("kba") && !authList.contains("fingerprint(optional)");
    }

    private String randomPassword() {
        String letters = data.getProperty("passwordLetters");
        StringBuilder password = new StringBuilder();
        for (int i = 0; i < 12; i++) password.append(letters.charAt(random.nextInt(letters.length())));
        return password.toString();
    }

    private String[] list(String user, String field, String separator) {
        String value = data.getProperty("user." + user + "." + field, "");
        return value.isEmpty() ? new String[0] : value.split(separator);
    }

    private static String tag(String body, String name) {
        Matcher m = Pattern.compile("<" + name + ">(.*?)</" + name + ">", Pattern.DOTALL).matcher(body);
        return m.find() ? m.group(1) : "";
    }

    private static String unescape(String text) {
        return text.replace("&lt;", "<").replace("&gt;", ">").replace("&amp;", "&");
    }

    private static String quote(String text) {
        return "\"" + text.replace("\\", "\\\\").replace("\"", "\\\"") + "\"";
    }
}
