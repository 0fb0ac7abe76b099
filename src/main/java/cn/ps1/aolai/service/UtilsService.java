/*
 * Shared helpers for the services: configuration read once into a static Properties, Jackson JSON
 * conversion, request helpers and status result maps. The static block loads config.properties
 * when the class is initialised, so getConf and getValid on every instance see the same CONF. A
 * load failure is only logged and leaves CONF empty, so every lookup then returns the "" default.
 * jsonParams reads a map that another component has already placed in the request.
 */
package cn.ps1.aolai.service;

import java.io.Closeable;
import java.io.InputStream;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;

import javax.servlet.http.HttpServletRequest;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Service;

import com.fasterxml.jackson.databind.ObjectMapper;

/**
 * 公用的工具：读取config.properties的配置，JSON转换，请求参数和返回结果
 */
@Service
public class UtilsService {

    private static Logger LOG = LoggerFactory.getLogger(UtilsService.class);

    private static ObjectMapper JSON = new ObjectMapper();
    private static Properties CONF = new Properties();
    static {
        // getResourceAsStream gives null when the file is absent; load then throws a
        // NullPointerException, which the catch logs.
        try (InputStream in = UtilsService.class.getResourceAsStream("/config.properties")) {
            CONF.load(in);
        } catch (Exception e) {
            LOG.error("-> config.properties..." + e.getMessage());
        }
    }

    /**
     * 配置项，没有时返回""
     */
    public String getConf(String key) {
        return CONF.getProperty(key, "");
    }

    /**
     * 第一个元素为url的host[:port]
     */
    public String[] getHost(String url) {
        return url.replaceFirst("^\\w+://", "").split("[/?#]");
    }

    public boolean isEmpty(Object obj) {
        // Whitespace-only text counts as empty, and any other object is judged by its toString.
        return obj == null || obj.toString().trim().isEmpty();
    }

    public boolean isInteger(String str) {
        // An optional minus and at least one digit; there is no range check, so digits too large
        // for an int still match.
        return str != null && str.matches("-?\\d+");
    }

    public void close(Closeable... objs) {
        // Each argument is closed on its own and nulls are skipped, so one failure does not stop
        // the rest.
        for (Closeable obj : objs) {
            try {
                if (obj != null) obj.close();
            } catch (Exception e) {
                LOG.error("-> close..." + e.getMessage());
            }
        }
    }

    public String obj2Str(Object obj) {
        try {
            return JSON.writeValueAsString(obj);
        } catch (Exception e) {
            LOG.error("-> obj2Str..." + e.getMessage());
            // A serialisation failure returns null instead of throwing.
            return null;
        }
    }

    /**
     * JSON对象转为Map，null或不是JSON对象时返回空Map
     */
    @SuppressWarnings("unchecked")
    public <T> Map<String,T> json2Map(String str) {
        try {
            Map<String,T> map = JSON.readValue(str, Map.class);
            // readValue gives null for the JSON literal null, which falls through to the empty
            // map.
            if (map != null) return map;
        } catch (Exception e) {
            LOG.error("-> json2Map..." + e.getMessage());
        }
        return new HashMap<String,T>();
    }

    /**
     * 去掉上下文路径后的请求路径
     */
    public String getRequestURI(HttpServletRequest req) {
        // Cuts as many leading characters as the context path has, e.g. "/ctx/svc/x" with context
        // "/ctx" gives "/svc/x".
        return req.getRequestURI().substring(req.getContextPath().length());
    }

    /**
     * ThirdService解密后放在请求属性"json"中的参数
     */
    @SuppressWarnings("unchecked")
    public Map<String,Object> jsonParams(HttpServletRequest req) {
        Object json = req.getAttribute("json");
        // A missing attribute or any non-Map value yields a new empty map.
        return json instanceof Map ? (Map<String,Object>) json : new HashMap<String,Object>();
    }

    /**
     * 接口路径必须的参数名，以';'分隔，配置为"valid."+路径
     */
    public String getValid(String uri) {
        return getConf("valid." + uri);
    }

    public boolean availParams(Map<String,?> params, String[] keys) {
        // Fails on the first key whose value is null or blank; an empty key array passes.
        for (String key : keys)
            if (isEmpty(params.get(key))) return false;
        return true;
    }

    public Map<String,String> result(String status) {
        Map<String,String> map = new HashMap<String,String>();
        map.put("status", status);
        return map;
    }

    public Map<String,String> success(Map<String,String> map) {
        // Adds status "1" to the given map itself and returns that same map.
        map.put("status", "1");
        return map;
    }

}
