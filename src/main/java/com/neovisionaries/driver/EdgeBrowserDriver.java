/*
 * Starts Edge through a local edgedriver binary, sending HTTP and SSL traffic through a proxy at
 * localhost:proxyPort, then hands off to openBrowser.
 */
package com.neovisionaries.driver;

import com.pridevik.MyLogger;

import java.io.File;

import org.openqa.selenium.Proxy;
import org.openqa.selenium.edge.EdgeDriver;
import org.openqa.selenium.edge.EdgeOptions;

public class EdgeBrowserDriver extends BrowserDirver {
	
	private MyLogger logger = MyLogger.getLogger(EdgeBrowserDriver.class);
	
	@Override
	public boolean run() {
	
		try {
			EdgeOptions options = new EdgeOptions();
			Proxy proxy = new Proxy();
			proxy.setHttpProxy("localhost:"+proxyPort);
			proxy.setSslProxy("localhost:"+proxyPort);
			proxy.setProxyType(Proxy.ProxyType.MANUAL);
			options.setProxy(proxy);
			
			// Expected at workdir/driver/edgedriver, with .exe added when isWindows is 0; a
			// missing file fails before any driver is created.
			File driverFile = new File(workdir+File.separator+"driver"+File.separator+"edgedriver"+(isWindows==0?".exe":""));
			if (!driverFile.exists()) {
				logger.error("can't find " + driverFile.getAbsolutePath());
				return false;
			}
			
			// System properties are process-wide, so these paths apply to Edge drivers created
			// later in this JVM.
			System.setProperty("webdriver.edge.driver", driverFile.getAbsolutePath());
			System.setProperty("webdriver.edge.bin", dir);
			System.setProperty("webdriver.edge.driver.logfile", workdir+File.separator+"logs"+File.separator+"driver");
			
			
			driver = new EdgeDriver(options);
			
			openBrowser();
			
			return true;
         
		}
		catch (Exception ex) {
			// Records the message in error and returns false; doRun still reports success if the
			// driver was already assigned.
			logger.error("", ex);
			error = ex.getLocalizedMessage();
			return false;
		}
		catch (Error ex) {
			logger.error("", ex);
			error = ex.getLocalizedMessage();
			return false;
		}
          
          
           
        }
	
	
	
}
