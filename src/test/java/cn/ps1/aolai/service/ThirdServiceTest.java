/*
 * Tests ThirdService's key check, cookie authorization and key issuing, with requests built by req
 * and cipher text made by encrypt. certKey resets a CERT row for ticket tk1 with state 1 before
 * each issuing call, so every call starts from one known ticket. issueRunKey turns api.open off in
 * the static CONF and restores it in finally, so later tests still see it on.
 */
package cn.ps1.aolai.service;

import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.Assert.*;

import java.util.Map;
import java.util.Properties;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

import org.apache.commons.codec.binary.Hex;
import org.apache.commons.codec.digest.DigestUtils;
import org.junit.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.mock.web.MockHttpServletRequest;
import org.springframework.mock.web.MockHttpServletResponse;
import org.springframework.test.util.ReflectionTestUtils;

import cn.ps1.aolai.dao.AolaiDao;

public class ThirdServiceTest extends SpringTest {

    @Autowired
    private ThirdService third;
    @Autowired
    private RedisService redis;
    @Autowired
    private AolaiDao dao;

    /** 第三方的加密，即Digest.decrypt所解的 */
    static String encrypt(String text, String key) throws Exception {
        Cipher cipher = Cipher.getInstance("AES/ECB/PKCS5Padding");
        cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(DigestUtils.md5(key.getBytes(UTF_8)), "AES"));
        return Hex.encodeHexString(cipher.doFinal(text.getBytes(UTF_8)));
    }

    private static MockHttpServletRequest req(String uri, String... params) {
        MockHttpServletRequest req = new MockHttpServletRequest("POST", uri);
        // Null values are skipped, so a test can leave a parameter out, e.g. msec.
        for (int i = 0; i < params.length; i += 2)
            if (params[i + 1] != null) req.addParameter(params[i], params[i + 1]);
        return req;
    }

    @SuppressWarnings("unchecked")
    private Map<String,String> certKey(String ticket, String msec) {
        Map<String,String> cert = map("table", "CERT", "id", "certId", "state", "certState");
        dao.delete(cert, map("id", "tk1"));
        dao.addOne(cert, map("id", "tk1", "state", "1"));
        // Returns the map getCertKey gives, such as a status plus certKey.
        return (Map<String,String>) third.getCertKey(req("/", "ticket", ticket, "msec", msec));
    }

    @Test
    public void secretKey() throws Exception {
        // A request without k fails.
        assertFalse(third.isSecretKey(req("/", "jsonstr", "{}")));
        MockHttpServletRequest req = req("/", "k", "aolai-app-key", "jsonstr", "{\"a\":\"1\"}");
        assertTrue(third.isSecretKey(req));
        assertEquals(map("a", "1"), req.getAttribute("json"));
        // The MD5 hex of the default key is accepted too, here without jsonstr.
        assertTrue(third.isSecretKey(req("/", "k", DigestUtils.md5Hex("aolai-app-key"))));
        String k = certKey("tk1", null).get("certKey");
        // The cipher key is the ticket followed by the issued key, and the JSON must carry that
        // same ticket.
        req = req("/", "k", k, "jsonstr", encrypt("{\"ticket\":\"tk1\",\"b\":\"2\"}", "tk1" + k));
        assertTrue(third.isSecretKey(req));
        assertEquals(map("ticket", "tk1", "b", "2"), req.getAttribute("json"));
        // A ticket in the JSON that differs from the one the key was issued for is rejected.
        assertFalse(third.isSecretKey(req("/", "k", k, "jsonstr", encrypt("{\"ticket\":\"tk2\"}", "tk1" + k))));
        // An unknown k is rejected even when the cipher matches it.
        assertFalse(third.isSecretKey(req("/", "k", "unknown", "jsonstr", encrypt("{\"ticket\":\"tk1\"}", "tk1unknown"))));
    }

    @Test
    public void cookieAuthorization() throws Exception {
        // userId travels encrypted with certId as the key.
        Map<String,String> cookies = map("certId", "ce1", "userId", encrypt("au1", "ce1"), "token", "t1");
        redis.setUserInfo(map("userId", "au1", "userDuty", "{\"aolai\":\"1\"}"));
        // The body is encrypted with certId as the key as well.
        MockHttpServletRequest req = req("/third/order", "jsonstr", encrypt("{\"orderId\":\"9\"}", "ce1"));
        assertTrue(third.authAccess(req, new MockHttpServletResponse(), cookies));
        assertEquals("au1", req.getAttribute("userId"));
        assertEquals("ce1", req.getAttribute("certId"));
        assertEquals(redis.getUserInfo("au1"), req.getAttribute("user"));
        assertEquals(map("orderId", "9"), req.getAttribute("json"));

        MockHttpServletResponse rsp = new MockHttpServletResponse();
        // An empty JSON body on the same path fails, with status 2 written to the response.
        assertFalse(third.authAccess(req("/third/order", "jsonstr", encrypt("{}", "ce1")), rsp, cookies));
        assertEquals("{\"status\":\"2\"}", rsp.getContentAsString());
        redis.setUserInfo(map("userId", "au1", "userDuty", "{\"other\":\"1\"}"));
        // With userDuty changed and the path /x, the result is again status 2.
        assertFalse(third.authAccess(req("/x"), rsp = new MockHttpServletResponse(), cookies));
        assertEquals("{\"status\":\"2\"}", rsp.getContentAsString());

        redis.del("u.au1");
        redis.setToken(cookies);
        // Once the user info is gone, status 3 is written and the token stored by setToken is
        // removed.
        assertFalse(third.authAccess(req("/x"), rsp = new MockHttpServletResponse(), cookies));
        assertEquals("{\"status\":\"3\"}", rsp.getContentAsString());
        assertFalse(redis.exists("t." + cookies.get("userId")));
    }

    @Test
    public void issueRunKey() {
        Map<String,String> rsp = certKey("tk1", "100");
        assertEquals("1", rsp.get("status"));
        String k = rsp.get("certKey");
        assertEquals(k, redis.get("a.tk1"));
        assertEquals("tk1", redis.get("k." + k));
        // msec 100 leaves the k. entry with a TTL of at most 100 seconds.
        assertTrue(ttl("k." + k, 0) > 90 && ttl("k." + k, 0) <= 100);
        certKey("tk1", "x");
        // A non-numeric msec leaves a.tk1 with a TTL above 35000 seconds.
        assertTrue(ttl("a.tk1", 0) > 35000);
        // An empty or unknown ticket yields only status 2.
        assertEquals(map("status", "2"), certKey("", null));
        assertEquals(map("status", "2"), certKey("tk-unknown", null));
        Properties conf = (Properties) ReflectionTestUtils.getField(UtilsService.class, "CONF");
        // With api.open set to false, even a valid ticket gets status 2.
        conf.setProperty("api.open", "false");
        try {
            assertEquals(map("status", "2"), certKey("tk1", null));
        } finally {
            conf.setProperty("api.open", "true");
        }
    }

}
