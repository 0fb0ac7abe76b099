/*
 * Authenticates incoming requests either by an app key or by a logged-in user's cookies, and
 * passes decoded parameters to later handlers as the request attribute "json". isSecretKey accepts
 * the configured app key, or a temporary run key that getCertKey issues and stores in Redis as
 * "a."+ticket → key and "k."+key → ticket, so each can be found from the other. authAccess
 * decrypts the userId cookie with the certId cookie, loads the user from Redis, checks duty codes
 * and required parameters, then stores user and parameters on the request. On failure it writes a
 * JSON status body ("3" bad token, "2" bad parameters) and returns false.
 */
package cn.ps1.aolai.service;

import cn.ps1.aolai.utils.Digest;

import java.io.PrintWriter;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.HashMap;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.codec.digest.DigestUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

/**
 * 这是接入第三方的接口和验证
 *
 */
@Service
public class ThirdService {
	private static Logger LOG = LoggerFactory.getLogger(ThirdService.class);
	/**
	 * Loaded on the first checkAppKey call, which is triggered while Md5Key is still null.
	 */
	private static String AppKey = null;
	private static String Md5Key = null;
	
	@Autowired
	private AolaiService aolaiSvc;
	@Autowired
	private HttpService httpSvc;
	@Autowired
	private RedisService redisSvc;
	@Autowired
	private UtilsService utilsSvc;
	
	/**
	 * Accepts the key in either plain form or as its MD5 hex string; any non-String value,
	 * including a missing parameter, returns false.
	 */
	private boolean checkAppKey(Object k) {
		if (Md5Key == null) {
			AppKey = utilsSvc.getConf("app.key");
			Md5Key = DigestUtils.md5Hex(AppKey);
		}
		if (!(k instanceof String)) {
			return false;
		}
		byte[] given = ((String) k).getBytes(StandardCharsets.UTF_8);
		boolean plain = MessageDigest.isEqual(AppKey.getBytes(StandardCharsets.UTF_8), given);
		boolean hashed = MessageDigest.isEqual(Md5Key.getBytes(StandardCharsets.UTF_8), given);
		// The non-short-circuit | keeps both MessageDigest.isEqual comparisons running whichever
		// one matches.
		return plain | hashed;
	}
	/**
	 * 基于cookie登录的第三方认证接口，针对PC端和APP端
	 *
	 * @param req
	 * @param rsp
	 * @param cookies
	 * @return true--成功登录，false--失败登录，继续走授权通道
	 */
	public boolean thirdLogin(HttpServletRequest req, HttpServletResponse rsp,
			Map<String, String> cookies) {
		//适用于已经有网页登录到第三方应用了，可以获得他登录爱来的userId和certId，再通过该接口，可以实现其PC端和APP端的登录免授权了
		if (cookies.containsKey("userId") && cookies.containsKey("bindId")) {
			
		}
		return false;
	}
	
	/**
	 * 判断是否是秘钥的提交参数方式，直接带输入提交爱来token，如果有jsonstr参数并解密之，否则只有缺省参数而已
	 *
	 * @param req
	 * @return
	 */
	@SuppressWarnings("unchecked")
	public boolean isSecretKey(HttpServletRequest req) {
		Object k = req.getParameter("k");
		if (k == null) {
			return false;
		}
		
		String jsonStr = req.getParameter("jsonstr");
		if (checkAppKey(k)) {//第三方注册应用的秘钥，拥有高级授权
			if (jsonStr == null) {
				return true;
			}
			
			return setAttr(req, utilsSvc.json2Map(jsonStr), k);
		} else {//临时授权时候的运行秘钥
			// The "k." entry is written by getCertKey and maps the run key back to its ticket.
			String ticket = redisSvc.get("k." + k);//运行秘钥k对应ticket
			if (ticket == null) {//异常，兼容
				return false;
			}
			// The decryption key is the ticket followed by k, and the decrypted JSON must carry
			// that same ticket.
			jsonStr = Digest.decrypt(jsonStr, ticket + k);
			Map<String, Object> map = utilsSvc.json2Map(jsonStr);
			if (!ticket.equals(map.get("ticket"))) {//一致性验证
				return false;
			}
			// The key must still be the current one for the ticket: if getCertKey issued key X and
			// then key Y for the same ticket, "a."+ticket now holds Y, so a request with X finds
			// its ticket but fails here.
			String certId = redisSvc.get("a." + ticket);//运行秘钥授权ticket对应的certKey
			if (certId != null && k.equals(certId)) {
				return setAttr(req, map, k);
			}
			
			return false;
		}
	}
	
	@SuppressWarnings("unchecked")
	private boolean setAttr(HttpServletRequest req, Object obj, Object certId) {
		// Parsed parameters go under "json"; the true result becomes isSecretKey's result.
		req.setAttribute("json", obj);
		return true;
	}
	
	/**
	 * 授权验证，验证certId，解密参数，验证权限
	 *
	 * @param req
	 * @param rsp
	 * @param cookies
	 * @return
	 */
	public boolean authAccess(HttpServletRequest req, HttpServletResponse rsp,
			Map<String, String> cookies) throws Exception {
		String cert = cookies.get("certId");//这里是certId
		String userId = Digest.decrypt(cookies.get("userId"), cert);
		Map<String, String> user = redisSvc.getUserInfo(userId);
		// No cached user for the decrypted id: the token cookies are cleared and status "3" is
		// written.
		if (user == null) {
			redisSvc.clearToken(cookies);
			return invlidToken(rsp);
		}
		
		//验证appCode角色，一般第三方登录的不能带serf管理员身份哥
		Map<String, Object> tmp = utilsSvc.json2Map(user.get("userDuty"));
		String appCode = utilsSvc.getConf("app.code");
		// app.code is a semicolon list; the user passes if any code is a key of their userDuty
		// map, e.g. "a;b" passes duties {b:…}. An empty setting skips the check.
		if (appCode.length() > 0) {
			String[] codes = appCode.split(";");
			boolean isValid = false;
			for (String code : codes) {
				if (tmp.containsKey(code)) {
					isValid = true;
					break;
				}
			}
			if (!isValid) {
				return invlidParams(rsp);
			}
		}
		
		tmp = decryptParams(req, user, cert);
		
		//验证接口参数，必须的参数项
		String uri = utilsSvc.getRequestURI(req);
		LOG.info("-> authAccess..." + uri + tmp.toString());
		// getValid gives the semicolon-separated parameter names this URI requires; an empty value
		// means none are required.
		String args = utilsSvc.getValid(uri);
		if (args.length() > 0 && !utilsSvc.availParams(tmp, args.split(";"))) {
			return invlidParams(rsp);
		}
		
		return true;
	}
	
	@SuppressWarnings({"unchecked"})
	private Map<String, Object> decryptParams(HttpServletRequest req,
			Map<String, String> user, String cert) {
		req.setAttribute("user", user);
		req.setAttribute("userId", user.get("userId"));
		req.setAttribute("certId", cert);
		String jsonStr = req.getParameter("jsonstr");
		Map<String, Object> params = new HashMap<String, Object>();
		// Without jsonstr the map stays empty, so the "json" attribute is never null here.
		if (jsonStr != null) {
			jsonStr = Digest.decrypt(jsonStr, cert);
			params = utilsSvc.json2Map(jsonStr);//第三方传递的为map格式，这里直接转为map处理了
		}
		LOG.info("-> jsonStr..." + params.toString());
		req.setAttribute("json", params);
		return params;
	}
	
	@SuppressWarnings("rawtypes")
	private boolean invalidResult(HttpServletResponse rsp, String status)
			throws Exception {
		// Writes result(status) as JSON and closes the writer; returning false lets callers return
		// this value directly.
		rsp.setContentType("application/json;charset=UTF-8");
		rsp.setCharacterEncoding("UTF-8");
		@SuppressWarnings("resource")
		PrintWriter out = rsp.getWriter();
		out.write(utilsSvc.obj2Str(utilsSvc.result(status)));
		out.flush();
		out.close();
		return false;
	}
	
	public boolean invlidToken(HttpServletResponse rsp) throws Exception {
		return invalidResult(rsp, "3");
	}
	
	public boolean invlidParams(HttpServletResponse rsp) throws Exception {
		return invalidResult(rsp, "2");
	}
	
	@SuppressWarnings({"unchecked"})
	public Object getCertKey(HttpServletRequest req) {
		String ticket = req.getParameter("ticket");
		// Both a non-empty ticket and api.open set to "true" are required.
		if (utilsSvc.isEmpty(ticket) || !"true".equals(utilsSvc.getConf("api.open"))) {
			return utilsSvc.result("2");
		}
		
		Map<String, Object> where = new HashMap<String, Object>();
		where.put("certState", "1");
		where.put("certId", ticket);
		Map<String, String> result = aolaiSvc.findOne("CERT", where, "getCertInfo");
		// A "status" key in the lookup result is taken to mean an active cert with this id exists.
		if (result.containsKey("status")) {
			int ms = getMsec(req.getParameter("msec"));
			String certKey = Digest.randStr(result.get("certKey"));
			// Both mappings get the same lifetime, so the pair expires together.
			redisSvc.set("a." + ticket, certKey, ms);
			redisSvc.set("k." + certKey, ticket, ms);
			result.put("certKey", certKey);
			return utilsSvc.success(result);
		} else {
			return utilsSvc.result("2");
		}
	}
	
	/**
	 * Returns the parsed value, e.g. "600" → 600, or 36000 when msec is missing, not an integer,
	 * or fails to parse.
	 */
	private int getMsec(String msec) {
		try {
			if (!utilsSvc.isInteger(msec)) {
				return 36000;
			} else {
				return Integer.parseInt(msec);
			}
		} catch (Exception e) {
			LOG.error("-> getMsec..." + e.getMessage());
			return 36000;
		}
	}
}
