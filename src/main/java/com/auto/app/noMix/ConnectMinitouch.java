/*
 * Keeps one TCP connection to a minitouch endpoint and writes text commands to it. run opens the
 * socket and publishes its stream, sendCmd writes to that stream, and finish drops the stream and
 * closes the socket.
 */
package com.auto.app.noMix;

import com.pridevik.MyLogger;
import com.neovisionaries.common.Device;

import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.SocketAddress;

public class ConnectMinitouch  extends Thread{
	final MyLogger logger = MyLogger.getLogger(ConnectMinitouch.class);
	Socket socket;
	private String ip;
	private int port;
	Device device;
	
	public ConnectMinitouch(Device device,String ip,int port){
		this.device=device;
		this.ip=ip;
		this.port=port;
	}
	public volatile OutputStream out;
	
	/**
	 * Returns false while out is unset, that is before run connects, after a failed connect or
	 * after finish. A failed write also tears the connection down.
	 */
	public boolean sendCmd(String cmd) {
		if(out==null) {
			return false;
		}
		logger.info("minitouch cmd: "+cmd);
		try {
			out.write(cmd.getBytes("utf-8"));
			out.flush();
		}catch (Exception e) {
			logger.error("", e);
			finish();
			return false;
		}
		return true;
	}
	public void run() {
		try {
			socket= new Socket();
			SocketAddress remote = new InetSocketAddress(ip, port);
			// Waits at most four seconds. On failure out stays null, so sendCmd rejects every
			// command.
			socket.connect(remote, 4000);
			out=socket.getOutputStream();
		}catch (Exception e) {
			logger.error("", e);
		}
	}

	boolean finish=false;
	public void finish() {
		try {
			out=null;
			socket.close();
		}catch (Exception e) {}
	}
}
