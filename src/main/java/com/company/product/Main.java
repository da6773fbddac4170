/*
 * Starts the back end in a fixed order: one UserdataSettingsService is built, the product and
 * database update check runs with it, and only then is the Spring context loaded on that same
 * instance. The context then supplies the CustomCatalina bean, which is started last. The settings
 * object is shared: the updater reads it, and createContext registers it as a bean and uses it to
 * resolve "$$key" values, so the update check runs to completion before any bean exists.
 */
package com.company.product;

import com.company.product.services.i18n.LangPlatform;
import com.company.product.services.settings.UserdataSettingsService;
import com.company.product.services.util.logging.AbstractLoggingService;
import com.company.product.updater.ProductUpdater;
import com.company.product.updater.database.DatabaseManagementService;
import com.company.product.utils.spring.ContextLoaderListener;
import com.company.product.utils.spring.CustomSettingsEditor;
import com.company.product.utils.tomcat.CustomCatalina;

import java.util.Properties;

import org.slf4j.Logger;
import org.springframework.context.support.FileSystemXmlApplicationContext;

/**
 * The start of the back end, run from the folder that holds userdata/ and tomcat/: updates the product and its
 * databases, loads the Spring context and serves it through Tomcat until stopped.
 */
public class Main {

	public static final String CONTEXT_CONFIG = "classpath:spring/application-context.xml";

	private static final Logger log = AbstractLoggingService.getLoggerByName(PlatformConstants.LOG_NAME_MAIN);

	public static void main(String[] args) {
		UserdataSettingsService settings = new UserdataSettingsService();
		new ProductUpdater(new DatabaseManagementService(settings), settings).checkAndUpdate();

		FileSystemXmlApplicationContext context = createContext(settings);
		// Closes the context when the JVM exits, so its beans shut down with the process.
		context.registerShutdownHook();
		// Set before Tomcat starts, so anything that reads this parent reference while the server
		// starts already sees this context.
		ContextLoaderListener.setParentContextRef(context);

		CustomCatalina catalina = context.getBean(CustomCatalina.class);
		catalina.addServerStartListener(() -> log.info(LangPlatform.get("main.started", catalina.getListeningUrl().getLocalUrl())));
		// Await is set before start() so that start keeps the main thread waiting until the server
		// stops.
		catalina.setAwait(true);
		catalina.start();
	}

	/**
	 * Loads the back end's Spring context with the settings as bean "userdataSettingsService" and "$$key" values
	 * read from them.
	 */
	public static FileSystemXmlApplicationContext createContext(UserdataSettingsService settings) {
		// false delays the refresh, so the post-processor below can be added before any bean is
		// created.
		FileSystemXmlApplicationContext context = new FileSystemXmlApplicationContext(new String[]{CONTEXT_CONFIG}, false);
		context.addBeanFactoryPostProcessor(beanFactory -> {
			beanFactory.registerSingleton("userdataSettingsService", settings);
			beanFactory.addPropertyEditorRegistrar(registry -> {
				// String and Properties bean values pass through a CustomSettingsEditor backed by
				// the settings; each type gets its own editor instance.
				registry.registerCustomEditor(String.class, new CustomSettingsEditor().setConfigHolder(settings));
				registry.registerCustomEditor(Properties.class, new CustomSettingsEditor().setConfigHolder(settings));
			});
		});
		context.refresh();
		return context;
	}
}
