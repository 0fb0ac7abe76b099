/*
 * Wraps a sharded Jedis pool for string and hash commands. Each call borrows a connection and
 * returns it in finally, and errors are logged and turned into null or false. On top of this it
 * keeps login tokens under t.+userId and user records under u.+userId, each with a 7200-second
 * (two-hour) TTL. A successful check or read resets that TTL, so the record lives while it keeps
 * being used. isBlocked keeps per-IP request timestamps under d.+ip as a rate limiter.
 */
package cn.ps1.aolai.service;

import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

import redis.clients.jedis.ShardedJedis;
import redis.clients.jedis.ShardedJedisPool;

@Service
public class RedisService {

    private static Logger LOG = LoggerFactory.getLogger(RedisService.class);

    @Autowired
    private ShardedJedisPool jedisPool;

    /**
     * checkToken must pass first, which also resets the token TTL just before both records are
     * deleted.
     */
    public boolean clearToken(Map<String,String> params) {
        if(!checkToken(params)) return false;
        //删除redis缓存
        LOG.debug("-> clearToken..."+params.get("userId"));
        String key = params.get("userId");
        del("t."+key);//delete login token
        del("u."+key);
        return true;
    }

    /**
     * The whole params map becomes the hash, so it must hold token and certId for checkToken to
     * match later.
     */
    public void setToken(Map<String,String> params) {
        String key = params.get("userId");
        hmset("t."+key, params, 7200);//2h
    }

    /**
     * All three cookie values must be present, and the stored token and certId must equal them.
     * Success then rests on expire, which resets the TTL to 7200 s and returns true only if the
     * key still exists.
     */
    public boolean checkToken(Map<String,String> cookie) {
        String token = cookie.get("token");
        String userid = cookie.get("userId");
        String certid = cookie.get("certId");
        if(token==null || userid==null || certid==null) return false;

        String uid = "t."+userid;
        Map<String,String> map = hmget(uid);
        if(map!=null && token.equals(map.get("token")) && certid.equals(map.get("certId")))
            return expire(uid);
        return false;
    }

    public void setUserInfo(Map<String,String> user){
        String uid = "u."+user.get("userId");
        hmset(uid, user, 7200);//2h
    }

    /**
     * expire doubles as the existence test, so every read also extends the record by two hours.
     */
    public Map<String,String> getUserInfo(Object userId){
        String uid = "u." + userId;
        if(expire(uid)){//exists
            return hmget(uid);
        }
        return null;
    }

    public String set(String key, String val){ return set(key, val, 0); }

    /**
     * A sec above 0 uses SETEX; otherwise SET stores the value with no expiry.
     */
    public String set(String key, String val, int sec){
        LOG.debug("-> set..."+key+"="+val);
        String result = null;
        ShardedJedis jedis = jedisPool.getResource();
        if(jedis==null) return result;
        try {
            result = sec>0 ? jedis.setex(key, sec, val) : jedis.set(key, val);
        } catch(Exception e) {
            LOG.error(e.getMessage());
        } finally {
            jedis.close();
        }
        return result;
    }

    public String hmset(String key, Map<String,String> map){ return hmset(key, map, 0); }

    /**
     * A sec of 0 or less stores the hash with no TTL. The TTL is set on the same pool connection.
     */
    public String hmset(String key, Map<String,String> map, int sec){
        LOG.debug("-> hmset..."+key);
        String result = null;
        ShardedJedis jedis = jedisPool.getResource();
        if(jedis==null) return result;
        try {
            // HMSET and EXPIRE are two separate commands, so if the second fails the hash stays
            // with no TTL.
            result = jedis.hmset(key, map);
            if(sec>0) jedis.expire(key, sec);
        } catch(Exception e) {
            LOG.error("->hmset..." + e.getMessage());
        } finally {
            jedis.close();
        }
        return result;
    }

    public Map<String,String> hmget(String key) {
        LOG.debug("-> hmget..." + key);
        Map<String,String> result = null;
        ShardedJedis jedis = jedisPool.getResource();
        if(jedis==null) return result;
        try {
            result = jedis.hgetAll(key);
            // hgetAll gives an empty map for a missing key. Turning that into null lets callers
            // such as isBlocked test for null alone.
            if(result!=null && result.isEmpty())
                result = null;
        } catch(Exception e) {
            LOG.error(e.getMessage());
        } finally {
            jedis.close();
        }
        return result;
    }

    public String hget(String key, String field) {
        LOG.debug("-> hget..." + key);
        String result = null;
        ShardedJedis jedis = jedisPool.getResource();
        if(jedis==null) return result;
        try {
            result = jedis.hget(key, field);
        } catch(Exception e) {
            LOG.error(e.getMessage());
        } finally {
            jedis.close();
        }
        return result;
    }

    public boolean hset(String key, String field, String val){ return hset(key, field, val, 0); }

    public boolean hset(String key, String field, String val, int sec){
        LOG.debug("-> hset..."+key);
        boolean result = false;
        ShardedJedis jedis = jedisPool.getResource();
        if(jedis==null) return result;
        try {
            // The reply from HSET is ignored, so true only means no exception was thrown.
            jedis.hset(key, field, val);
            if(sec>0) jedis.expire(key, sec);
            result = true;
        } catch(Exception e) {
            LOG.error(e.getMessage());
        } finally {
            jedis.close();
        }
        return result;
    }

    public String get(String key) {
        LOG.debug("-> get..." + key);
        String result = null;
        ShardedJedis jedis = jedisPool.getResource();
        if(jedis==null) return null;
        try {
            result = jedis.get(key);
        } catch(Exception e) {
            LOG.error(e.getMessage());
        } finally {
            jedis.close();
        }
        return result;
    }

    public boolean del(String key){
        boolean result = false;
        ShardedJedis jedis = jedisPool.getResource();
        if(jedis==null) return result;
        try {
            // Returns true even when the key did not exist.
            jedis.del(key);
            result = true;
        } catch(Exception e){
            LOG.error(e.getMessage());
        } finally {
            jedis.close();
        }
        return result;
    }

    public boolean exists(String key) {
        Boolean result = false;
        ShardedJedis jedis = jedisPool.getResource();
        if(jedis==null) return result;
        try {
            result = jedis.exists(key);
        } catch(Exception e) {
            LOG.error(e.getMessage());
        } finally {
            jedis.close();
        }
        return result;
    }

    public boolean expire(String key){ return expire(key, 7200); }

    /**
     * A sec of 0 returns false. result > 0 is true only when EXPIRE applied, and Redis replies 0
     * for a missing key.
     */
    private boolean expire(String key, int sec){
        Long result = 0L;
        ShardedJedis jedis = jedisPool.getResource();
        if(sec==0 || jedis==null) return false;
        try {
            result = jedis.expire(key, sec);
        } catch(Exception e) {
            LOG.error(e.getMessage());
            e.printStackTrace();
        } finally {
            jedis.close();
        }
        return result>0;
    }

    /**
     * Being true, every limit hit writes locked=1 before returning, rather than only rejecting
     * that one request.
     */
    private static final boolean oneUser = true;
    /**
     * Windows of 60 s and 1800 s pair with thresholds of 10 and 50. Reaching 10 stored requests
     * within 60 s, or 50 within 1800 s, locks the IP for 1800 s.
     */
    public boolean isBlocked(String ip){
        // 前半为时间阈值，后半为对应的请求次数阈值
        int[] num = new int[]{60,1800,10,50};
        return isBlocked(ip,num);
    }

    /**
     * The record is a hash holding "locked" and "time", a comma-separated list of millisecond
     * timestamps, oldest first. Once locked is "1", every call returns true until the key expires.
     * The TTL written is num[loop-1] seconds, the largest window.
     */
    public boolean isBlocked(String ip, int[] num){
        String rds_ip = "d."+ip;
        Map<String,String> addr = hmget(rds_ip);
        String time = String.valueOf(new Date().getTime());
        int loop = num.length/2;
        if(addr==null){
            addr = new HashMap<String,String>();
            addr.put("locked", "0");
        }else{
            if("1".equals(addr.get("locked")))
                return true;

            String[] arr = addr.get("time").split(",");
            int len = arr.length;
            // Timestamps are scanned oldest first. A stamp older than window n moves on to the
            // next, larger window. Inside the window, len-i counts it and all newer stamps; below
            // the threshold, the loop moves to the next stamp. Example with 12 stored stamps: i=0
            // is 100 s old, which skips the 60 s window, and 12 < 50 breaks. At i=2, 50 s old,
            // len-i=10 reaches 10 and locks. The current request is not yet counted.
            for(int i=0; i<len; i++){
                long diff = new Date().getTime() - Long.parseLong(arr[i]);
                for(int n=0; n<loop; n++){
                    if(diff>=num[n]*1000L) continue;
                    if(len-i>=num[n+loop]){
                        if(oneUser){
                            addr.put("locked", "1");
                            hmset(rds_ip, addr, num[loop-1]);
                            return true;
                        }else{
                            return true;
                        }
                    }else
                        break;
                }
            }
            // 保留最大时间窗口内的请求，旧的在前
            for(int i=len-1; i>=0 && new Date().getTime()-Long.parseLong(arr[i])<num[loop-1]*1000L; i--)
                time = arr[i] + "," + time;
        }
        addr.put("time", time);
        // The TTL is reset on every call, so the record survives while requests keep arriving
        // within 1800 s.
        hmset(rds_ip, addr, num[loop-1]);
        return false;
    }
}
