/*
 * Sends outbound HTTP requests and hands back the reply body as a String, logging failures instead
 * of throwing them. The Apache HttpClient path (doRequest, digestRequest) builds a new client for
 * each call, reads the body only on status 200 and closes the client and response through
 * UtilsService. The HttpURLConnection path (urlConnect) sends raw bytes and returns the body even
 * on error statuses. A static header map is applied to requests on both paths. The doPost family
 * wraps a JSON string in the form fields k and jsonstr, and the sso and core helpers build target
 * URLs from configuration values read through utils.
 */
package cn.ps1.aolai.service;

import cn.ps1.aolai.utils.Const;
import cn.ps1.aolai.utils.Digest;

import java.io.BufferedReader;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.http.HttpEntity;
import org.apache.http.HttpMessage;
import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.auth.AuthScope;
import org.apache.http.auth.UsernamePasswordCredentials;
import org.apache.http.client.CredentialsProvider;
import org.apache.http.client.config.RequestConfig;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.CloseableHttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.client.methods.RequestBuilder;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.BasicCredentialsProvider;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClientBuilder;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.util.EntityUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
public class HttpService {

    private static Logger LOG = LoggerFactory.getLogger(HttpService.class);

    /**
     * Filled once by the static block below. setHeaders and setProperty only read it, copying it
     * onto each outgoing request.
     */
    private static Map<String,String> headers = new HashMap<String,String>();
    static {
        headers.put("Accept", "*/*");
        headers.put("Accept-Encoding", "gzip, deflate");
        headers.put("Accept-Language", "zh-CN, zh, en-US");
        headers.put("Cache-Control", "no-cache");
        headers.put("Connection", "keep-alive");
        headers.put("User-Agent", "Chrome/97.0.4692.71");
    }
    /**
     * Redirects are off, so a 3xx reply reaches getResponse and yields null. Both timeouts are
     * 120000 ms, two minutes. Only httpGet and httpPost attach this config.
     */
    private static RequestConfig CONF = RequestConfig.custom().setRedirectsEnabled(false).setConnectTimeout(120000).setSocketTimeout(120000).build();
    /**
     * While this is null, doPost reads app.key from configuration for each call that passes no
     * key.
     */
    private static String APP_KEY = null;

    /**
     * The result is null unless the status is exactly 200 with an entity. An exception from
     * execute or from reading the body is logged and also gives null.
     */
    public String doRequest(HttpUriRequest httpUri){
        CloseableHttpClient http = HttpClientBuilder.create().build();
        CloseableHttpResponse resp = null;
        String result = null;
        try {
            resp = http.execute(httpUri);
            result = getResponse(resp);
        } catch (Exception e) {
            LOG.error("-> doRequest...");
            e.printStackTrace();
        } finally {
            // Runs even when execute throws, so resp may still be null here.
            utils.close(http, resp);
        }
        return result;
    }

    public String httpGet(String url, Map<String,String> params) {
        // Params go into the query string via setUrl rather than into a body.
        HttpGet httpGet = new HttpGet(setUrl(url,params));
        httpGet.setConfig(CONF);
        setHeaders(httpGet, url);
        return doRequest(httpGet);
    }

    public String httpPost(String url, Map<String,String> params) {
        return httpPost(url, null, params);
    }
    
    public String httpPost(String url, String cookie, Map<String,String> params) {
        UrlEncodedFormEntity entity = null;
        try {
            // Values are form-encoded as UTF-8. setParams leaves out every pair whose value
            // utils.isEmpty reports empty.
            entity = new UrlEncodedFormEntity(setParams(params), "UTF-8");
        } catch (Exception e) {
            LOG.error("-> doPost..."+e.getMessage());
            e.printStackTrace();
        }
        HttpPost httpPost = new HttpPost(url);
        httpPost.setConfig(CONF);
        httpPost.setEntity(entity);
        setHeaders(httpPost, url);
        // forward(String, HttpServletRequest) passes the incoming request's Cookie header through
        // here.
        if(null != cookie) httpPost.addHeader("Cookie", cookie);
        return doRequest(httpPost);
    }

    /**
     * The query is joined to url with '?', or with '&' when url already has a query. For example
     * "/p" with {a=1, b="x y"} gives "/p?a=1&b=" plus the encoded value. Only values are encoded,
     * and pair order follows HashMap iteration.
     */
    private String setUrl(String url, Map<String,String> params){
        if(params!=null && params.size()>0){
            String args = "";
            for(Entry<String,String> e:params.entrySet())
                args +="&"+e.getKey()+"="+Digest.urlEncode(e.getValue());
            if(args.length()>0) url += (url.contains("?") ? "&" : "?") + args.substring(1);
        }
        return url;
    }

    /**
     * Referer comes from the app.core setting and Host from the first element of
     * utils.getHost(url). The shared defaults follow.
     */
    private void setHeaders(HttpMessage msg, String url) {
        msg.addHeader("Referer", utils.getConf("app.core"));//跨域 CROS
        msg.addHeader("Host", utils.getHost(url)[0]);
        for(Entry<String,String> e:headers.entrySet())
            msg.addHeader(e.getKey(),e.getValue());
    }

    private List<NameValuePair> setParams(Map<String,String> params) throws UnsupportedEncodingException {
        List<NameValuePair> nvpList = new ArrayList<NameValuePair>();
        if(params!=null){
            for(Entry<String,String> e:params.entrySet()){
                String key = e.getKey();
                String val = e.getValue();
                if(!utils.isEmpty(val))
                    nvpList.add(new BasicNameValuePair(key,val));
            }
        }
        return nvpList;
    }

    /**
     * The credentials answer any host, port and realm. HttpClient uses them to reply to the
     * server's authentication challenge, such as Digest.
     */
    private CloseableHttpClient digestHttpClient(String user, String pass){
        // 添加用户认证信息
        UsernamePasswordCredentials creds = new UsernamePasswordCredentials(user, pass);
        CredentialsProvider credsProvider = new BasicCredentialsProvider();
        credsProvider.setCredentials(AuthScope.ANY, creds);
        // 创建HttpClientBuilder
        HttpClientBuilder http = HttpClientBuilder.create();
        //设置HttpClient
        http.setDefaultCredentialsProvider(credsProvider);
        return http.build();
    }

    /**
     * Callers must pass one of the exact upper-case names POST, GET, PUT or DELETE. Any other
     * value leaves request null before setEntity.
     */
    private RequestBuilder setBuilder(HttpEntity entity, String method){
        // 按请求方法创建请求
        RequestBuilder request = null;
        if("POST".equals(method)){
            request = RequestBuilder.post();
        }else if("GET".equals(method)){
            request = RequestBuilder.get();
        }else if("PUT".equals(method)){
            request = RequestBuilder.put();
        }else if("DELETE".equals(method)){
            request = RequestBuilder.delete();
        }
        // 设置参数
        return request.setEntity(entity);
    }

    /**
     * Only status 200 counts. A 201, 204 or redirect is logged with its status line and returns
     * null. At most the first 200 characters of a body are logged, at debug level.
     */
    private String getResponse(HttpResponse rsp) throws Exception {
        String result = null;
        HttpEntity entity = rsp.getEntity();
        int statusCode = rsp.getStatusLine().getStatusCode();
        if(statusCode == HttpServletResponse.SC_OK && entity != null) {
            result = EntityUtils.toString(entity,"UTF-8");
            int len = result.length();
            LOG.debug(len > 200 ? result.substring(0,200) : result);
        } else {
            LOG.error("-> getResponse..." + rsp.getStatusLine());
        }
        return result;
    }

    /**
     * Same flow as doRequest, but the client carries credentials, and CONF is not applied here.
     */
    public String digestRequest(String userName, String password, HttpUriRequest uriRequest){
        CloseableHttpClient http = digestHttpClient(userName,password);
        CloseableHttpResponse rsp = null;
        String result = null;
        try {
            rsp = http.execute(uriRequest);
            result = getResponse(rsp);
        } catch (Exception e) {
            LOG.error("-> digestRequest...");
            e.printStackTrace();
        } finally {
            utils.close(http, rsp);
        }
        return result;
    }

    /**
     * The JSON body is sent as application/json in UTF-8. Both the request JSON and the reply are
     * logged at info level, and a failed call returns null.
     */
    public String digestJsonRequest(String userName, String password, String url, String json, String method){
        LOG.info(json);
        StringEntity entity = new StringEntity(json,"UTF-8");
        entity.setContentType("application/json");
        entity.setContentEncoding("UTF-8");
        RequestBuilder builder = setBuilder(entity, method);
        HttpUriRequest request = builder.setUri(url).build();
        json = digestRequest(userName, password, request);
        LOG.info(json);
        return json;
    }

    /**
     * The response is written byte by byte to filePath, and append=false replaces any existing
     * file. True is returned only after the whole stream is copied; a status other than 200
     * writes nothing, and it and any exception return false.
     */
    public boolean digestDownload(String userName, String password, String url, String filePath) {
        CloseableHttpClient http = digestHttpClient(userName,password);
        CloseableHttpResponse rsp = null;
        FileOutputStream fos = null;
        boolean result = false;
        try {
            // 发送get请求，获取流文件
            HttpGet request = new HttpGet(url);
            rsp = http.execute(request);
            // This early return still runs the finally block, so the client and response are
            // closed.
            if(rsp.getStatusLine().getStatusCode() != HttpServletResponse.SC_OK) return result;
            HttpEntity entity = rsp.getEntity();
            InputStream ins = entity.getContent();
            fos = new FileOutputStream(filePath,false);
            int data = ins.read();
            while(data != -1){
                fos.write(data);
                data=ins.read();
            }
            fos.close();
            EntityUtils.consume(entity);
            return true;
        } catch (Exception e) {
            LOG.error("-> digestDownload...");
            e.printStackTrace();
        } finally {
            utils.close(fos, http, rsp);
        }
        return result;
    }

    /**
     * The key is taken from the argument first, then APP_KEY, then the app.key setting. Both
     * fields go out as a form POST through httpPost.
     */
    public String doPost(String url, String jsonStr, String key) {
        LOG.info("-> doPost..." + url);
        if(key==null) key = APP_KEY==null ? utils.getConf("app.key") : APP_KEY;
        Map<String,String> map = new HashMap<String,String>();
        map.put("k", key);
        map.put("jsonstr", jsonStr);
        return httpPost(url, map);
    }

    public String doPost(String url, String jsonStr) {
        return doPost(url,jsonStr,null);
    }

    /**
     * params are serialized with utils.obj2Str, and the reply string is parsed back into a map by
     * utils.json2Map.
     */
    public <T> Map<String,T> doPost(String url, Map<String,T> params) {
        String jsonStr = doPost(url, utils.obj2Str(params));
        return utils.json2Map(jsonStr);
    }

    /**
     * The URL is plain concatenation of sso.url and ws, so ws must carry any separator the
     * configured base lacks.
     */
    public String ssoPost(String ws, String jsonStr){
        String ssoUrl = utils.getConf("sso.url");
        return doPost(ssoUrl+ws, jsonStr);
    }

    public <T> Map<String,T> ssoPost(String ws, Map<String,T> params){
        String ssoUrl = utils.getConf("sso.url");
        return doPost(ssoUrl+ws, params);
    }

    /**
     * The incoming request URI becomes the ws path, and its parameters are gathered by
     * utils.jsonParams.
     */
    public Map<String,Object> forward(HttpServletRequest req){
        String ws = utils.getRequestURI(req);
        return ssoPost(ws, utils.jsonParams(req));
    }

    /**
     * Only the jsonstr parameter and the Cookie header are carried over. Any other request
     * parameter is dropped.
     */
    public Map<String,Object> forward(String url, HttpServletRequest req){
        Map<String,String> params = new HashMap<String,String>();
        String jsonStr = req.getParameter("jsonstr");
        if(jsonStr!=null) params.put("jsonstr",jsonStr);
        jsonStr = httpPost(url, req.getHeader("Cookie"), params);
        return utils.json2Map(jsonStr);
    }

    /**
     * When Spring builds this bean, injection replaces the inline instance. A directly constructed
     * HttpService keeps the new UtilsService().
     */
    @Autowired
    private UtilsService utils = new UtilsService();
    /**
     * The target is app.core + app.main + ws, joined with no separator added.
     */
    public <T> Map<String,T> corePost(String ws, Map<String,T> params){
        String mstUri = utils.getConf("app.core") + utils.getConf("app.main");
        return doPost(mstUri+ws, params);
    }

    /**
     * readLine strips line breaks, so a reply of several lines comes back joined with no
     * separators.
     */
    private String respAsString(InputStream in) {
        StringBuilder strBuf = new StringBuilder();
        BufferedReader reader = null;
        try {
            reader = new BufferedReader(new InputStreamReader(in,"UTF-8"));
            String line;
            while((line = reader.readLine()) != null)
                strBuf.append(line);
        } catch (IOException e) {
            LOG.error("-> respAsString..."+e.getMessage());
            e.printStackTrace();
        } finally {
            utils.close(reader);
        }
        return strBuf.toString();
    }

    private HttpURLConnection setProperty(HttpURLConnection conn) {
        conn.setConnectTimeout(120000);
        conn.setReadTimeout(120000);
        conn.setUseCaches(false);
        // getOutputStream in urlConnect requires doOutput; urlConnect writes a body only when there
        // is one, so a GET stays a GET.
        conn.setDoOutput(true);//允许向连接写出请求体
        conn.setDoInput(true);

        // This copy must run before the Accept-Encoding override below. setRequestProperty
        // replaces earlier values, so swapping the order would request gzip, deflate again.
        for(Entry<String,String> e:headers.entrySet())
            conn.setRequestProperty(e.getKey(),e.getValue());
        // HttpURLConnection does not decompress, so the reply is asked for uncompressed.
        conn.setRequestProperty("Accept-Encoding", "identity");
        return conn;
    }

    /**
     * bytes must be non-null because its length is read. Any status other than 200 or 204 returns
     * the error-stream text, so callers cannot tell it apart from a normal body by the value
     * alone. An exception gives "".
     */
    public String urlConnect(String url, byte[] bytes, String method) {
        String result = "";
        HttpURLConnection conn = null;
        try {
            LOG.debug("-> urlConnect..."+url);
            URL httpUrl = new URL(url);
            conn = (HttpURLConnection)httpUrl.openConnection();
            setProperty(conn).setRequestMethod(method);
            // A body is written only when bytes is non-empty. The overload with params passes an
            // empty array, so its GET sends no body.
            if(bytes.length>0) conn.getOutputStream().write(bytes);
            if(conn.getResponseCode()!=HttpServletResponse.SC_OK && conn.getResponseCode()!=HttpServletResponse.SC_NO_CONTENT){
                result = respAsString(conn.getErrorStream());
                LOG.error("-> urlConnect..." + result);
            }else
                result = respAsString(conn.getInputStream());
        } catch (Exception e) {
            LOG.error("-> urlConnect...");
            e.printStackTrace();
        }
        return result;
    }

    public String urlConnect(String url, Map<String,String> params) {
        return urlConnect(setUrl(url,params), "".getBytes(), "GET");
    }

    /**
     * A null content returns "" without any request being made. Otherwise the text is encoded with
     * Const.CHARSET.
     */
    public String urlConnect(String url, String content, String method){
        String result = "";
        if(content!=null)
            result = urlConnect(url, content.getBytes(Const.CHARSET), method);
        return result;
    }
    
}
