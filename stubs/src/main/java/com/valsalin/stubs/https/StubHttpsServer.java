// Stands in for the cloud APIs that the SDKs only reach over HTTPS (Aliyun OCR/SMS/STS, Tencent OCR, and what
// other stand-ins add): one HttpsServer on 127.0.0.1 with the committed self-signed certificate, dispatching each
// request to the first route whose condition matches (e.g. a header such as x-acs-action / X-TC-Action, or query Action).
package com.valsalin.stubs.https;

import com.alibaba.fastjson.JSONObject;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;
import lombok.extern.slf4j.Slf4j;
import org.springframework.beans.factory.config.ConfigurableListableBeanFactory;
import org.springframework.beans.factory.support.DefaultListableBeanFactory;
import org.springframework.core.env.Environment;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.Executors;
import java.util.function.Function;
import java.util.function.Predicate;

/**
 * The one HTTPS stand-in of the program. Start it with {@link #shared(ConfigurableListableBeanFactory)} from a
 * static {@code @Bean BeanFactoryPostProcessor} (so it listens before ordinary singletons start); it is then also
 * the singleton bean {@value #BEAN_NAME}. Port: setting {@value #PORT_SETTING}.
 */
@Slf4j
public class StubHttpsServer {

    public static final String PORT_SETTING = "stubs.https.port";
    public static final String BEAN_NAME = "stubHttpsServer";

    private static StubHttpsServer shared;

    private final HttpsServer server;
    private final List<Route> routes = new CopyOnWriteArrayList<>();

    private record Route(Predicate<StubRequest> when, Function<StubRequest, StubResponse> handler) {
    }

    /**
     * The program's HTTPS stand-in: started on the first call (port from {@value #PORT_SETTING}) and registered as
     * the singleton bean {@value #BEAN_NAME}; later calls return the same server.
     */
    public static synchronized StubHttpsServer shared(ConfigurableListableBeanFactory beanFactory) {
        if (shared == null) {
            StubTrustStore.install();
            Environment environment = beanFactory.getBean(Environment.class);
            int port = Integer.parseInt(Objects.requireNonNull(environment.getProperty(PORT_SETTING), PORT_SETTING + " not set"));
            shared = new StubHttpsServer(port);
        }
        if (!beanFactory.containsSingleton(BEAN_NAME)) {
            beanFactory.registerSingleton(BEAN_NAME, shared);
            if (beanFactory instanceof DefaultListableBeanFactory registry) {
                registry.registerDisposableBean(BEAN_NAME, StubHttpsServer::stopShared);
            }
        }
        return shared;
    }

    public StubHttpsServer(int port) {
        try {
            KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
            kmf.init(StubTrustStore.loadKeyStore(), StubTrustStore.PASSWORD);
            SSLContext sslContext = SSLContext.getInstance("TLS");
            sslContext.init(kmf.getKeyManagers(), null, null);
            server = HttpsServer.create(new InetSocketAddress("127.0.0.1", port), 0);
            server.setHttpsConfigurator(new HttpsConfigurator(sslContext));
            server.createContext("/", this::handle);
            server.setExecutor(Executors.newCachedThreadPool(r -> {
                Thread t = new Thread(r, "stub-https-" + port);
                t.setDaemon(true);
                return t;
            }));
            server.start();
            log.info("HTTPS stand-in listening on https://127.0.0.1:{}", port);
        } catch (Exception e) {
            throw new IllegalStateException("HTTPS stand-in could not start on port " + port, e);
        }
    }

    private static synchronized void stopShared() {
        if (shared != null) {
            shared.stop();
            shared = null;
        }
    }

    public void stop() {
        server.stop(0);
    }

    public int getPort() {
        return server.getAddress().getPort();
    }

    /** Adds a route: the first route whose condition matches a request answers it. */
    public StubHttpsServer route(Predicate<StubRequest> when, Function<StubRequest, StubResponse> handler) {
        routes.add(new Route(when, handler));
        return this;
    }

    /** Route on a header value (header name case-insensitive, value exact). */
    public StubHttpsServer onHeader(String header, String value, Function<StubRequest, StubResponse> handler) {
        return route(r -> value.equals(r.header(header)), handler);
    }

    /** Route on a query parameter value. */
    public StubHttpsServer onQuery(String param, String value, Function<StubRequest, StubResponse> handler) {
        return route(r -> value.equals(r.query(param)), handler);
    }

    private void handle(HttpExchange exchange) throws IOException {
        StubResponse response;
        try {
            StubRequest request = new StubRequest(exchange);
            response = routes.stream().filter(r -> r.when().test(request)).findFirst()
                    .map(r -> r.handler().apply(request))
                    .orElseGet(() -> StubResponse.json(404, error("NotFound", "no stand-in route for " + request.getPath())));
        } catch (Exception e) {
            log.warn("HTTPS stand-in failed a request", e);
            response = StubResponse.json(500, error("InternalError", String.valueOf(e.getMessage())));
        }
        send(exchange, response);
    }

    private static JSONObject error(String code, String message) {
        JSONObject json = new JSONObject(true);
        json.put("Code", code);
        json.put("Message", message);
        return json;
    }

    /** Writes a reply to an exchange (also used by the plain-HTTP stand-ins). */
    public static void send(HttpExchange exchange, StubResponse response) throws IOException {
        if (response.getContentType() != null) {
            exchange.getResponseHeaders().set("Content-Type", response.getContentType());
        }
        response.getHeaders().forEach((k, v) -> exchange.getResponseHeaders().set(k, v));
        byte[] body = response.getBody();
        boolean noBody = body.length == 0 || "HEAD".equals(exchange.getRequestMethod());
        exchange.sendResponseHeaders(response.getStatus(), noBody ? -1 : body.length);
        if (!noBody) {
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        }
        exchange.close();
    }
}
