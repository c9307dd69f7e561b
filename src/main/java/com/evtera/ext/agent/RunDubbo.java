/*
 * Invokes Dubbo services by interface and method name through generic proxies and keeps those
 * proxies for reuse. callDubbo reads optional tuning values from the "other" string and then looks
 * for a proxy in cacheMap. On a miss it builds a ReferenceConfig from AgentDubboConfig, using
 * either a direct URL or a registry, plus an optional config center. It obtains the proxy from the
 * shared ReferenceConfigCache and stores it in cacheMap. It then sets call attachments and calls
 * $invoke. destroy tears down both static caches.
 */
package com.evtera.ext.agent;

import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.StringTokenizer;
import java.util.concurrent.ConcurrentHashMap;

import org.apache.dubbo.config.ApplicationConfig;
import org.apache.dubbo.config.ConfigCenterConfig;
import org.apache.dubbo.config.ReferenceConfig;
import org.apache.dubbo.config.RegistryConfig;
import org.apache.dubbo.config.utils.ReferenceConfigCache;
import org.apache.dubbo.rpc.RpcContext;
import org.apache.dubbo.rpc.service.GenericService;

/**
 * 通过ReferenceConfigCache类调用Dubbo服务
 */
public class RunDubbo {

    /**
     * The third field of "other" indexes this array, so 1 selects failover.
     */
    static String[] cuStrings = {"failfast", "failover", "failsafe", "failback", "forking"};

    /**
     * The fourth field of "other" indexes this array, so 0 selects random.
     */
    static String[] loadbalance = {"random", "roundrobin", "leastactive", "consistenthash"};

    /**
     * Assigned on every cache miss and set back to null by destroy.
     */
    static ReferenceConfigCache cache;

    static ConcurrentHashMap<String, GenericService> cacheMap = new ConcurrentHashMap<String, GenericService>();

    public static Object callDubbo(String[] parameterTypes, Object[] parameterValues, AgentDubboConfig config,
            String interfaces, String method, int responseTimeout, String other, boolean isScripter, String attachment)
            throws Exception {
        int retry = 0;
        int cons = 1;
        int cluster = 0;
        int load = 0;
        String group = null;
        String version = null;
        // "other" is retries,connections,clusterIndex,loadbalanceIndex,group[,version]. For
        // example, "2,3,1,0,g1,1.0.0" gives retries 2, connections 3, failover, random, group g1
        // and version 1.0.0. If parsing fails partway, values parsed before the failure stay and
        // the rest keep their defaults.
        if (other != null && other.length() > 0) {
            try {
                Iterator<String> st = Arrays.asList(other.split(",", -1)).iterator();
                retry = Integer.valueOf(st.next());
                cons = Integer.valueOf(st.next());
                cluster = Integer.valueOf(st.next());
                load = Integer.valueOf(st.next());
                group = st.next().trim();
                if (st.hasNext()) {
                    version = st.next().trim();
                }
            } catch (Exception e) {
            }
        }
        // A null group or version becomes the text "null" in the key. Config fields other than
        // registerAddress are not part of the key, so changing them still reuses the cached proxy.
        String key = config.registerAddress + interfaces + group + version;
        GenericService genericService = cacheMap.get(key);
        if (genericService == null) {
            ReferenceConfig<GenericService> reference = new ReferenceConfig<GenericService>();
            ApplicationConfig application = new ApplicationConfig("DubboProtocol");
            reference.setApplication(application);
            RegistryConfig registry = null;
            String rpcProtocol = config.rpcProtocol.replaceAll("://", "");
            String protocol = config.registerProtocol;
            String address = config.registerAddress;
            Integer registryTimeout = null;
            try {
                if (config.registerTimeout != null && config.registerTimeout.trim().length() > 0) {
                    registryTimeout = Integer.valueOf(config.registerTimeout.trim());
                }
            } catch (NumberFormatException e) {
            }
            if ((protocol == null) || (protocol.length() == 0) || ("none".equalsIgnoreCase(protocol))) {
                StringBuffer sb = new StringBuffer();
                sb.append(rpcProtocol).append("://").append(address).append("/").append(interfaces);
                reference.setUrl(sb.toString());
            } else {
                // With "simple", only the registry address is set.
                if ("simple".equalsIgnoreCase(protocol)) {
                    registry = new RegistryConfig();
                    registry.setAddress(address);
                    reference.setProtocol(rpcProtocol);
                    reference.setRegistry(registry);
                } else {
                    registry = new RegistryConfig();
                    registry.setProtocol(protocol);
                    registry.setGroup(config.registerGroup);
                    registry.setAddress(address);
                    if (registryTimeout != null) {
                        registry.setTimeout(registryTimeout.intValue());
                    }
                    reference.setProtocol(rpcProtocol);
                    reference.setRegistry(registry);
                }
            }
            // Any failure here, including a non-numeric timeout in Long.valueOf, is rethrown with
            // a "ConfigCenterConfig Error" prefix.
            try {
                if (config.configAddress != null && config.configAddress.length() > 0) {
                    ConfigCenterConfig configCenter = new ConfigCenterConfig();
                    configCenter.setProtocol(config.configProtocol);
                    configCenter.setGroup(config.configGroup);
                    configCenter.setNamespace(config.configNamespace);
                    configCenter.setAddress(config.configAddress);
                    if (config.configTimeout != null && config.configTimeout.length() > 0) {
                        configCenter.setTimeout(Long.valueOf(config.configTimeout));
                    }
                    reference.setConfigCenter(configCenter);
                }
            } catch (Exception e) {
                throw new Exception("ConfigCenterConfig Error: " + e.getMessage());
            }
            reference.setInterface(interfaces);
            // An out-of-range cluster or loadbalance index throws, and the catch then skips every
            // setting after that point.
            if (other != null && other.length() > 0) {
                try {
                    reference.setRetries(Integer.valueOf(retry));
                    // When isScripter is true, connections is forced to 1 whatever the "other"
                    // string says.
                    reference.setConnections(isScripter ? 1 : cons);
                    reference.setCluster(cuStrings[cluster]);
                    reference.setLoadbalance(loadbalance[load]);
                    // The literal text "null", in any case, counts as absent.
                    if (group != null && group.length() > 0 && (!"null".equalsIgnoreCase(group))) {
                        reference.setGroup(group);
                    }
                    if (version != null && version.length() > 0 && (!"null".equalsIgnoreCase(version))) {
                        reference.setVersion(version);
                    }
                } catch (Exception e) {
                }
            }
            // responseTimeout is in seconds, so 5 becomes 5000 ms.
            reference.setTimeout(responseTimeout * 1000);
            reference.setAsync(false);
            reference.setGeneric(true);
            cache = ReferenceConfigCache.getCache();
            // The cache returns a proxy for an equivalent reference it already holds, or builds a
            // new one.
            genericService = cache.get(reference);
            if (genericService == null) {
                throw new Exception("GenericService is null: " + interfaces);
            }
            cacheMap.put(key, genericService);
        }
        // A null parameterTypes only fills the cache and returns null without invoking the method.
        if (parameterTypes == null) {
            return null;
        }
        if ((attachment != null) && (attachment.length() > 0)) {
            // Tokens split on the backtick alternate key and value, so "k1`v1`k2" gives {k1=v1,
            // k2=""}.
            StringTokenizer st = new StringTokenizer(attachment, "`");
            HashMap<String, String> map = new HashMap<String, String>();
            while (st.hasMoreTokens()) {
                map.put(st.nextToken().trim(), st.hasMoreTokens() ? st.nextToken().trim() : "");
            }
            // Attachments go on the current thread's RpcContext, so they must be set right before
            // $invoke.
            RpcContext.getContext().setAttachments(map);
        }
        Object result = genericService.$invoke(method, parameterTypes, parameterValues);

        return result;
    }

    /**
     * Destroys the cached references and clears cacheMap, so the next callDubbo rebuilds its
     * proxy.
     */
    public static void destroy() {
        if (cache != null) {
            try {
                cache.destroyAll();
            } catch (Exception e) {
                e.printStackTrace();
            }
            cache = null;
        }
        cacheMap.clear();
    }

}
