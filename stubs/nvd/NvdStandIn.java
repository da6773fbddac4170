// Stand-in for the NVD vulnerability site (https://nvd.nist.gov/vuln/detail/<id>), used only to try
// CveListResolver on a machine without that site. It serves made-up pages from records.tsv over HTTPS
// on 127.0.0.1 with a self-signed certificate for nvd.nist.gov, which it makes on first start.
// Run from the repository root: java stubs/nvd/NvdStandIn.java [port (443)] [records (stubs/nvd/records.tsv)]
// It writes target/nvd/standin.p12 (its key) and target/nvd/truststore.p12 (its certificate, password changeit).

import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.KeyStore;
import java.util.HashMap;
import java.util.Map;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

/**
 * Reads the records file once into a map that the request handler then reads on every request. It
 * makes the key store only when the file is absent, but rewrites the trust store on every start
 * from that key store's certificate. It then serves detail pages until the process is stopped.
 */
public class NvdStandIn {
  private static final char[] PASSWORD = "changeit".toCharArray();

  public static void main(String[] args) throws Exception {
    int port = args.length > 0 ? Integer.parseInt(args[0]) : 443;
    String recordsPath = args.length > 1 ? args[1] : "stubs/nvd/records.tsv";

    // id -> {description, CVSS 3 score, CNA score}; "-" marks a missing field
    Map<String, String[]> records = new HashMap<>();
    for (String line : Files.readAllLines(Paths.get(recordsPath), StandardCharsets.UTF_8)) {
      String[] fields = line.split("\t");
      if (!line.startsWith("#") && fields.length == 4) {
        records.put(fields[0], new String[] {fields[1], fields[2], fields[3]});
      }
    }

    File keyStoreFile = new File("target/nvd/standin.p12");
    if (!keyStoreFile.exists()) {
      keyStoreFile.getParentFile().mkdirs();
      String keytool = Paths.get(System.getProperty("java.home"), "bin", "keytool").toString();
      int rc = new ProcessBuilder(keytool, "-genkeypair", "-alias", "nvd", "-keyalg", "RSA", "-keysize", "2048",
          "-validity", "3650", "-dname", "CN=nvd.nist.gov", "-ext", "SAN=dns:nvd.nist.gov", "-storetype", "PKCS12",
          "-keystore", keyStoreFile.getPath(), "-storepass", "changeit").inheritIO().start().waitFor();
      if (rc != 0) {
        throw new IllegalStateException("keytool failed: " + rc);
      }
    }
    KeyStore keyStore = KeyStore.getInstance("PKCS12");
    try (FileInputStream in = new FileInputStream(keyStoreFile)) {
      keyStore.load(in, PASSWORD);
    }
    KeyStore trustStore = KeyStore.getInstance("PKCS12");
    trustStore.load(null, null);
    trustStore.setCertificateEntry("nvd", keyStore.getCertificate("nvd"));
    try (FileOutputStream out = new FileOutputStream("target/nvd/truststore.p12")) {
      trustStore.store(out, PASSWORD);
    }

    KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
    kmf.init(keyStore, PASSWORD);
    SSLContext sslContext = SSLContext.getInstance("TLS");
    sslContext.init(kmf.getKeyManagers(), null, null);

    HttpsServer server = HttpsServer.create(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), port), 0);
    server.setHttpsConfigurator(new HttpsConfigurator(sslContext));
    // Every path under this prefix gets status 200 and a bare page with only a title, a heading,
    // the description and whichever score anchors the record has. The public NVD detail page
    // carries far more markup and content.
    server.createContext("/vuln/detail/", exchange -> {
      String id = exchange.getRequestURI().getPath().substring("/vuln/detail/".length());
      String[] record = records.get(id);
      StringBuilder page = new StringBuilder("<html><head><title>NVD stand-in - ").append(id).append("</title></head><body>\n");
      if (record == null) {
        page.append("<h2>CVE ID Not Found</h2>\n");
      } else {
        page.append("<h2>").append(id).append(" Detail</h2>\n");
        page.append("<p data-testid=\"vuln-description\">").append(record[0]).append("</p>\n");
        if (!"-".equals(record[1])) {
          page.append("<a href=\"#nvd\" data-testid=\"vuln-cvss3-panel-score\">").append(record[1]).append("</a>\n");
        }
        if (!"-".equals(record[2])) {
          page.append("<a href=\"#cna\" data-testid=\"vuln-cvss3-cna-panel-score\">").append(record[2]).append("</a>\n");
        }
      }
      byte[] body = page.append("</body></html>\n").toString().getBytes(StandardCharsets.UTF_8);
      System.out.println("GET " + exchange.getRequestURI() + (record == null ? " (unknown id)" : ""));
      exchange.getResponseHeaders().set("Content-Type", "text/html; charset=UTF-8");
      exchange.sendResponseHeaders(200, body.length);
      try (OutputStream out = exchange.getResponseBody()) {
        out.write(body);
      }
    });
    server.start();
    System.out.println("NVD stand-in listening on https://127.0.0.1:" + port + " (" + records.size() + " records)");
  }
}
