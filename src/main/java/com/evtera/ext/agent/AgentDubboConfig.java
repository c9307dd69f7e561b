/*
 * Turns one comma-separated settings string into public fields that RunDubbo.callDubbo reads when
 * building a Dubbo reference. The string holds fourteen positions in fixed order: seven
 * config-center values, six registry values, then the RPC protocol. The field initializers are the
 * values in effect until setConfig runs.
 */
package com.evtera.ext.agent;

import java.util.Arrays;
import java.util.Iterator;

/**
 * Dubbo的RPC各项配置,格式转换类
 */
public class AgentDubboConfig {

	/**
	 * <b>配置中心数据</b>. 配置中心配置：协议,127.0.0.1:2181,用户名,密码,连接超时时间,Dubbo分组,命名空间
	 */
	public String configProtocol = "zookeeper";
	public String configAddress = "";
	public String configUsername = "";
	public String configPassword = "";
	public String configTimeout = "";
	public String configGroup = "";
	public String configNamespace = "";
	/**
	 * <b>注册中心数据</b>. 注册中心配置：协议,127.0.0.1:2181,用户名,密码,连接超时时间,Dubbo分组
	 */
	public String registerProtocol = "zookeeper";
	public String registerAddress = "";
	public String registerUsername = "";
	public String registerPassword = "";
	public String registerTimeout = "";
	public String registerGroup = "";
	/**
	 * <b>Dubbo的RPC通讯Protocol</b>. Dubbo的RPC通讯Protocol
	 */
	public String rpcProtocol = "";

	/**
	 * 初始化Dubbo配置信息 格式化字段 配置中心配置：协议,127.0.0.1:2181,用户名,密码,连接超时时间,Dubbo分组,命名空间 注册中心配置：协议,127.0.0.1:2181,用户名,密码,连接超时时间,Dubbo分组
	 *
	 * @param val 所有配置信息
	 */
	public void setConfig(String val) {
		// 1.配置中心配置拆分
		Iterator<String> st = Arrays.asList(val.split(",", -1)).iterator();// 空字段也占一位
		// Each next() takes the following position in order, so the field order must match the
		// string. With fewer than fourteen positions, next() throws NoSuchElementException after
		// the earlier fields are already overwritten. Extra positions are ignored.
		this.configProtocol = st.next().trim();// 协议,ConfigCenterConfig-Protocol
		this.configAddress = st.next().trim();
		this.configUsername = st.next().trim();
		this.configPassword = st.next().trim();
		this.configTimeout = st.next().trim();
		this.configGroup = st.next().trim();
		this.configNamespace = st.next().trim();
		// 2.注册中心配置拆分
		this.registerProtocol = st.next().trim();// 协议
		this.registerAddress = st.next().trim();
		this.registerUsername = st.next().trim();
		this.registerPassword = st.next().trim();
		this.registerTimeout = st.next().trim();
		// The registry group goes to RegistryConfig only when the registry protocol is neither
		// empty, "none" nor "simple".
		this.registerGroup = st.next().trim();
		// 3.Dubbo Protocol
		this.rpcProtocol = st.next().trim();// RPC通讯Protocol
	}

}
