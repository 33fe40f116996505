/*
 * Sets up the bundle on start. It first points the static logging and provider helpers at the
 * bundle context, then finds host services through OSGi service trackers, configures one
 * SignModuleService, and registers that service as a ModuleService. Each lookup uses the service
 * if it is already present. Otherwise it adds a service listener that fills the service in on a
 * later REGISTERED event, so dependencies may appear after start has returned. Results land in
 * shared state: the ProviderManager provider, the LoggingPoint action, the TimeStampUtil address
 * and the CommonUtils and SignModuleService instances.
 */
package kz.synevik.ncamodule.osgi;

import java.util.Hashtable;
import java.util.function.Function;

import kz.gov.pki.osgi.layer.api.ModuleService;
import kz.gov.pki.osgi.layer.api.NCALayerService;
import kz.synevik.ncamodule.core.ProviderManager;
import kz.synevik.ncamodule.core.log.LoggingPoint;
import kz.synevik.ncamodule.core.utils.TimeStampUtil;
import kz.synevik.ncamodule.knca.BundleLog;
import kz.synevik.ncamodule.knca.BundleProvider;
import kz.synevik.ncamodule.knca.CommonUtils;
import kz.synevik.ncamodule.osgi.services.SignModuleService;
import kz.synevik.ncamodule.osgi.swing.SwingGuiService;

import org.osgi.framework.BundleActivator;
import org.osgi.framework.BundleContext;
import org.osgi.framework.InvalidSyntaxException;
import org.osgi.framework.ServiceEvent;
import org.osgi.framework.ServiceReference;
import org.osgi.service.log.LogService;
import org.osgi.util.tracker.ServiceTracker;

public class SynevikBundleActivator implements BundleActivator {

	/**
	 * These fields are written both in start and later from service-listener callbacks.
	 */
	LogService logService = null;
	NCALayerService ncaLayerService = null;

	@Override
	public void start(BundleContext context) throws Exception {

		// Each static context is assigned before the discover call on the same class.
		BundleLog.context = context;
		BundleLog.LOG.discoverLogService();
		BundleProvider.context = context;
		BundleProvider.KALKAN.discoverProviderService();

		// One CommonUtils instance is shared by both key-info lookups and the module service, so a
		// Function found later by a listener reaches the same object that serves requests.
		CommonUtils commonUtils = new CommonUtils();
		getKeyInfoService(context, commonUtils);
		getKeyInfoSetterService(context, commonUtils);

		SignModuleService moduleService = new SignModuleService();
		moduleService.setCommonUtils(commonUtils);
		// Taken from the bundle's own version and returned unchanged by the getModuleVersion
		// request.
		moduleService.setModuleVersion(context.getBundle().getVersion());
		getLogService(context, moduleService);
		getNCALayerService(context, moduleService);
		// The service is registered before the timestamp address and GUI service are set below.
		registerService(context, moduleService);
		// A framework property overrides the timestamp server address; when it is unset the
		// built-in default is used.
		String tspAddress = context.getProperty("kz.synevik.ncamodule.tsp");
		TimeStampUtil.setTimeStampServerAddress(tspAddress != null ? tspAddress : "http://tsp.pki.gov.kz/");
		setGuiService(moduleService);
	}

	/**
	 * Nothing is released here explicitly; when a bundle stops, the OSGi framework itself
	 * unregisters its services and removes its service listeners.
	 */
	@Override
	public void stop(BundleContext context) throws Exception {

	}

	/**
	 * The module property is attached so that service filters can select this particular
	 * ModuleService registration.
	 */
	private void registerService(BundleContext context, SignModuleService moduleService) {

		Hashtable<String, String> props = new Hashtable<>();
		props.put("module", "kz.synevik.NCAModule");
		context.registerService(ModuleService.class.getName(), moduleService, props);

	}

	/**
	 * Opens a tracker on LogService and takes its current service. If none is present yet, a
	 * listener filtered to the same objectClass waits for a registration. Until then
	 * SignModuleService.log drops every message and LoggingPoint keeps whatever action it had.
	 */
	@SuppressWarnings("unchecked")
	private void getLogService(BundleContext context, SignModuleService moduleService) throws InvalidSyntaxException {

		String logServiceFilter = "(objectClass=" + LogService.class.getName() + ")";
		ServiceTracker<LogService, LogService> logServiceTracker = new ServiceTracker<>(context,
				context.createFilter(logServiceFilter), null);
		logServiceTracker.open();
		logService = logServiceTracker.getService();

		if (logService == null) {
			// On the listener path, LoggingPoint is updated only for a non-null service, but the
			// module service is handed the value even when it is null.
			context.addServiceListener(e -> {
				if (e.getType() == ServiceEvent.REGISTERED) {
					logService = logServiceTracker.getService((ServiceReference) e.getServiceReference());
					if (logService != null) {
						LoggingPoint.setLogAction(x -> logService.log(LogService.LOG_DEBUG, x));
					}
					moduleService.setLogService(logService);
				}
			}, logServiceFilter);
		} else {
			moduleService.setLogService(logService);
			LoggingPoint.setLogAction(x -> logService.log(LogService.LOG_DEBUG, x));
		}
	}

	/**
	 * Finds the NCALayerService the same way and stores its provider in ProviderManager. signXml
	 * reads that provider, so XML signing relies on this lookup having completed.
	 */
	@SuppressWarnings("unchecked")
	private void getNCALayerService(BundleContext context, SignModuleService moduleService)
			throws InvalidSyntaxException {

		String filter = "(objectClass=" + NCALayerService.class.getName() + ")";
		ServiceTracker<NCALayerService, NCALayerService> ncaLayerServiceTracker = new ServiceTracker<>(context,
				context.createFilter(filter), null);

		ncaLayerServiceTracker.open();
		ncaLayerService = ncaLayerServiceTracker.getService();
		if (ncaLayerService == null) {
			context.addServiceListener(e -> {
				if (e.getType() == ServiceEvent.REGISTERED) {
					ncaLayerService = ncaLayerServiceTracker.getService((ServiceReference) e.getServiceReference());
					// Unlike the log path, the provider is read here without a null check on the
					// service.
					ProviderManager.setProvider(ncaLayerService.getProvider());
				}
			}, filter);
		} else {
			ProviderManager.setProvider(ncaLayerService.getProvider());
		}
	}

	/**
	 * The filter combines the Function objectClass with a module property. Only the Function
	 * published under that module name matches; a Function with another module value, such as the
	 * setKeyInfo one below, does not.
	 */
	@SuppressWarnings({ "unchecked" })
	private void getKeyInfoService(BundleContext context, CommonUtils commonUtils) throws Exception {

		String serviceFilter = "(&" + "(objectClass=" + Function.class.getName() + ")"
				+ "(module=kz.gov.pki.ncalayerservices.getKeyInfo)" + ")";
		ServiceTracker<Function, Function> keyInfoServiceTracker = new ServiceTracker<>(context,
				context.createFilter(serviceFilter), null);

		keyInfoServiceTracker.open();
		Function keyInfoService = keyInfoServiceTracker.getService();
		if (keyInfoService == null) {
			context.addServiceListener(e -> {
				if (e.getType() == ServiceEvent.REGISTERED) {
					// Each later REGISTERED event matching the filter replaces the function held
					// by CommonUtils.
					commonUtils.setKeyInfoServices(keyInfoServiceTracker.getService((ServiceReference) e.getServiceReference()));
				}
			}, serviceFilter);

		} else {
			commonUtils.setKeyInfoServices(keyInfoService);
		}
	}

	/**
	 * Same pattern as getKeyInfoService, but it matches the Function published under the
	 * setKeyInfo module name and stores it as the key-info setter.
	 */
	@SuppressWarnings({ "unchecked" })
	private void getKeyInfoSetterService(BundleContext context, CommonUtils commonUtils) throws Exception {

		String serviceFilter = "(&" + "(objectClass=" + Function.class.getName() + ")"
				+ "(module=kz.gov.pki.ncalayerservices.setKeyInfo)" + ")";
		ServiceTracker<Function, Function> keyInfoSetterServiceTracker = new ServiceTracker<>(context,
				context.createFilter(serviceFilter), null);

		keyInfoSetterServiceTracker.open();
		Function keyInfoSetterService = keyInfoSetterServiceTracker.getService();
		if (keyInfoSetterService == null) {
			context.addServiceListener(e -> {
				if (e.getType() == ServiceEvent.REGISTERED) {
					commonUtils.setKeyInfoSetterService(keyInfoSetterServiceTracker.getService((ServiceReference) e.getServiceReference()));
				}
			}, serviceFilter);

		} else {
			commonUtils.setKeyInfoSetterService(keyInfoSetterService);
		}
	}

	/**
	 * The Swing service supplies the password dialog that createKeyLoader opens when a request
	 * carries no password.
	 */
	private void setGuiService(SignModuleService moduleService) {
		moduleService.setGuiService(new SwingGuiService());
	}

}
