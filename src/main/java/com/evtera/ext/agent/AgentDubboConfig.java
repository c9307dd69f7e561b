package com.evtera.ext.agent;

import java.util.StringTokenizer;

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
		StringTokenizer st = new StringTokenizer(val, ",");
		this.configProtocol = st.nextToken().trim();// 协议,ConfigCenterConfig-Protocol
		this.configAddress = st.nextToken().trim();
		this.configUsername = st.nextToken().trim();
		this.configPassword = st.nextToken().trim();
		this.configTimeout = st.nextToken().trim();
		this.configGroup = st.nextToken().trim();
		this.configNamespace = st.nextToken().trim();
		// 2.注册中心配置拆分
		this.registerProtocol = st.nextToken().trim();// 协议
		this.registerAddress = st.nextToken().trim();
		this.registerUsername = st.nextToken().trim();
		this.registerPassword = st.nextToken().trim();
		this.registerTimeout = st.nextToken().trim();
		this.registerGroup = st.nextToken().trim();
		// 3.Dubbo Protocol
		this.rpcProtocol = st.nextToken().trim();// RPC通讯Protocol
	}

}
