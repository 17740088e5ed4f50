package cern.fesa.utils.service;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.context.ApplicationContext;
import org.springframework.context.support.ClassPathXmlApplicationContext;

/**
 * Serves the configured services: the release, repository, instantiation and database managers, the release
 * checker joined to them and the device configuration manager. They are declared in the Spring
 * application context {@value #CONTEXT}
 * on the class path, whose locations and repository URL come from the settings file
 * {@value #SETTINGS}; a system property of the same name overrides each setting. The context is
 * loaded once, on the first call.
 */
public class ServiceLocator {

	private static final Logger LOGGER = LoggerFactory.getLogger(ServiceLocator.class);

	/** The application context declaring the services, on the class path. */
	public static final String CONTEXT = "services.xml";

	/** The settings file that the context reads, on the class path. */
	public static final String SETTINGS = "services.properties";

	/** Loads the context on first use. */
	private static class Holder {
		static final ApplicationContext LOADED = load();

		private static ApplicationContext load() {
			LOGGER.debug("Loading services from {}", ServiceLocator.CONTEXT);
			return new ClassPathXmlApplicationContext(ServiceLocator.CONTEXT);
		}
	}

	/**
	 * @param type the type of the service, e.g. ReleaseManager.class
	 * @return the one configured service of that type
	 * @throws org.springframework.beans.BeansException if no service or more than one is of that
	 *         type, or the context cannot be loaded
	 */
	public static <T> T getService(Class<T> type) {
		return Holder.LOADED.getBean(type);
	}
}
