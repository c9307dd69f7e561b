/*
 * Installs, starts and connects minicap and minitouch on one Android device over adb.
 * initialMinicap checks ps output for running processes, pushes the binaries and a matching
 * minicap.so when needed, tests support, and then calls startTouch. startTouch launches minitouch,
 * finds or creates an adb forward and opens a ConnectMinitouch for the device. run starts minicap
 * at the requested real and virtual sizes and forwards a local port to it. finish removes that
 * forward and kills the process. Static state shared by all instances holds the binary-name map,
 * the next local port to try, and per-device forward ports kept in files named by an MD5 of the
 * device id.
 */
package com.auto.app.noMix;

import com.alibaba.fastjson.JSON;
import com.android.ddmlib.IDevice;
import com.pridevik.MyLogger;
import com.neovisionaries.common.Device;

import java.io.File;
import java.io.FileOutputStream;
import java.math.BigInteger;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.SocketAddress;
import java.security.MessageDigest;
import java.util.HashMap;
import java.util.StringTokenizer;

import javax.swing.JLabel;

import test.Demo;

public class MiniCapUtil {
	private final MyLogger logger=MyLogger.getLogger(MiniCapUtil.class);
	
	public static final String ABIS_ARM64_V8A = "arm64-v8a";
	public static final String ABIS_ARMEABI_V7A = "armeabi-v7a";
	public static final String ABIS_X86 = "x86";
	public static final String ABIS_X86_64 = "x86_64";

	/**
	 * Holds binary names per device. The device id is the key for minicap, and the id plus "m" is
	 * the key for minitouch. getMinicapName and getMinitouchName fall back to the plain names when
	 * no entry exists.
	 */
	public static HashMap<String,String> map=new HashMap<String, String>();
	
	private static Object syn=new Object();
	/**
	 * Next port for getMinicapPort to try, guarded by syn. Each allocation advances it by two.
	 */
	private static int minicapPort=1717;

	private IDevice device;

	private String ABI_COMMAND = "ro.product.cpu.abi";
	private String SDK_COMMAND = "ro.build.version.sdk";
	private String MINICAP_BIN = "minicap";
	private String MINITOUCH_BIN = "minitouch";
	private String MINICAP_NOPIE = "minicap-nopie";
	private String MINITOUCH_NOPIE = "minitouch-nopie";
	private String MINICAP_SO = "minicap.so";
	JLabel desLabel;
	int virtualW;
	int virtualH;
	int width;
	int height;
	boolean finish=false;
	ADBManage adbManage;
	Device item;

	public MiniCapUtil(IDevice device,Device item,ADBManage adbManage,int width,int height){
		this.device=device;
		this.adbManage=adbManage;
		this.item=item;
		this.width=width;
		this.height=height;
	}

	public MiniCapUtil(ADBManage adbManage,IDevice device,Device item,JLabel desLabel,
			int width,int height,int virtualW,int virtualH) {
		this.adbManage=adbManage;
		this.device=device;
		this.item=item;
		this.desLabel=desLabel;
		this.width=width;
		this.height=height;
		this.virtualW=virtualW;
		this.virtualH=virtualH;
	}
	
	String MINITOUCH_FILE = null;
	String MINICAP_FILE = null;

	public void initialMinicap(){
		try{
			// A non-empty marker file, named by the MD5 of the device id, turns off setup for that
			// device.
			File f=new File("conf/nominicap/"+MiniCapUtil.getMD5(item.getId()));
			if(f.exists() && f.length()>0) {//不自动安装
				item.setMinicap(0);
				return;
			}
		}catch (Exception e) {}
		
		String command =adbManage.getPsCmd(item, null)+" | grep minicap";
		String output = adbManage.executeShellCommand(device,command);
		logger.info("grep minicap:"+output);
		boolean existTouch=false;
		boolean existMinicap=false;
		// A process counts as running only when the ps output ends in the binary name. The text
		// from the last "minicap" onward becomes the name later used to launch it, so a running
		// nopie build keeps its name.
		if(output!=null && (output.trim().endsWith("minicap")||output.trim().endsWith(MINICAP_NOPIE))){
			logger.error("exist minicap");
			item.setMinicap(1);
			PhoneConfig.updateMinicap.add(item);
			existMinicap=true;
			int loc=output.lastIndexOf("minicap");
			if(loc>0)
				map.put(item.getId(), output.substring(loc).trim());
		}
		
		command =adbManage.getPsCmd(item, null)+" | grep minitouch";
		output = adbManage.executeShellCommand(device,command);
		logger.info("grep minitouch:"+output);
		if(output!=null && (output.trim().endsWith("minitouch")||output.trim().endsWith(MINITOUCH_NOPIE))){
			logger.error("exist minitouch");
			existTouch=true;
			int loc=output.lastIndexOf("minitouch");
			if(loc>0)
				map.put(item.getId()+"m", output.substring(loc).trim());
		}
		if(existTouch && existMinicap){//启动touch socket
			startTouch(existTouch);
			return;
		}
		// Without a local minicap directory there is nothing to push, so the device is marked as
		// unsupported.
		if(existMinicap==false && new File("minicap").exists()==false){//不进行自动安装，有系统进程就不处理
			item.setMinicap(0);
			closeMinitouch();
			return;
		}
		
		// Busy-polls the property for up to five seconds, then returns silently if it is still
		// null.
		long expires=System.currentTimeMillis()+5000;
		String abi =null;
		for(;abi==null && System.currentTimeMillis()<expires;){
			abi = device.getProperty(ABI_COMMAND);
			if(abi!=null)
				break;
		}
		if(abi==null)
			return;
		String sdk = device.getProperty(SDK_COMMAND);
	    // A null or non-numeric sdk makes Integer.valueOf throw out of this method.
	    int sdk1 = Integer.valueOf(sdk);
	    if(sdk1<16){
	        MINITOUCH_FILE = MINITOUCH_NOPIE;
	        MINICAP_FILE  =   MINICAP_NOPIE;
	    }else{
	        MINITOUCH_FILE = MINITOUCH_BIN;
	        MINICAP_FILE = MINICAP_BIN;
	    }
	    // Overwrites any names recorded from ps, so launch commands use the build chosen here.
	    map.put(item.getId(), MINICAP_FILE);
	    map.put(item.getId()+"m", MINITOUCH_FILE);
		
		logger.info("abi:"+abi+", sdk:"+sdk);
		File minicapSoFile = new File("minicap"+File.separator+"shared"+File.separator+"android-"+sdk+File.separator+abi+File.separator+MINICAP_SO);
		// Falls back to older API folders. For example, sdk 29 with no android-29 folder tries 28,
		// 27 and so on down to 16, and stops at the first folder that exists.
		if(minicapSoFile.exists()==false){
			while(sdk1>16){
				sdk1--;
				minicapSoFile = new File("minicap"+File.separator+"shared"+File.separator+"android-"+sdk1+File.separator+abi+File.separator+MINICAP_SO);
				if(minicapSoFile.exists())
					break;
			}
			
			if(minicapSoFile.exists()==false) {
				item.setMinicap(0);
				closeMinitouch();
				logger.error("can't find minicap sdk = "+sdk);
				return;
			}
		}
		
		command ="ls -l "+adbManage.getDir(device.getSerialNumber(),true)+"minicap.so";
		output = adbManage.executeShellCommand(device,command);
		// Pushing happens only when the device has no minicap.so. Each binary is pushed only if
		// its process is not already running, and push errors are just logged.
		if(output==null || output.indexOf("minicap")<0 || output.indexOf("such file")>0){
			File minicapBinFile = new File("minicap"+File.separator+"bin"+File.separator+abi+File.separator+MINICAP_FILE);
			File minitouchBinFile = new File("minitouch"+File.separator+abi+File.separator+MINITOUCH_FILE);
			logger.info("minicap="+minicapBinFile+"\n"+minitouchBinFile+"\n"+minicapSoFile);
			try {
				if(!existMinicap) {
					device.pushFile(minicapBinFile.getAbsolutePath(), adbManage.getDir(device.getSerialNumber(),true)+MINICAP_FILE);
					device.pushFile(minicapSoFile.getAbsolutePath(), adbManage.getDir(device.getSerialNumber(),true)+MINICAP_SO);
					adbManage.executeShellCommand(device,"chmod 777 "+adbManage.getDir(device.getSerialNumber(),true)+MINICAP_FILE);
				}
				if(!existTouch) {
					device.pushFile(minitouchBinFile.getAbsolutePath(), adbManage.getDir(device.getSerialNumber(),true)+MINITOUCH_FILE);
					adbManage.executeShellCommand(device,"chmod 777 "+adbManage.getDir(device.getSerialNumber(),true)+MINITOUCH_FILE);
				}
			}catch (Exception e) {
				logger.error("", e);
			}
		}
		// The -t support test runs only when minicap was not already running.
		if(existMinicap==false && isSupport()==false){//不支持minicap
			item.setMinicap(0);
			logger.error("can't support minicap");
			closeMinitouch();
			return;
		}else{
			item.setMinicap(1);
			PhoneConfig.updateMinicap.add(item);
		}
		
		startTouch(existTouch);
	}

	/**
	 * Requires a local minitouch directory. Runs on its own thread, so the caller is not blocked
	 * by the launch, the polling or the socket connect.
	 */
	private void startTouch(final boolean existTouch){
		if(new File("minitouch").exists()==false)
			return;
		new Thread(new Runnable() {
			public void run() {
				try{
					if(!existTouch) {
						// The launcher thread clears ok[0] when the blocking minitouch command
						// returns, which ends the polling loop early.
						final boolean ok[]=new boolean[1];	ok[0]=true;
						new Thread(new Runnable() {
							@Override
							public void run() {
								logger.info("start minitouch");
								String result= adbManage.executeShellCommandByCmd(device,adbManage.getDir(device.getSerialNumber(),false)+"/"+getMinitouchName(), true,true);
								logger.info("finish minitouch: "+ result);
								ok[0]=false;
								if(result !=null && result.indexOf("Permission")>=0) {

									return;
								}
							}
						}).start();
						boolean startOk=false;
						try{
							Thread.sleep(1000);
							// After a one-second grace period, ps is polled once a second for up
							// to five seconds. If minitouch never shows up, touch is set to 0.
							long expires=System.currentTimeMillis()+5000;
							String command =adbManage.getPsCmd(item, null)+" | grep minitouch";

							for(;System.currentTimeMillis()<expires &&ok[0];) {
								String output = adbManage.executeShellCommand(device,command);
								if(output!=null && output.indexOf("minitouch")>=0) {
									startOk=true;
									break;
								}
								Thread.sleep(1000);
							}
						}catch (Exception e) {
							logger.error("", e);
						}
						if(!startOk){
							item.setTouch(0);
							return;
						}
					}
					logger.info("read minitouch forward: ");
					String result= adbManage.executeShellCommandByCmd(device,"forward --list", false,false);
					logger.info("read minitouch: "+ result);
					if(result!=null && result.trim().length()>0){
						StringTokenizer st = new StringTokenizer(result, "\n");
						for(;st.hasMoreTokens();){
							String line=st.nextToken().trim();
							if(line.length()==0)
								continue;
							// For a listed line such as "serial tcp:1718 localabstract:minitouch",
							// loc points at "tcp:", endLoc is the following space, and the
							// substring yields 1718. If no space follows, the first "l" after the
							// prefix ends the number.
							if(line.indexOf("minitouch")>0 && line.indexOf(device.getSerialNumber())>=0) {
								int loc=line.indexOf("tcp:");
								if(loc>0) {
									int endLoc=line.indexOf(" ", loc+3);
									if(endLoc <0)
										endLoc=line.indexOf("l", loc+3);
									try{
										startSocket(Integer.valueOf(line.substring(loc+4, endLoc).trim()));
										return;
									}catch (Exception e) {
										logger.error("", e);
									}
								}
							}
						}
					}

					// No matching forward exists, so a free local port is allocated and forwarded
					// to the abstract minitouch socket.
					int port=getMinicapPort();
					device.createForward(port, "minitouch", IDevice.DeviceUnixSocketNamespace.ABSTRACT);
					startSocket(port);
					logger.info("minitouch forword port: "+ port);
				}catch (Exception e) {
					logger.error("", e);
				}
			}}).start();
	}
	/**
	 * Closes any earlier connection for this device before replacing it, and records the port on
	 * the item before connecting.
	 */
	private void startSocket(int port){
		ConnectMinitouch touch=PhoneConfig.minitouch.get(item.getId());
		if(touch!=null)
			touch.finish();
		item.setTouch(port);
		try{
			touch=new ConnectMinitouch(item, "127.0.0.1", port);
			// run is called directly, so the connect finishes on this thread before the object is
			// registered.
			touch.run();
			PhoneConfig.minitouch.put(item.getId(), touch);
		}catch (Exception e) {
			logger.error("", e);
		}
		if(new File("printinfo").exists())
			logger.info("minitouch socket: "+JSON.toJSONString(PhoneConfig.minitouch));
	}

	/**
	 * Resets the minicap port to 0 first, so the item only shows a port once a forward is known.
	 */
	public void run() {
		long start=System.currentTimeMillis();
		
		item.setPort(0);//MINICAP 端口
		boolean auto=false;
		boolean ok=false;
		String command =adbManage.getPsCmd(item, null)+" | grep minicap";
		String output = adbManage.executeShellCommand(device,command);
		String dir=adbManage.getDir(device.getSerialNumber(),false);
		if(output==null || output.indexOf("minicap")<0) {//没有运行中的minicap进程
			// With width 1080, height 1920, virtualW 540 and virtualH 960, the flag becomes "-P
			// 1080x1920@540x960/0".
			String MINICAP_START_COMMAND= "LD_LIBRARY_PATH="+dir+" "+dir+"/"+getMinicapName()+" -P %s@%s/0";
			final String startCommand =String.format(MINICAP_START_COMMAND,  width+"x"+height, virtualW+"x"+virtualH);		

			new Thread(new Runnable() {
				@Override
				public void run() {
					logger.info("start minicap: " + startCommand );
					String result= adbManage.executeShellCommandByCmd(device,startCommand, true,true);
					logger.info("finish minicap: " + result );
				}
			}).start();
			try{
				Thread.sleep(1000);
				// Polls ps once a second for up to ten seconds after a one-second wait.
				long expires=System.currentTimeMillis()+10000;

				for(;System.currentTimeMillis()<expires;) {
					output = adbManage.executeShellCommand(device,command);
					if(output!=null && output.indexOf("minicap")>=0) {
						ok=true;
						break;
					}
					Thread.sleep(1000);
				}
			}catch (Exception e) {
				logger.error("", e);
			}
			auto=true;
		}else if(output !=null && (output.trim().endsWith("minicap")||output.trim().endsWith(MINICAP_NOPIE))){
			ok=true;
		}
		if(!ok){
			logger.error("can't start minicap");
			if(desLabel!=null)
				desLabel.setText("can't start minicap");
		}else{
			boolean forward=false;
			// Only a minicap this code did not launch may already have a forward. A matching
			// "forward --list" line is parsed the same way as for minitouch.
			if(!auto){//有原来的服务，查看是不是已经和本地建立关系
				logger.info("read minicap forward: ");
				String result= adbManage.executeShellCommandByCmd(device,"forward --list", false,false);
				logger.info("finish minicap: "+ result);
				if(result!=null && result.trim().length()>0){
					StringTokenizer st = new StringTokenizer(result, "\n");
					for(;st.hasMoreTokens();){
						String line=st.nextToken().trim();
						if(line.length()==0)
							continue;
						if(line.indexOf("minicap")>0 && line.indexOf(device.getSerialNumber())>=0) {
							int loc=line.indexOf("tcp:");
							if(loc>0) {
								int endLoc=line.indexOf(" ", loc+3);
								if(endLoc <0)
									endLoc=line.indexOf("l", loc+3);
								try{
									item.setPort(Integer.valueOf(line.substring(loc+4, endLoc).trim()));
									saveForwardPort(item.getId(),item.getPort());
									forward=true;
								}catch (Exception e) {
									logger.error("", e);
								}
							}
						}
					}
				}
			}
			// The port is saved to its file before the forward is created, so finish can still
			// find it through readForwardPort.
			if(!forward){
				try{
					int port=getMinicapPort();
					saveForwardPort(item.getId(),port);
					device.createForward(port, "minicap", IDevice.DeviceUnixSocketNamespace.ABSTRACT);
					item.setPort(port);
				}catch (Exception e) {
					logger.error("", e);
					if(desLabel!=null)
						desLabel.setText("can't start minicap");
				}
			}
		}
		logger.info("start minicap time = "+(System.currentTimeMillis()-start));
	}
	
	private void closeMinitouch() {
		ConnectMinitouch touch=PhoneConfig.minitouch.get(item.getId());
		if(touch!=null)
			touch.finish();
	}

	/**
	 * A port of 0 or less means the item has no port, so the port saved in the file is used
	 * instead. Nothing happens if that is also 0.
	 */
	private void removeMinicap(int port){
		try{
			if(port<=0)
				port=readForwardPort(item.getId());
			if(port>0)
				device.removeForward(port, "minicap", IDevice.DeviceUnixSocketNamespace.ABSTRACT);
		}catch (Exception e) {
			logger.error("", e);
		}
	}

	/**
	 * Runs minicap with -t at half the real size, for example 1080x1920@540x960/0. Support means
	 * the output ends in "OK".
	 */
	public boolean isSupport(){
		String dir=adbManage.getDir(device.getSerialNumber(),false);
		String SUPPORT_COMMAN = "LD_LIBRARY_PATH="+dir+" "+dir+"/"+getMinicapName()+" -P %s@%s/0 -t";
		String supportCommand =String.format(SUPPORT_COMMAN, width+"x"+height, width/2+"x"+height/2);
		String output= adbManage.executeShellCommand(device,supportCommand);
		if(output !=null && output.trim().endsWith("OK")){
			return true;
		}
		return false;
	}
	
	private String getMinicapName(){
		String name = map.get(item.getId());
		if(name==null)
			name="minicap";
		return name;
	}
	private String getMinitouchName(){
		String name = map.get(item.getId()+"m");
		if(name==null)
			name="minitouch";
		return name;
	}
	/**
	 * Works only once per instance because of the finish flag. A conf/nokillminicap file leaves
	 * both the forward and the process in place.
	 */
	public void finish(){
		if(finish)
			return;
		finish=true;
		
		if(!new File("conf/nokillminicap").exists()){
			try{
				removeMinicap(item.getPort());
				killMinicap();
			}catch (Exception e) {
				logger.error("", e);
			}
		}
	}
	
	private void killMinicap(){
		String output=adbManage.executeShellCommand(device,adbManage.getPsCmd(item, null)+" | grep minicap");
		if(output!=null && output.length()>0) {
			// adbManage.getPid extracts the pid from the ps output. Nothing is killed when it
			// returns null.
			String pid=adbManage.getPid(output, 0,null);
			if(pid!=null) {
				adbManage.executeShellCommand(device,"kill -9 "+pid);
			}
		}
	}
	
	public static int getMinicapPort() {
		synchronized (syn) {
			for(;;) {
				int temp=minicapPort;
				minicapPort+=2;
				try{
					Socket socket= new Socket();
					SocketAddress remote = new InetSocketAddress("127.0.0.1", temp);
					socket.connect(remote, 1000);
					socket.close();
				}catch (Exception e) {
					return temp;
				}
			}
		}
	}

	/**
	 * Returns 0 if anything fails, such as a missing file or non-numeric content.
	 */
	public static int readForwardPort(String name) {
		try {
			String file=MiniCapUtil.getMD5(name);
			return Integer.valueOf(new String(Demo.getDataFromFile(new File("logs/deivces/"+file))));
			}catch (Exception e) {}
		return 0;
	}
	public static void saveForwardPort(String name,int port) {
		try {
			String file=MiniCapUtil.getMD5(name);
			File f=new File("logs/deivces");
			if(!f.exists())
				f.mkdir();
			// Errors are swallowed, so a failed save later shows up as port 0 from
			// readForwardPort.
			saveDataToFile("logs/deivces/"+file, (port+"").getBytes());
		}catch (Exception e) {}
	}
	public static void deleteForwardPort(String name) {
		try {
			String file=MiniCapUtil.getMD5(name);
			File f=new File("logs/deivces/"+file);
			// deleteOnExit only schedules the removal, so the file stays until the JVM exits.
			f.deleteOnExit();
		}catch (Exception e) {}
	}
	public static String getMD5(String value) throws Exception {
		MessageDigest md = MessageDigest.getInstance("MD5");
		md.update(value.getBytes());
		// BigInteger drops leading zeros, so the hex name can be shorter than 32 characters. The
		// same id always maps to the same name.
		String md5 = new BigInteger(1, md.digest()).toString(16);
		return md5;
	}
	/**
	 * Null data writes nothing. Data is written in chunks of at most 8192 bytes, so 20000 bytes go
	 * out as 8192, 8192 and 3616. Errors are swallowed after closing the stream.
	 */
	public static void	saveDataToFile(String filename, byte[] data) {
		FileOutputStream file_out = null;
		try {
		if (data == null) {
			return;
		}
		file_out = new FileOutputStream(filename);
		int sendLen = 0;
		int len = 0;
		for (; sendLen < data.length;) {
			if ((data.length - sendLen) >= 8192)
				len = 8192;
			else
				len = data.length - sendLen;
			file_out.write(data, sendLen, len);
			file_out.flush();
			sendLen += len;
		}
		file_out.close();
		}catch (Exception e) {
			try {
				if (file_out != null)
					file_out.close();
			} catch (Exception e1) {
			}
		}
	}
	

}
