package example.server;

import java.io.IOException;
import java.net.Proxy;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLStreamHandler;

/**
 * For runs and tests only: a JVM-wide URL handler that sends https://*.example/... to
 * http://127.0.0.1:PORT/..., where ExampleServer listens (PORT from the system property
 * "example.server.port"); every other https address goes to the JDK's own handler. A JVM takes
 * one such factory, so its state lives in system properties, which Robolectric's sandboxes share.
 */
public final class ExampleHostsRedirect {
    static final String PORT_PROPERTY = "example.server.port";

    private ExampleHostsRedirect() {
    }

    static synchronized void install() throws IOException {
        if (System.getProperty("example.server.redirect") != null) {
            return;
        }
        final URL jdkHttps = new URL("https://localhost/");
        URL.setURLStreamHandlerFactory(protocol -> !"https".equals(protocol) ? null : new URLStreamHandler() {
            @Override
            protected URLConnection openConnection(URL url) throws IOException {
                return openConnection(url, null);
            }

            @Override
            protected URLConnection openConnection(URL url, Proxy proxy) throws IOException {
                Integer port = Integer.getInteger(PORT_PROPERTY);
                URL target = port != null && url.getHost().endsWith(".example")
                        ? new URL("http", "127.0.0.1", port, url.getFile())
                        : new URL(jdkHttps, url.toExternalForm());
                return proxy == null ? target.openConnection() : target.openConnection(proxy);
            }

            @Override
            protected int getDefaultPort() {
                return 443;
            }
        });
        System.setProperty("example.server.redirect", "true");
    }
}
