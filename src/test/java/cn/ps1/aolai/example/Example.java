/*
 * Runs the Spring context the way a calling application would. It first stores a login token in
 * Redis and checks it, along with the IP limit for the loopback address. It then inserts a ticket
 * row into CERT and asks ThirdService for a key through a mock request. The try-with-resources
 * closes the context, and with it its beans, when main ends.
 */
package cn.ps1.aolai.example;

import java.util.Map;

import org.springframework.context.support.ClassPathXmlApplicationContext;
import org.springframework.mock.web.MockHttpServletRequest;

import cn.ps1.aolai.dao.AolaiDao;
import cn.ps1.aolai.service.RedisService;
import cn.ps1.aolai.service.ThirdService;

/**
 * 示例：扮演调用方的Web应用，加载applicationContext.xml，检查登录令牌和IP限流，
 * 再为存入CERT表的ticket申请运行秘钥，打印各自的回答
 */
public class Example {

    public static void main(String[] args) {
        try (ClassPathXmlApplicationContext ctx = new ClassPathXmlApplicationContext("applicationContext.xml")) {
            RedisService redis = ctx.getBean(RedisService.class);
            Map<String,String> cookie = Map.of("userId", "demo", "token", "t-demo", "certId", "c-demo");
            redis.setToken(cookie);
            System.out.println("checkToken: " + redis.checkToken(cookie));
            System.out.println("isBlocked(127.0.0.1): " + redis.isBlocked("127.0.0.1"));

            AolaiDao dao = ctx.getBean(AolaiDao.class);
            Map<String,String> cert = Map.of("table", "CERT", "id", "certId", "state", "certState");
            // Deleting first lets the insert succeed on every rerun.
            dao.delete(cert, Map.of("id", "ticket-demo"));
            dao.addOne(cert, Map.of("id", "ticket-demo", "state", "1"));
            MockHttpServletRequest req = new MockHttpServletRequest("POST", "/getCertKey");
            req.addParameter("ticket", "ticket-demo");
            System.out.println("getCertKey: " + ctx.getBean(ThirdService.class).getCertKey(req));
        }
    }

}
