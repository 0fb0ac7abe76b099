/*
 * Tests RedisService against the Redis behind the shared ShardedJedisPool and reads expiries
 * through SpringTest.ttl. The keys show the layout the service is expected to use: t. and u. for
 * token and user info, d. for per-IP counters, and rc. for this class's plain cache keys. Some
 * tests first cut a TTL to 100 seconds, so that a later value above 7000 proves the call renewed
 * it.
 */
package cn.ps1.aolai.service;

import static org.junit.Assert.*;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.springframework.beans.factory.annotation.Autowired;

import redis.clients.jedis.ShardedJedis;

public class RedisServiceTest extends SpringTest {

    @Autowired
    private RedisService redis;

    @Test
    public void loginToken() {
        Map<String,String> cookie = map("userId", "rt1", "token", "tk", "certId", "c1");
        redis.setToken(cookie);
        redis.setUserInfo(map("userId", "rt1"));
        // Cuts the token's TTL so that the next check must visibly renew it.
        ttl("t.rt1", 100);
        assertTrue(redis.checkToken(cookie));
        assertTrue(ttl("t.rt1", 0) > 7000);
        assertFalse(redis.checkToken(map("userId", "rt1", "token", "bad", "certId", "c1")));
        assertFalse(redis.checkToken(map("userId", "rt1", "token", "tk", "certId", "c2")));
        // A cookie without certId is rejected just like one with a wrong value.
        assertFalse(redis.checkToken(map("userId", "rt1", "token", "tk")));
        // A wrong token must not clear anything, so both keys remain.
        assertFalse(redis.clearToken(map("userId", "rt1", "token", "bad", "certId", "c1")));
        assertTrue(redis.exists("t.rt1") && redis.exists("u.rt1"));
        assertTrue(redis.clearToken(cookie));
        assertFalse(redis.exists("t.rt1") || redis.exists("u.rt1"));
    }

    @Test
    public void userInfo() {
        redis.setUserInfo(map("userId", "ru1", "name", "张三"));
        ttl("u.ru1", 100);
        assertEquals("张三", redis.getUserInfo("ru1").get("name"));
        assertTrue(ttl("u.ru1", 0) > 7000);
        assertNull(redis.getUserInfo("ru-unknown"));
    }

    @Test
    public void cacheCommands() {
        redis.del("rc.h");
        assertEquals("OK", redis.set("rc.a", "1"));
        assertEquals("1", redis.get("rc.a"));
        // -1 means no expiry, so set without seconds keeps the key for good.
        assertEquals(-1, ttl("rc.a", 0));
        redis.set("rc.b", "2", 50);
        assertTrue(ttl("rc.b", 0) > 40);
        redis.hmset("rc.m", map("x", "1"));
        assertEquals("1", redis.hmget("rc.m").get("x"));
        // A missing hash gives null rather than an empty map.
        assertNull(redis.hmget("rc.none"));
        assertTrue(redis.hset("rc.h", "f", "v"));
        assertEquals("v", redis.hget("rc.h", "f"));
        assertTrue(redis.expire("rc.h"));
        assertTrue(ttl("rc.h", 0) > 7000);
        redis.del("rc.h");
        assertFalse(redis.exists("rc.h"));
        // expire reports false once the key is gone.
        assertFalse(redis.expire("rc.h"));
    }

    @Test
    public void ttlOnTheLastFreeConnection() throws Exception {
        List<ShardedJedis> held = new ArrayList<ShardedJedis>();
        // With a single connection left, a call that borrowed a second one would block, and the
        // five-second get turns that into a failure.
        for (int i = 1; i < 8; i++) held.add(pool.getResource()); // 连接池默认8个连接，只留一个
        ExecutorService exec = Executors.newSingleThreadExecutor();
        try {
            exec.submit(() -> {
                redis.hmset("rc.p", map("x", "1"), 50);
                redis.hset("rc.p", "y", "2", 50);
            }).get(5, TimeUnit.SECONDS);
        } finally {
            // Connections are returned before the assertion, because ttl itself borrows one.
            held.forEach(ShardedJedis::close);
            exec.shutdown();
        }
        assertTrue(ttl("rc.p", 0) > 40);
    }

    @Test
    public void ipLimit() {
        redis.del("d.ip1");
        redis.del("d.ip2");
        redis.del("d.ip3");
        // With {60, 3} the first three calls pass and the fourth and later are blocked, while the
        // counter key then lives for more than 50 seconds.
        int[] num = new int[]{60, 3};
        for (int i = 0; i < 3; i++)
            assertFalse(redis.isBlocked("ip1", num));
        assertTrue(redis.isBlocked("ip1", num));
        assertTrue(redis.isBlocked("ip1", num));
        assertFalse(redis.isBlocked("ip2", num));
        assertTrue(ttl("d.ip1", 0) > 50);
        // Without explicit limits ten calls pass and the eleventh is blocked.
        for (int i = 0; i < 10; i++)
            assertFalse(redis.isBlocked("ip3"));
        assertTrue(redis.isBlocked("ip3"));
    }

    @Test
    public void ipLimitKeepsOnlyTheLargestWindow() {
        // Seeds two old timestamps and one current one, with locked set to 0.
        redis.hmset("d.ip4", map("locked", "0", "time", "1000,2000," + System.currentTimeMillis()));
        assertFalse(redis.isBlocked("ip4", new int[]{60, 3}));
        // Of the three seeded times plus this call, only two are expected to remain in the field.
        assertEquals(2, redis.hget("d.ip4", "time").split(",").length);
    }

}
