/*
 * Base for the Spring tests: the runner loads applicationContext.xml and injects beans, and the
 * helpers give subclasses Map literals and Redis TTL access through the shared pool.
 */
package cn.ps1.aolai.service;

import java.util.HashMap;
import java.util.Map;

import org.junit.runner.RunWith;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.test.context.ContextConfiguration;
import org.springframework.test.context.junit4.SpringJUnit4ClassRunner;

import redis.clients.jedis.ShardedJedis;
import redis.clients.jedis.ShardedJedisPool;

/**
 * 测试共用：调用方加载的applicationContext.xml，键值对构造Map，读（先设）Redis键的TTL
 */
@RunWith(SpringJUnit4ClassRunner.class)
@ContextConfiguration("classpath:applicationContext.xml")
public abstract class SpringTest {

    @Autowired
    protected ShardedJedisPool pool;

    protected long ttl(String key, int set) {
        try (ShardedJedis jedis = pool.getResource()) {
            // A positive set first applies that expiry in seconds, while 0 only reads; Redis
            // reports -1 for no expiry and -2 for no key.
            if (set > 0) jedis.expire(key, set);
            return jedis.ttl(key);
        }
    }

    @SuppressWarnings("unchecked")
    protected static <T> Map<String,T> map(Object... kv) {
        Map<String,T> map = new HashMap<String,T>();
        // Arguments alternate key and value; an odd count throws ArrayIndexOutOfBoundsException
        // and a non-String key throws ClassCastException.
        for (int i = 0; i < kv.length; i += 2)
            map.put((String) kv[i], (T) kv[i + 1]);
        return map;
    }

}
