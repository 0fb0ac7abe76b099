/*
 * Checks HttpService against an HttpServer that runs on a free loopback port for the whole class.
 * The handler stores the last request's method, URI, headers and URL-decoded body in static
 * fields, and each test reads them right after its call, so the assertions rely on one request at
 * a time. start also points app.core and sso.url in UtilsService's static CONF at the server, so
 * calls that build addresses from configuration land there.
 */
package cn.ps1.aolai.service;

import static java.nio.charset.StandardCharsets.UTF_8;
import static org.apache.commons.codec.digest.DigestUtils.md5Hex;
import static org.junit.Assert.*;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.GZIPOutputStream;

import org.apache.http.client.methods.HttpGet;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.mock.web.MockHttpServletRequest;
import org.springframework.test.util.ReflectionTestUtils;

import com.sun.net.httpserver.Headers;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

/**
 * 测试自己在回环地址上启动的HTTP服务：记录收到的请求，回答{"path":请求路径}；
 * /404、/302回答该状态，/digest下要求Digest认证（用户user，密码pass）；请求接受gzip时压缩回答
 */
public class HttpServiceTest extends SpringTest {

    @Autowired
    private HttpService http;

    private static HttpServer server;
    private static String url;
    /**
     * These are volatile because the server's handler thread writes them and the test thread reads
     * them.
     */
    private static volatile String method, uri, body;
    private static volatile Headers headers;

    @BeforeClass
    public static void start() throws Exception {
        // Port 0 lets the system choose a free port, which is read back after start.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", ex -> {
            String path = ex.getRequestURI().getPath();
            method = ex.getRequestMethod();
            uri = ex.getRequestURI().toString();
            headers = ex.getRequestHeaders();
            // Decoding the body lets form posts be compared as plain text, e.g. "a=1".
            body = URLDecoder.decode(new String(ex.getRequestBody().readAllBytes(), UTF_8), UTF_8);
            // A /digest path without valid credentials gets 401 first; otherwise /404 and /302 get
            // their own status and every other path gets 200.
            int status = path.startsWith("/digest") && !authorized(ex) ? 401 : path.equals("/404") ? 404 : path.equals("/302") ? 302 : 200;
            // Every response carries the Digest challenge and a Location header, so a 401 can be
            // answered and a 302 points back at the root.
            ex.getResponseHeaders().add("WWW-Authenticate", "Digest realm=\"t\", nonce=\"n1\", qop=\"auth\"");
            ex.getResponseHeaders().add("Location", "/");
            byte[] out = ("{\"path\":\"" + path + "\"}").getBytes(UTF_8);
            // valueOf turns a missing header into "null", so this check never throws.
            if (String.valueOf(headers.getFirst("Accept-Encoding")).contains("gzip")) {
                ByteArrayOutputStream gz = new ByteArrayOutputStream();
                try (GZIPOutputStream gzo = new GZIPOutputStream(gz)) { gzo.write(out); }
                out = gz.toByteArray();
                ex.getResponseHeaders().add("Content-Encoding", "gzip");
            }
            // The declared length must be the compressed size when gzip was applied.
            ex.sendResponseHeaders(status, out.length);
            ex.getResponseBody().write(out);
            ex.close();
        });
        server.start();
        url = "http://127.0.0.1:" + server.getAddress().getPort();
        // CONF is static, so these entries remain for later tests in the same JVM.
        Properties conf = (Properties) ReflectionTestUtils.getField(UtilsService.class, "CONF");
        conf.setProperty("app.core", url);
        conf.setProperty("sso.url", url + "/sso");
    }

    @AfterClass
    public static void stop() {
        server.stop(0);
    }

    /**
     * Recomputes the response for qop auth: HA1 is the MD5 of "user:t:pass", HA2 the MD5 of method
     * and uri, and the response the MD5 of HA1, n1, nc, cnonce, auth and HA2 joined by colons.
     */
    private static boolean authorized(HttpExchange ex) {
        String auth = ex.getRequestHeaders().getFirst("Authorization");
        if (auth == null || !auth.startsWith("Digest ")) return false;
        Map<String,String> p = new HashMap<String,String>();
        // Captures each name=value pair from the header, whether the value is quoted or not.
        Matcher m = Pattern.compile("(\\w+)=\"?([^\",]*)\"?").matcher(auth);
        while (m.find()) p.put(m.group(1), m.group(2));
        String ha2 = md5Hex(ex.getRequestMethod() + ":" + p.get("uri"));
        return md5Hex(md5Hex("user:t:pass") + ":n1:" + p.get("nc") + ":" + p.get("cnonce") + ":auth:" + ha2).equals(p.get("response"));
    }

    @Test
    public void getWithQuery() {
        // A space in a query value is expected to arrive encoded as '+'.
        assertEquals("{\"path\":\"/p\"}", http.httpGet(url + "/p", map("a", "x y")));
        assertEquals("GET /p?a=x+y", method + " " + uri);
        assertEquals(url, headers.getFirst("Referer"));
        assertEquals(url.substring(7), headers.getFirst("Host"));
        assertEquals("Chrome/97.0.4692.71", headers.getFirst("User-Agent"));
        // A parameter added to a URL that already has a query is expected after '&'.
        http.httpGet(url + "/p?b=1", map("a", "2"));
        assertEquals("/p?b=1&a=2", uri);
        assertNull(http.httpGet(url + "/404", null));
        // A 302 is expected to give null, just as a 404 does.
        assertNull(http.httpGet(url + "/302", null));
        assertEquals("{\"path\":\"/q\"}", http.urlConnect(url + "/q", map("a", "1")));
        assertEquals("GET /q?a=1", method + " " + uri);
    }

    @Test
    public void formPost() {
        http.httpPost(url + "/f", map("a", "1", "b", ""));
        // The empty b is expected to be left out of the form body.
        assertEquals("POST a=1", method + " " + body);
        assertNull(headers.getFirst("Cookie"));
        http.httpPost(url + "/f", "c=1", map("a", "1"));
        assertEquals("c=1", headers.getFirst("Cookie"));
    }

    @Test
    public void appKeyPost() {
        // The key is expected as k and the JSON as jsonstr in the form body; without a key
        // argument the default key is sent.
        http.doPost(url + "/d", "{\"a\":1}", "k1");
        assertTrue(body.contains("k=k1") && body.contains("jsonstr={\"a\":1}"));
        http.doPost(url + "/d", "{}");
        assertTrue(body.contains("k=aolai-app-key"));
        Map<String,Object> rsp = http.doPost(url + "/d", map("a", "1"));
        assertEquals("/d", rsp.get("path"));
        assertTrue(body.contains("jsonstr={\"a\":\"1\"}"));
        // ssoPost builds on the sso.url set in start, so /w reaches /sso/w; corePost is expected
        // to reach /main/w under app.core.
        assertEquals("/sso/w", http.ssoPost("/w", map()).get("path"));
        assertEquals("{\"path\":\"/sso/w\"}", http.ssoPost("/w", "{}"));
        assertEquals("/main/w", http.corePost("/w", map()).get("path"));
    }

    @Test
    public void forwarding() {
        MockHttpServletRequest req = new MockHttpServletRequest("POST", "/ctx/svc/x");
        req.setContextPath("/ctx");
        req.setAttribute("json", map("a", "1"));
        // Without a URL, the path after the context /ctx is forwarded under sso.url, and the json
        // attribute goes out as jsonstr.
        assertEquals("/sso/svc/x", http.forward(req).get("path"));
        assertTrue(body.contains("jsonstr={\"a\":\"1\"}"));
        req.addParameter("jsonstr", "{\"b\":2}");
        req.addParameter("other", "3");
        req.addHeader("Cookie", "c=1");
        assertEquals("/fw", http.forward(url + "/fw", req).get("path"));
        // With an explicit URL only jsonstr is forwarded, not other, and the Cookie header is
        // passed on.
        assertEquals("jsonstr={\"b\":2}", body);
        assertEquals("c=1", headers.getFirst("Cookie"));
    }

    @Test
    public void digestCredentials() throws Exception {
        // The server accepts only a response built with nonce n1, so a success shows the client
        // answered the 401 challenge.
        assertEquals("{\"path\":\"/digest/j\"}", http.digestJsonRequest("user", "pass", url + "/digest/j", "{\"a\":1}", "PUT"));
        assertEquals("PUT {\"a\":1}", method + " " + body);
        assertNull(http.digestJsonRequest("user", "bad", url + "/digest/j", "{}", "POST"));
        assertEquals("{\"path\":\"/digest/g\"}", http.digestRequest("user", "pass", new HttpGet(url + "/digest/g")));
        File file = File.createTempFile("aolai", ".txt");
        assertTrue(http.digestDownload("user", "pass", url + "/digest/f", file.getPath()));
        assertEquals("{\"path\":\"/digest/f\"}", Files.readString(file.toPath()));
        // After a 401 for a wrong password the file is expected to keep its earlier content.
        assertFalse(http.digestDownload("user", "bad", url + "/digest/e", file.getPath()));
        assertEquals("{\"path\":\"/digest/f\"}", Files.readString(file.toPath()));
        // Nothing listens on loopback port 1, so the download is expected to report false.
        assertFalse(http.digestDownload("user", "pass", "http://127.0.0.1:1/f", file.getPath()));
        file.delete();
    }

    @Test
    public void rawRequest() {
        assertEquals("{\"path\":\"/r\"}", http.urlConnect(url + "/r", "体", "PUT"));
        assertEquals("PUT 体", method + " " + body);
        // Unlike httpGet, urlConnect is expected to return the body of a 404 too.
        assertEquals("{\"path\":\"/404\"}", http.urlConnect(url + "/404", "x", "POST"));
        method = null;
        // A null body gives "" and, as the cleared method shows, sends no request at all.
        assertEquals("", http.urlConnect(url + "/r", (String) null, "POST"));
        assertNull(method);
    }

}
