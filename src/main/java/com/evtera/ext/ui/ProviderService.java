/*
 * Keeps one live map per registry address, from each service interface name to its provider URLs,
 * filled by a wildcard subscription to the providers category. get returns the single instance for
 * an address. getProviders builds the registry URL from protocol, address and trimmed group,
 * subscribes again whenever that URL changes, and returns the interface names sorted.
 * findByService reads one interface's providers from the same map. The listener replaces an
 * interface's whole entry on each notification.
 */
package com.evtera.ext.ui;

import static org.apache.dubbo.common.constants.CommonConstants.ANY_VALUE;
import static org.apache.dubbo.common.constants.CommonConstants.CHECK_KEY;
import static org.apache.dubbo.common.constants.CommonConstants.CLASSIFIER_KEY;
import static org.apache.dubbo.common.constants.CommonConstants.ENABLED_KEY;
import static org.apache.dubbo.common.constants.CommonConstants.GROUP_KEY;
import static org.apache.dubbo.common.constants.CommonConstants.INTERFACE_KEY;
import static org.apache.dubbo.common.constants.CommonConstants.VERSION_KEY;
import static org.apache.dubbo.common.constants.RegistryConstants.CATEGORY_KEY;
import static org.apache.dubbo.common.constants.RegistryConstants.EMPTY_PROTOCOL;
import static org.apache.dubbo.common.constants.RegistryConstants.PROVIDERS_CATEGORY;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.apache.dubbo.common.URL;
import org.apache.dubbo.common.extension.ExtensionLoader;
import org.apache.dubbo.registry.NotifyListener;
import org.apache.dubbo.registry.Registry;
import org.apache.dubbo.registry.RegistryFactory;

/**
 * 注册中心里的服务提供者: 每个注册中心地址一个, 订阅所有服务的 providers
 */
public class ProviderService {
	/**
	 * One instance per address string; computeIfAbsent creates it at most once, even under
	 * concurrent calls.
	 */
	private static final ConcurrentHashMap<String, ProviderService> SERVICES = new ConcurrentHashMap<>();

	private static final URL SUBSCRIBE_URL = new URL("admin", "127.0.0.1", 0, "", INTERFACE_KEY, ANY_VALUE, GROUP_KEY,
			ANY_VALUE, VERSION_KEY, ANY_VALUE, CLASSIFIER_KEY, ANY_VALUE, CATEGORY_KEY, PROVIDERS_CATEGORY, ENABLED_KEY,
			ANY_VALUE, CHECK_KEY, String.valueOf(false));

	/** 服务接口名 -> (提供者URL串 -> 提供者URL) **/
	private volatile Map<String, Map<String, URL>> providers = new ConcurrentHashMap<>();
	private Registry registry;
	private NotifyListener listener;
	/** 注册中心是按哪个协议和分组建的 **/
	private String registryUrl;

	private static NotifyListener listener(Map<String, Map<String, URL>> providers) {
		return urls -> {
			Map<String, URL> map = new LinkedHashMap<>();
			String service = null;
			for (URL url : urls) {
				service = url.getServiceInterface();
				if (!EMPTY_PROTOCOL.equals(url.getProtocol())) {
					map.put(url.toFullString(), url);
				}
			}
			if (service == null) {
				return;
			}
			if (map.isEmpty()) {
				providers.remove(service);
			} else {
				providers.put(service, map);
			}
		};
	}

	public static ProviderService get(String addr) {
		return SERVICES.computeIfAbsent(addr, key -> new ProviderService());
	}

	/**
	 * 有提供者的服务接口名
	 */
	public synchronized List<String> getProviders(String protocol, String addr, String group, String path) {
		URL url = URL.valueOf(protocol + "://" + addr);
		if (group != null && group.trim().length() > 0) {
			url = url.addParameter(GROUP_KEY, group.trim());
		}
		// The first call always subscribes because registryUrl starts null. providers is swapped
		// only after subscribe returns. An old listener writes only to the map it captured.
		if (!url.toFullString().equals(registryUrl)) {
			// 协议或分组变了: 按新的重新订阅
			if (registry != null) {
				registry.unsubscribe(SUBSCRIBE_URL, listener);
			}
			Map<String, Map<String, URL>> found = new ConcurrentHashMap<>();
			registry = ExtensionLoader.getExtensionLoader(RegistryFactory.class).getAdaptiveExtension().getRegistry(url);
			listener = listener(found);
			registry.subscribe(SUBSCRIBE_URL, listener);
			providers = found;
			registryUrl = url.toFullString();
		}
		List<String> names = new ArrayList<>(providers.keySet());
		Collections.sort(names);
		return names;
	}

	/**
	 * 服务接口的提供者URL
	 */
	public Map<String, URL> findByService(String name) {
		return name == null ? null : providers.get(name);
	}
}
