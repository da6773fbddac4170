/*
 * Starts the embedded Tomcat with a back-end Spring context and checks the HTTPS endpoint. The
 * test serves a small web application whose root Spring context must take the back end as its
 * parent. It then builds certificates through the APR path and swaps them into the running secure
 * connector. Order matters: the parent context is registered before the application is installed,
 * and init runs before the port property is set and start is called. The last step initialises two
 * more instances: one writes PEM files, the other builds a keystore from them for the replacement.
 */
package com.company.product.utils.tomcat;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.company.product.PlatformConstants;
import com.company.product.TestContext;
import com.company.product.services.settings.UserdataSettingsService;
import com.company.product.utils.spring.ContextLoaderListener;

import java.io.File;
import java.net.ServerSocket;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.security.cert.X509Certificate;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManager;
import javax.net.ssl.X509TrustManager;
import javax.servlet.ServletContext;

import org.apache.catalina.core.StandardContext;
import org.apache.commons.io.FileUtils;
import org.apache.commons.io.IOUtils;
import org.junit.jupiter.api.Test;
import org.springframework.context.support.FileSystemXmlApplicationContext;
import org.springframework.web.context.WebApplicationContext;

class CustomCatalinaTest {

	@Test
	void servesApplicationWithBackEndAsParentAndReplacesCertificate() throws Exception {
		// This is the back-end context from the H2 test setup. It supplies the settings service
		// and the Catalina bean.
		FileSystemXmlApplicationContext backEnd = (FileSystemXmlApplicationContext) TestContext.h2();
		// Registered before the application is installed, so the application's listener can attach
		// its context to this one.
		ContextLoaderListener.setParentContextRef(backEnd);
		UserdataSettingsService settings = backEnd.getBean(UserdataSettingsService.class);
		CustomCatalina catalina = backEnd.getBean(CustomCatalina.class);
		int port;
		// Binding to port 0 gets a free port from the system. The socket is closed again so Tomcat
		// can bind to it.
		try (ServerSocket socket = new ServerSocket(0)) {
			port = socket.getLocalPort();
		}
		// Removing the certificate folder makes init create a fresh certificate. The subject is
		// later expected to be "CN=Company".
		FileUtils.deleteDirectory(new File(PlatformConstants.TOMCAT_CERT_DIR));
		catalina.init();
		// The port is set after init and before start, and start binds to it.
		System.setProperty(PlatformConstants.CONFIG_WEBUI_PORT, String.valueOf(port));
		catalina.start();
		try {
			assertEquals("https://localhost:" + port, catalina.getListeningUrl().getLocalUrl());

			// A minimal application: a static page, a JSP, an empty Spring beans file and a
			// web.xml that registers the context listener.
			File app = new File("webapp");
			FileUtils.writeStringToFile(new File(app, "index.html"), "hello", StandardCharsets.UTF_8);
			FileUtils.writeStringToFile(new File(app, "page.jsp"), "<%= 6 * 7 %>", StandardCharsets.UTF_8);
			FileUtils.writeStringToFile(new File(app, "WEB-INF/applicationContext.xml"),
					"<beans xmlns=\"http://www.springframework.org/schema/beans\" xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\""
					+ " xsi:schemaLocation=\"http://www.springframework.org/schema/beans http://www.springframework.org/schema/beans/spring-beans.xsd\"/>", StandardCharsets.UTF_8);
			FileUtils.writeStringToFile(new File(app, "WEB-INF/web.xml"), "<web-app xmlns=\"http://xmlns.jcp.org/xml/ns/javaee\" version=\"4.0\">"
					+ "<listener><listener-class>" + ContextLoaderListener.class.getName() + "</listener-class></listener></web-app>", StandardCharsets.UTF_8);
			catalina.installCatalinaApplication(app.getAbsolutePath());

			HttpsURLConnection page = open(port, "/index.html");
			assertEquals("hello", IOUtils.toString(page.getInputStream(), StandardCharsets.UTF_8));
			// The JSP is compiled and evaluated, so "6 * 7" comes back as "42".
			assertEquals("42", IOUtils.toString(open(port, "/page.jsp").getInputStream(), StandardCharsets.UTF_8).trim());
			assertEquals("CN=Company", subject(page));
			ServletContext servletContext = ((StandardContext) catalina.getServer().findService("Catalina").getContainer()
					.findChild("0.0.0.0").findChild("")).getServletContext();
			WebApplicationContext web = (WebApplicationContext) servletContext.getAttribute(WebApplicationContext.ROOT_WEB_APPLICATION_CONTEXT_ATTRIBUTE);
			assertSame(backEnd, web.getParent());

			// the APR configuration makes PEM files; a keystore built from them replaces the secure connector's
			String libraryPath = System.getProperty("java.library.path");
			// A library path pointing at the native folder makes the new instance take the APR
			// configuration. The original path is put back in finally so later code sees it
			// unchanged.
			System.setProperty("java.library.path", PlatformConstants.TOMCAT_NATIVE_DIR);
			try {
				// The company name becomes the subject of the generated certificate, checked at
				// the end as "CN=Pem Company".
				new CustomCatalina().setUserdataSettingsService(settings).setCompanyName("Pem Company").init();
			} finally {
				System.setProperty("java.library.path", libraryPath);
			}
			assertTrue(new File(PlatformConstants.CERT_SERVER_PRIVATE[0]).exists());
			// This instance is configured from the PEM certificate and key written by the previous
			// init.
			new CustomCatalina().setUserdataSettingsService(settings).setCertificatePath(PlatformConstants.CERT_SERVER[0])
					.setPrivateKeyPath(PlatformConstants.CERT_SERVER_PRIVATE[0]).init();
			// The running server's connector is replaced without a restart. The same port then
			// serves the new certificate.
			catalina.replaceSecureConnector();
			assertEquals("CN=Pem Company", subject(open(port, "/index.html")));
		} finally {
			// Stopping in finally releases the port even when an assertion fails.
			catalina.stop();
		}
	}

	/**
	 * Connects over HTTPS without checking the served certificate chain or host name, so the test
	 * can read whichever certificate the server presents.
	 */
	private static HttpsURLConnection open(int port, String path) throws Exception {
		SSLContext ssl = SSLContext.getInstance("TLS");
		ssl.init(null, new TrustManager[]{new X509TrustManager() {
			public void checkClientTrusted(X509Certificate[] chain, String authType) {
			}

			public void checkServerTrusted(X509Certificate[] chain, String authType) {
			}

			public X509Certificate[] getAcceptedIssuers() {
				return new X509Certificate[0];
			}
		}}, null);
		HttpsURLConnection connection = (HttpsURLConnection) new URL("https://localhost:" + port + path).openConnection();
		connection.setSSLSocketFactory(ssl.getSocketFactory());
		connection.setHostnameVerifier((host, session) -> true);
		connection.connect();
		return connection;
	}

	/**
	 * The first certificate in the chain is the server's own, and its subject is returned in X.500
	 * string form.
	 */
	private static String subject(HttpsURLConnection connection) throws Exception {
		return ((X509Certificate) connection.getServerCertificates()[0]).getSubjectX500Principal().getName();
	}
}
