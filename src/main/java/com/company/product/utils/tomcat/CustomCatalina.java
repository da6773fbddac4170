/*
 * Tomcat's Catalina bootstrap, adapted to the platform. Class loading points catalina.home,
 * catalina.base and the work directory at platform paths. After injection, init resolves the web
 * UI port into a system property and picks a server config file based on whether APR is in use. It
 * then makes sure TLS material exists, either copied from configured paths or generated, and
 * clears the work directory. Once the server exists, further methods find the listening URL and
 * poll for readiness to fire a callback. Others install one root web application, or restart the
 * first available secure connector with new certificate settings. The certificate and company
 * setters only take effect if called before init.
 */
package com.company.product.utils.tomcat;

import com.company.product.PlatformConstants;
import com.company.product.services.core.annotations.N;
import com.company.product.services.settings.UserdataSettingsService;
import com.company.product.utils.certificate.CertificateUtils;
import com.company.product.utils.web.WebUtils;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.text.MessageFormat;

import javax.annotation.PostConstruct;

import org.apache.catalina.Container;
import org.apache.catalina.LifecycleState;
import org.apache.catalina.Service;
import org.apache.catalina.connector.Connector;
import org.apache.catalina.core.StandardContext;
import org.apache.catalina.startup.Catalina;
import org.apache.catalina.startup.ContextConfig;
import org.apache.catalina.startup.Tomcat;
import org.apache.commons.io.FileUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.tomcat.util.scan.StandardJarScanner;
import org.springframework.beans.factory.annotation.Autowired;

public class CustomCatalina extends Catalina {

    private static final String CATALINA_WORK_DIR_PROP = "catalina.workDir";

    private UserdataSettingsService userdataSettingsService;
    private String companyName;
    private String certificatePath;
    private String privateKeyPath;

    static {
        // A static initializer runs once at class load, before any instance exists. These
        // properties are therefore in place before Catalina reads them.
        System.setProperty("catalina.home", PlatformConstants.PATH_TOMCAT);
        System.setProperty("catalina.base", PlatformConstants.PATH_TOMCAT);
        System.setProperty(CATALINA_WORK_DIR_PROP, new File(PlatformConstants.PATH_USERDATA_TOMCAT_WORK).getAbsolutePath());
    }

    @PostConstruct
    public void init() {
        String portStr = userdataSettingsService.getValue(PlatformConstants.CONFIG_WEBUI_PORT);
        long port = 0;
        // Null, empty or "0" falls back to DEFAULT_PORT, while "8443" gives 8443. A non-numeric
        // value throws NumberFormatException out of init.
        if (portStr == null || portStr.isEmpty() || Long.parseLong(portStr) == 0) {
            port = PlatformConstants.DEFAULT_PORT;
        } else {
            port = Long.parseLong(portStr);
        }
        // Stores the resolved port as a system property under the same key as the setting, so
        // later readers of that property see the final number.
        System.setProperty(PlatformConstants.CONFIG_WEBUI_PORT, Long.toString(port));

        boolean isUsingApr = WebUtils.isUsingApr();
        setConfigFile(isUsingApr ? PlatformConstants.CONFIG_TOMCAT_WINDOWS : PlatformConstants.CONFIG_TOMCAT_LINUX);

        checkCertificates();

        // Clears the directory the static block set as catalina.workDir, ignoring failures. Each
        // start then begins with an empty work directory.
        FileUtils.deleteQuietly(new File(PlatformConstants.PATH_USERDATA_TOMCAT_WORK));
    }

    /**
     * APR uses separate certificate and key files at index 0, while other connectors use a
     * keystore. Supplied paths are copied only when both are set, so one set alone counts as
     * unset. Without them, a default is generated only when the target file is missing, so
     * existing material is kept.
     */
    private void checkCertificates() {
        boolean isUsingApr = WebUtils.isUsingApr();
        if (isUsingApr) {
            if (certificatePath != null && privateKeyPath != null) {
                copyAprSslFiles(certificatePath, privateKeyPath);
            } else {
                if (!new File(PlatformConstants.CERT_SERVER[0]).exists()) {
                    // Fills companyName into the subject and issuer patterns for the
                    // self-generated certificate.
                    String certSubject = MessageFormat.format(PlatformConstants.CERT_SUBJECT, companyName);
                    String certIssuer = MessageFormat.format(PlatformConstants.CERT_ISSUER, companyName);
                    CertificateUtils.createDefaultCertificateAndPrivateKey(certSubject, certIssuer, PlatformConstants.CERT_SERVER[0], PlatformConstants.CERT_SERVER_PRIVATE[0], PlatformConstants.ROOT_ALIAS);
                }
            }
        } else {
            if (certificatePath != null && privateKeyPath != null) {
                copyKeystoreSslFiles(certificatePath, privateKeyPath);
            } else {
                if (!new File(PlatformConstants.CERT_KEYSTORE[0]).exists()) {
                    String certSubject = MessageFormat.format(PlatformConstants.CERT_SUBJECT, companyName);
                    String certIssuer = MessageFormat.format(PlatformConstants.CERT_ISSUER, companyName);
                    CertificateUtils.createDefaultKeyStore(PlatformConstants.KEY_ENTRY, "<KEYSTORE_PASSWORD>", PlatformConstants.CERT_KEYSTORE[0], certSubject, certIssuer, PlatformConstants.ROOT_ALIAS);
                }
            }
        }
    }

    /**
     * Overrides the value from the static block, but only for code that reads catalina.home after
     * this call.
     */
    public void setCatalinaHome(String catalinaHome) {
        System.setProperty("catalina.home", catalinaHome);
    }

    /**
     * Looks only at the first service. The first available secure connector wins. Otherwise
     * connectors[0] is used if available. Returns null when there is no server, service or
     * connector. If connectors exist but none qualify, it returns ListeningUrls(null, 0) instead.
     */
    public ListeningUrls getListeningUrl() {
        if (getServer() != null) {
            Service[] services = getServer().findServices();

            if (services != null && services.length > 0) {
                Connector[] connectors = services[0].findConnectors();

                if (connectors != null && connectors.length > 0) {
                    int targetPort = 0;
                    String scheme = null;
                    for (Connector connector : connectors) {
                        if (connector.getState().isAvailable() && connector.getSecure()) {
                                targetPort = connector.getPort();
                                scheme = connector.getScheme();
                                break;
                        }
                    }

                    // The fallback checks only the first connector, not other available non-secure
                    // ones.
                    if (scheme == null && connectors[0].getState().isAvailable()) {
                        targetPort = connectors[0].getPort();
                        scheme = connectors[0].getScheme();
                    }

                    return new ListeningUrls(scheme, targetPort);
                }
            }
        }

        return null;
    }
    /**
     * Starts a thread that polls every second. It keeps polling while the server is not yet
     * created or not yet destroyed. The runnable runs once on this thread, when the await flag is
     * set and a local URL is available, and then the loop ends. Interruption or a destroyed server
     * ends the loop without running it.
     */
    public void addServerStartListener(Runnable runnable) {
        new Thread() {
            public void run() {
                while (getServer() == null || !LifecycleState.DESTROYED.equals(getServer().getState())) {
                    ListeningUrls listeningUrls = getListeningUrl();

                    if (this.isAlive() && CustomCatalina.this.isAwait()
                            && listeningUrls != null) {
                        String url = listeningUrls.getLocalUrl();

                        if (url != null) {
                            runnable.run();
                            break;
                        }
                    }

                    try {
                        sleep(1000);
                    } catch (InterruptedException e) {
                        break;
                    }
                }
            };
        }.start();
    }

    public void installCatalinaApplication(String appName) {
        Container host = getServer().findService("Catalina")
                .getContainer().findChild("0.0.0.0");

        Container[] existing = host.findChildren();
        for (Container container : existing) {
            host.removeChild(container);
        }

        StandardContext context = new StandardContext();
        // An empty path and name make this the root context.
        context.setPath("");
        context.setName("");
        context.setDocBase(appName);
        context.setReloadable(false);
        context.setTldValidation(false);

        context.setParent(host);
        // The default web.xml is replaced by Tomcat's no-default marker, so no global web.xml is
        // merged. DefaultWebXmlListener registers the default servlet setup programmatically
        // instead.
        context.addLifecycleListener(new Tomcat.DefaultWebXmlListener());
        ContextConfig ctxCfg = new ContextConfig();
        ctxCfg.setDefaultWebXml("org/apache/catalina/startup/NO_DEFAULT_XML");
        context.addLifecycleListener(ctxCfg);
        StandardJarScanner jarScanner = new StandardJarScanner();
        // Turning off classpath and manifest scanning limits jar scanning to the application's own
        // jars.
        jarScanner.setScanClassPath(false);
        jarScanner.setScanManifest(false);
        context.setJarScanner(jarScanner);
        // Added last, so the host receives the context fully configured.
        host.addChild(context);
    }

    /**
     * The two comma-separated lists are paired by index. The i-th certificate goes to
     * CERT_SERVER[i] and the i-th key to CERT_SERVER_PRIVATE[i]. For "a.pem,b.pem" and
     * "a.key,b.key", indexes 0 and 1 are written. Fewer keys than certificates, or more entries
     * than target paths, throws an ArrayIndexOutOfBoundsException, which is wrapped below. A
     * "classpath:" prefix loads the file through the context class loader instead of the file
     * system.
     */
    private void copyAprSslFiles(String certificatePath, String privateKeyPath) {
        try {
            String[] certificates = certificatePath.split(",");
            String[] privateKeys = privateKeyPath.split(",");

            for (int i = 0; i < certificates.length; i++) {
                String certificate = certificates[i];
                String privateKey = privateKeys[i];

                InputStream certChainStream = null, privateFileStream = null;
                try {
                    if (certificate.startsWith("classpath:")) {
                        certChainStream = Thread.currentThread().getContextClassLoader().getResourceAsStream(certificate.replace("classpath:", ""));
                    } else {
                        certChainStream = new FileInputStream(certificate);
                    }

                    if (privateKey.startsWith("classpath:")) {
                        privateFileStream = Thread.currentThread().getContextClassLoader().getResourceAsStream(privateKey.replace("classpath:", ""));
                    } else {
                        privateFileStream = new FileInputStream(privateKey);
                    }
                    
                    FileUtils.copyInputStreamToFile(certChainStream, new File(PlatformConstants.CERT_SERVER[i]));
                    FileUtils.copyInputStreamToFile(privateFileStream, new File(PlatformConstants.CERT_SERVER_PRIVATE[i]));
                } finally {
                    // Each stream is closed on its own and close errors are swallowed, so one
                    // failed close does not skip the other.
                    if (privateFileStream != null) {
                        try {
                            privateFileStream.close();
                        } catch (Throwable e) {
                            //continue
                        }
                    }

                    if (certChainStream != null) {
                        try {
                            certChainStream.close();
                        } catch (Throwable e) {
                            //continue
                        }
                    }
                }
            }
        } catch (Throwable t) {
            // Wraps any failure, checked or not, so init fails with an unchecked exception.
            throw new RuntimeException(t);
        }
    }
    
    /**
     * Same index pairing as the APR copy. Each pair becomes keystore CERT_KEYSTORE[i] under
     * KEY_ENTRY. Exceptions from CertificateUtils pass through unwrapped.
     */
    private void copyKeystoreSslFiles(String certificatePath, String privateKeyPath) {
        String[] certificates = certificatePath.split(",");
        String[] privateKeys = privateKeyPath.split(",");

        for (int i = 0; i < certificates.length; i++) {
            String certificate = certificates[i];
            String privateKey = privateKeys[i];

            CertificateUtils.createKeyStoreWith(PlatformConstants.KEY_ENTRY, "<KEYSTORE_PASSWORD>", PlatformConstants.CERT_KEYSTORE[i], certificate, privateKey, null, null);
        }
    }

    /**
     * Reconfigures only the first available secure connector of the first service. It uses the
     * relative certificate and key paths at index 0. A password is set only when non-empty, and a
     * chain file whenever one is non-null.
     */
    public void replaceAprSecureConnector(@N String sslCertKeyPassword, @N String sslCaCertPath) {
        boolean replaceSuccess = false;
        if (getServer() != null) {
            Service[] services = getServer().findServices();

            if (services != null && services.length > 0) {
                Connector[] connectors = services[0].findConnectors();

                if (connectors != null && connectors.length > 0) {
                    for (Connector connector : connectors) {
                        if (connector.getState().isAvailable() && connector.getSecure()) {
                            try {
                                // Stopped before attributes change so the restart picks them up.
                                // Any failure is rethrown wrapped, without restarting the
                                // connector.
                                connector.stop();
                                connector.setAttribute("SSLCertificateFile", PlatformConstants.CERT_SERVER_RELATIVE[0]);
                                connector.setAttribute("SSLCertificateKeyFile", PlatformConstants.CERT_SERVER_PRIVATE_RELATIVE[0]);
                                if (StringUtils.isNotEmpty(sslCertKeyPassword)) {
                                    connector.setAttribute("SSLPassword", sslCertKeyPassword);
                                }
                                if (sslCaCertPath != null) {
                                    connector.setAttribute("SSLCertificateChainFile", sslCaCertPath);
                                }
                                connector.start();
                                replaceSuccess = true;
                                break;
                            } catch (Throwable t) {
                                throw new RuntimeException(t);
                            }
                        }
                    }
                }
            }
        }

        // replaceSuccess is set only after a successful restart. A missing server, no services, or
        // no available secure connector all end here.
        if (!replaceSuccess) {
            throw new RuntimeException("Cannot find any secure connector to install new SSL certificate!");
        }
    }
    
    /**
     * Same connector search as the APR variant. Here the connector is pointed at KEYSTORE_PATH
     * with the fixed keystore password.
     */
    public void replaceSecureConnector() {
        boolean replaceSuccess = false;
        if (getServer() != null) {
            Service[] services = getServer().findServices();

            if (services != null && services.length > 0) {
                Connector[] connectors = services[0].findConnectors();

                if (connectors != null && connectors.length > 0) {
                    for (Connector connector : connectors) {
                        if (connector.getState().isAvailable() && connector.getSecure()) {
                            try {
                                connector.stop();
                                connector.setAttribute("keystoreFile", PlatformConstants.KEYSTORE_PATH);
                                connector.setAttribute("keystorePass", "<KEYSTORE_PASSWORD>");
                                connector.start();
                                replaceSuccess = true;
                                break;
                            } catch (Throwable t) {
                                throw new RuntimeException(t);
                            }
                        }
                    }
                }
            }
        }

        if (!replaceSuccess) {
            throw new RuntimeException("Cannot find any secure connector to install new SSL certificate!");
        }
    }
    
    @Autowired
    public CustomCatalina setUserdataSettingsService(UserdataSettingsService userdataSettingsService) {
        this.userdataSettingsService = userdataSettingsService;
        return this;
    }

    /**
     * Comma-separated list, paired by index with setPrivateKeyPath. Both must be set for the copy
     * path in checkCertificates.
     */
    public CustomCatalina setCertificatePath(String certificatePath) {
        this.certificatePath = certificatePath;
        return this;
    }

    public CustomCatalina setPrivateKeyPath(String privateKeyPath) {
        this.privateKeyPath = privateKeyPath;
        return this;
    }
    
    public CustomCatalina setCompanyName(String companyName) {
        this.companyName = companyName;
        return this;
    }
}
