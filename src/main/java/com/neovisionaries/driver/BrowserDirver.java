/*
 * Wraps one Selenium WebDriver for step playback: a subclass's run() creates the driver, and
 * openBrowser then sizes the window, loads url and trims a second start-up window. The
 * synchronized methods share that one driver field. They navigate, take screenshots, press keys,
 * find an element from a step's locator list and act on it, and keep a caller-owned TabEntity list
 * matched to the live window handles. set and setGlobal must be called before run, because run and
 * the helpers read dir, url, workdir, size and proxy fields directly.
 */
package com.neovisionaries.driver;

import com.pridevik.MyLogger;
import com.neovisionaries.common.ElementStep;
import com.neovisionaries.common.Step;
import com.neovisionaries.common.TabEntity;

import java.io.File;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Set;
import java.util.StringTokenizer;

import org.openqa.selenium.By;
import org.openqa.selenium.Cookie;
import org.openqa.selenium.Dimension;
import org.openqa.selenium.JavascriptExecutor;
import org.openqa.selenium.Keys;
import org.openqa.selenium.OutputType;
import org.openqa.selenium.Point;
import org.openqa.selenium.TakesScreenshot;
import org.openqa.selenium.WebDriver;
import org.openqa.selenium.WebElement;
import org.openqa.selenium.interactions.Action;
import org.openqa.selenium.interactions.Actions;

public abstract class BrowserDirver {
	
	private MyLogger logger = MyLogger.getLogger(BrowserDirver.class);
	public WebDriver driver;
	public String dir, url, profile;
	public int width;
	public int height;
	public boolean headless;
	public int proxyPort;
	public String workdir= "";
	public int isWindows = 0;
	public String error = null;
	
	public boolean firstScript = true;
	public String version;
	/**
	 * Delegates with a null version.
	 */
	public void set(String dir, String url, String profile, int width, int height, boolean headless,
			int proxyPort, boolean firstScript) {
		set(dir, url, profile, width, height, headless,
				proxyPort, firstScript, null);
	}	
		public void set(String dir, String url, String profile, int width, int height, boolean headless,
			int proxyPort, boolean firstScript, String version) {
		
		this.dir = dir;
		this.url = url;
		this.profile = profile;
		
		this.width = width;
		this.height = height;
		this.headless = headless;
		this.proxyPort = proxyPort;
		this.firstScript = firstScript;
		this.version = version;
	}
	
	/**
	 * isWindows is read by subclasses; in EdgeBrowserDriver a value of 0 adds .exe to the driver
	 * file name.
	 */
	public void setGlobal(String workdir, int isWindows) {
		this.workdir = workdir;
		this.isWindows = isWindows;
	}
	
	/**
	 * Synchronized so the capture does not interleave with the other synchronized calls on this
	 * object; it returns the visible viewport only.
	 */
	public synchronized byte[] fullScreen()
	{
		byte[] wc =  ((TakesScreenshot) driver).getScreenshotAs(OutputType.BYTES);
		return wc;
	}
	
	public boolean doRun() {
		
		// A failed run still counts as success when the driver was created before the failure,
		// e.g. EdgeDriver built but openBrowser threw.
		boolean result = run();
		if (driver != null && !result) {
			return true;
		}
		return result;
	}
	
	public abstract boolean run();
	
	public void openBrowser() {
		
		// Size and a 90-second page-load limit are set before the first get, so only the initial
		// load gets the longer limit; later navigations set 5 seconds.
		setWindowSize();
		setTimeout(90);
		driver.get(url);
		
		if (!(this instanceof FirefoxDirver)) {
			try {
				
				Set<String> list = driver.getWindowHandles();
				// Only when exactly two windows are open is each visited, and any whose URL
				// contains "microsoft" after its first character is closed. The driver stays on
				// the last handle iterated, which may be the one just closed.
				if (list != null && list.size() == 2) {
					
					Iterator<String> iter = list.iterator();
					while (iter.hasNext()) {
						String id = iter.next();
						driver.switchTo().window(id);
						String url = driver.getCurrentUrl();
						if (url.indexOf("microsoft")>0) {
							driver.close();
						}
					}
				}
			}
			catch (Exception ex) {
				
			}
			
		}
	}
	
	public synchronized void addCookie(String cookie) {
		try {
			// Splits "a=1; b=2" on semicolons; tokens with no '=' or a leading '=' are skipped,
			// and the value keeps everything after the first '=', so "a=b=c" gives name a and
			// value b=c, while " b" keeps its leading space.
			StringTokenizer st = new StringTokenizer(cookie, ";");
			while (st.hasMoreTokens()) {
				String item = st.nextToken();
				int loc = item.indexOf("=");
				if (loc > 0) {
					// Path "/" and a null expiry give a session cookie for the whole site of the
					// current page.
					Cookie c = new Cookie(item.substring(0, loc), item.substring(loc+1), "/", null);
					driver.manage().addCookie(c);
				}
			}
			
			// Reloads url with a 5-second page-load limit so the new cookies are sent; any
			// failure, timeout included, is swallowed.
			setTimeout(5);
			driver.navigate().to(url);	
		}
		catch (Exception ex) {
			
		}
	}
	
	/**
	 * isLink only chooses get over navigate().to; the 5-second limit applies either way, and a
	 * slower load throws to the caller.
	 */
	public synchronized void toUrl(String url, boolean isLink) {
		setTimeout(5);
		if (isLink) {
			driver.get(url);
		}
		else {
			driver.navigate().to(url);
		}
	}
	
	/**
	 * Failures are ignored, so navigation proceeds with whatever limit the driver already had.
	 */
	private void setTimeout(int seconds) {
		try {
			driver.manage().timeouts().pageLoadTimeout(Duration.ofSeconds(seconds));	
		}
		catch (Exception ex) {
			
		}
	}
	
	private void setWindowSize() {
		// Both dimensions must be non-zero for an explicit size at the origin; width 1280 with
		// height 0 falls through to maximize, which Firefox skips.
		if (width != 0 && height != 0) {
			driver.manage().window().setPosition(new Point(0, 0));
			Dimension size = new Dimension(width, height);
			driver.manage().window().setSize(size);
		}
		else {
			if(!(this instanceof FirefoxDirver))
			{
				driver.manage().window().maximize();
			}
		}
	}
	
	/**
	 * Returns quietly when no driver exists; quit failures, Errors included, are suppressed so
	 * shutdown never throws.
	 */
	public synchronized void finish() {
		if (driver == null) {
			return;
		}
		try {
			driver.quit();
		}
		catch (Exception | Error ex) {
			
		}
	}
	
	/**
	 * Any exception or Error, including from a null driver, counts as not alive, as does an empty
	 * handle set.
	 */
	public synchronized boolean isBrowserAlive() {
		try {
			Set<String> list = driver.getWindowHandles();
			return (list != null && list.size() != 0);
		}
		catch (Exception ex) {
			return false;
		}
		catch (Error e) {
			return false;
		}
	}
	
	/**
	 * Resets the browser for reuse: closes all but one window, switches to the survivor, deletes
	 * cookies except under IEDirver, and loads about:blank.
	 */
	public synchronized void clearCookies() {
		try {
			Set<String> handles = driver.getWindowHandles();
			if (handles != null && handles.size() > 1) {
				// size counts down per closed handle and the loop stops at 1, so with 3 windows
				// the first two in iteration order close and the third survives.
				int size = handles.size();
				logger.info("close tab size=" + size);
				Iterator<String> iter = handles.iterator();
				while (iter.hasNext()) {
					String id = iter.next();
					closeTab(id);
					size--;
					if (size == 1) {
						break;
					}
				}
				// Re-read because closeTab left the driver on a closed handle; switching to the
				// first remaining one gives later commands a valid window.
				handles = driver.getWindowHandles();							
			}
			Iterator<String> iter = handles.iterator();
			activeTab(iter.next());
			
			if (!(this instanceof IEDirver)) {
				logger.info("clear page");
				driver.manage().deleteAllCookies();
			}			
			
			logger.info("to blank");
			driver.navigate().to("about:blank");
			System.out.println("");
		}
		catch (Exception ex) {
			logger.error("", ex);
		}
	}
	
	/**
	 * A failed switch, e.g. to a closed handle, is logged and the current window is unchanged.
	 */
	public synchronized void activeTab(String id) {
		try {
			driver.switchTo().window(id);			
		}
		catch (Exception ex) {
			logger.error("", ex);
		}
	}
	
	public synchronized void activeTabByTitle(String title) {
		try {
			if (title == null || title.length() == 0) {
				return;
			}
			
			Set<String> handles = driver.getWindowHandles();
			// With fewer than two windows nothing is switched. Otherwise the first window whose
			// title matches, ignoring case, stays current, and with no match the last one visited
			// does.
			if (handles != null && handles.size() >= 2) {
				
				Iterator<String> iter = handles.iterator();
				while (iter.hasNext()) {
					String id = iter.next();
					driver.switchTo().window(id);
					if (driver.getTitle().equalsIgnoreCase(title)) {
						return;
					}
				}
			}
		}
		catch (Exception ex) {
			logger.error("", ex);
		}
	}
	
	public synchronized void activeRecordTab(String id) {
		try {
			driver.switchTo().window(id);	
		}
		catch (Exception ex) {
			logger.error("", ex);
		}
	}
	
	/**
	 * close acts on the current window, hence the switch first; afterwards the driver still points
	 * at the closed handle.
	 */
	public synchronized void closeTab(String id) {
		try {
			driver.switchTo().window(id);
			driver.close();
		}
		catch (Exception ex) {
			logger.error("", ex);
		}
	}
	
	/**
	 * Returns the trimmed text after the first '+', so "ctrl+ a" gives "a"; with no '+' or a
	 * leading '+' the whole text is returned.
	 */
	private String getV(String text) {
		int loc = text.indexOf("+");
		if (loc > 0) {
			return text.substring(loc+1).trim();
		}
		else {
			return text;
		}
	}
	
	public synchronized void pressKey(String text) {
		try {
			Actions actions = new Actions(driver);
			// Prefixes match ignoring case and the modifier is held only while the rest is typed,
			// e.g. "CTRL+c" presses Control, types "c", releases Control.
			if (text.toLowerCase().startsWith("ctrl+")) {
				actions.keyDown(Keys.CONTROL)
				.sendKeys(getV(text))
				.keyUp(Keys.CONTROL).perform();
			}
			else if (text.toLowerCase().startsWith("shift+")) {
				actions.keyDown(Keys.SHIFT)
				.sendKeys(getV(text))
				.keyUp(Keys.SHIFT).perform();
			}
			else if (text.equalsIgnoreCase("enter") || text.equalsIgnoreCase("crlf") || text.equalsIgnoreCase("\r")) {
				actions.sendKeys(Keys.ENTER).perform();
			}
			else if (text.equalsIgnoreCase("del") || text.equalsIgnoreCase("delete")) {
				actions.sendKeys(Keys.DELETE).perform();
			}			
			else if (text.equalsIgnoreCase("esc")) {
				actions.sendKeys(Keys.ESCAPE).perform();
			}
			else if (text.equalsIgnoreCase("space")) {
				actions.sendKeys(Keys.SPACE).perform();
			}
			else if (text.equalsIgnoreCase("tab")) {
				actions.sendKeys(Keys.TAB).perform();
			}
			else if (text.equalsIgnoreCase("left")) {
				actions.sendKeys(Keys.LEFT).perform();
			}
			else if (text.equalsIgnoreCase("up")) {
				actions.sendKeys(Keys.UP).perform();
			}
			else if (text.equalsIgnoreCase("right")) {
				actions.sendKeys(Keys.RIGHT).perform();
			}
			else if (text.equalsIgnoreCase("down")) {
				actions.sendKeys(Keys.DOWN).perform();
			}
			else {
				actions.sendKeys(text).perform();
			}
		}
		catch (Exception ex) {
			logger.error("", ex);
		}
	}
	
	/**
	 * Captures the body element instead of the viewport; with a non-zero offset the page is
	 * scrolled to the top first and back to left,top after. The caller must pass an array of at
	 * least one, and bodySuccess[0] is set only when the body capture succeeded.
	 */
	public synchronized byte[] elementCaptor(int top, int left, boolean[] bodySuccess) {
		try {
			
			if (top != 0 || left !=0)
			{
				((JavascriptExecutor)driver).executeScript("window.scrollTo(0, 0)");
			}
			
			WebElement div = driver.findElement(By.xpath("/html/body"));
			byte[] temp = div.getScreenshotAs(OutputType.BYTES);
			bodySuccess[0] = true;
			
			if (top != 0 || left !=0)
			{
				((JavascriptExecutor)driver).executeScript("window.scrollTo(" +  left + ", " + top + ")");
			}
			
			return temp;
	    }
		catch (Exception ex) {
			logger.error("", ex);
			
			// The scroll is restored even on failure, then a viewport screenshot is returned and
			// bodySuccess is left as the caller set it.
			if (top != 0 || left !=0)
			{
				((JavascriptExecutor)driver).executeScript("window.scrollTo(" +  left + ", " + top + ")");
			}
			
			return ((TakesScreenshot) driver).getScreenshotAs(OutputType.BYTES);
		}  
	}
	
	/**
	 * Tries each ElementStep locator in order until one yields an element, then acts on it: action
	 * 0 clicks at an offset, 1 only moves, 2 right-clicks, 3 double-clicks, other values do
	 * nothing but still return true.
	 */
	public synchronized boolean clickXY(Step step) {
		try {
			
			ArrayList<ElementStep> list = step.getElements();
			
			WebElement div = null;
			for (int i=0; i<step.getElements().size(); i++) {
				
				ElementStep es = list.get(i);
				
				try {
					// xpath and id take the first match; name, class and text with contains 0 go
					// through findList to filter by tag and type.
					if (es.getArr().equalsIgnoreCase("xpath")) {
						div = driver.findElement(By.xpath(es.getValue()));
					}
					else if (es.getArr().equalsIgnoreCase("id")) {
						div = driver.findElement(By.id(es.getValue()));
					}
					else if (es.getArr().equalsIgnoreCase("name") && es.getContains()==0) {
						List<WebElement> result = driver.findElements(By.name(es.getValue()));
						div = findList(es, result, step.getElType());
					}
					else if (es.getArr().equalsIgnoreCase("class") && es.getContains()==0) {
						List<WebElement> result = driver.findElements(By.className(es.getValue()));
						div = findList(es, result, step.getElType());
					}
					else if (es.getArr().equalsIgnoreCase("text") && es.getContains()==0) {
						List<WebElement> result = driver.findElements(By.linkText(es.getValue()));
						div = findList(es, result, step.getElType());
					}
					else {
						// Scans every element with the target tag; each must match elType when
						// set, then the attribute named by getArr is compared by contains mode: 0
						// equal ignoring case, 1 prefix, 2 substring, 3 suffix.
						List<WebElement> result = driver.findElements(By.tagName(es.getTarget()));
						
						boolean isIndex = false;
						int addIndex = 0;
						
						if (result != null && result.size() > 0) {
						
							int size = result.size();
							for (int j=0; j<size; j++) {
								WebElement el = result.get(j);
								
								if (step.getElType() != null && step.getElType().length() > 0) {
									if (!step.getElType().equalsIgnoreCase(el.getAttribute("type"))) {
										continue;
									}
								}
								String arr = es.getArr();
								String elValue = es.getValue();
								// index mode picks the nth match: value "Save::title" compares
								// attribute title with "Save", and find 2 takes the second such
								// element; without "::" the text attribute is used.
								if (arr.equalsIgnoreCase("index")) {
									arr = "text";
									isIndex = true;
									int loc = elValue.indexOf("::");
									if (loc > 0) {
										arr = elValue.substring(loc+2);
										elValue = elValue.substring(0, loc);
									}
								}
								
								// Elements lacking the attribute, or with it empty, never match
								// and are not counted.
								String value = el.getAttribute(arr.toLowerCase());
								if (value == null || value.length() == 0) {
									continue;
								}
								
								if ((es.getContains()==0 && value.equalsIgnoreCase(elValue)) ||
										(es.getContains()==1 && value.startsWith(elValue)) ||
										(es.getContains()==2 && value.indexOf(elValue)>=0) ||
										(es.getContains()==3 && value.endsWith(elValue))) {
									
									addIndex++;
									if (isIndex == false) {
										div = el;
										break;
									}
									else {
										if (addIndex == es.getFind()) {
											div = el;
											break;
										}
									}
									
								}
							}
						}
						
					}
				}
				catch (Exception ex) {
					
				}
				// A lookup that throws, e.g. findElement with no xpath match, is swallowed above,
				// so div stays null and the next locator is tried.
				if (div != null) {
					break;
				}
			}
			
			if (div == null) {
				return false;
			}
			
			Actions actions = new Actions(driver);

			if (step.getAction()==0) {
				
				// Step offsets are cast to int, dropping fractions, so x 10.7 becomes 10.
				Action action = actions.moveByOffset(0, 0)
					.moveToElement(div).moveByOffset((int)step.getX(), (int)step.getY())
					.click().build();
				action.perform();
			}
			else if (step.getAction()==1) {
				Action action = actions.moveByOffset(0, 0)
						.moveToElement(div).moveByOffset((int)step.getX(), (int)step.getY())
						.build();
				action.perform();
			}
			else if (step.getAction()==2) {
				actions.moveToElement(div, (int)step.getX(), (int)step.getY()).contextClick().build().perform();
			}
			else if (step.getAction()==3) {
				actions.moveToElement(div, (int)step.getX(), (int)step.getY()).doubleClick().build().perform();
			}
			
			return true;
		}
		catch (Exception ex) {
			logger.error("", ex);
			return false;
		}
	}
	
	/**
	 * Returns the first element whose tag equals the locator's target and whose type attribute
	 * equals elType, each ignoring case; an empty or null target or elType matches anything, and
	 * no match gives null.
	 */
	private WebElement findList(ElementStep step, List<WebElement> result, String elType) {
		
		if (result == null || result.size() == 0) {
			return null;
		}
		
		int size = result.size();
		
		for (int i=0; i<size; i++) {
			WebElement el = result.get(i);
			if ((step.getTarget()==null || step.getTarget().length()==0 || step.getTarget().equalsIgnoreCase(el.getTagName())) &&
					(elType==null || elType.length()==0 || elType.equalsIgnoreCase(el.getAttribute("type")))) {
				return el;
			}
		}
		
		return null;
	}
	
	/**
	 * Counts open windows; driver exceptions reach the caller here.
	 */
	public synchronized int getTabList() {
		Set<String> handles = driver.getWindowHandles();
		return handles.size();
	}
	
	/**
	 * Removes entries whose handle is gone and records each unseen handle; returns true if any new
	 * window was found, leaving the driver on the last new one.
	 */
	public synchronized boolean getTabList(ArrayList<TabEntity> list) {
		logger.info("getTabList");
		try {
			
			boolean hasNew = false;
			Set<String> handles = driver.getWindowHandles();
			if (handles != null && handles.size() > 0) {
				//remove old tabs
				for (int i=list.size()-1; i>=0; i--) {
					TabEntity tab = list.get(i);
					if (!handles.contains(tab.id)) {
						list.remove(i);
					}
				}
				
				Iterator<String> iter = handles.iterator();
				while(iter.hasNext()) {
					String id = iter.next();
					boolean exist = isOld(list, id);
					if (!exist) {
						hasNew = true;
						// The switch lets createNewTab read this window's URL and title.
						driver.switchTo().window(id);
						createNewTab(list, id);
					}					
				}
			}
			
			return hasNew;
		}
		catch (Exception ex) {
			logger.error("", ex);
			return false;
		}
		finally {
			logger.info("getTabList finish");
		}		
	}
	
	/**
	 * Sizes only the first window not yet in the list and stays switched to it.
	 */
	public synchronized void setWindowSizeForIE(ArrayList<TabEntity> list) {
		logger.info("setWindowSizeForIE");
		try {
			
			
			Set<String> handles = driver.getWindowHandles();
			if (handles != null && handles.size() > 0) {
				
				Iterator<String> iter = handles.iterator();
				while(iter.hasNext()) {
					String id = iter.next();
					boolean exist = isOld(list, id);
					if (!exist) {
						driver.switchTo().window(id);
						setWindowSize();
						break;
					}					
				}
			}
			
		}
		catch (Exception ex) {
			logger.error("", ex);
		}
		logger.info("setWindowSizeForIE finish");
	}
	
	/**
	 * Entries are inserted at the front, so the list runs newest first; webSocketDebuggerUrl is
	 * also filled with the handle.
	 */
	private void createNewTab(ArrayList<TabEntity> list, String id) {
		TabEntity entity = new TabEntity();
		entity.id = id;
		entity.webSocketDebuggerUrl = id;
		entity.url = driver.getCurrentUrl();
		entity.title = driver.getTitle();
		list.add(0, entity);
		// Under IEDirver every window after the first also gets the configured size; failures are
		// ignored.
		if (this instanceof IEDirver && list.size() > 1) {
			try {

				setWindowSize();
			}
			catch (Exception ex) {
				
			}
		}	
	}
	
	/**
	 * Linear search by handle id.
	 */
	private boolean isOld(ArrayList<TabEntity> list, String id) {
		boolean exist = false;
		
		int size = list.size();
		for (int i=0; i<size; i++) {
			TabEntity tab = list.get(i);
			if (tab.id.equals(id)) {
				exist = true;
				break;
			}
		}
		
		return exist;
	}
	
	/**
	 * Runs only for the first script and only when workdir has no noClear file; it starts a
	 * Windows RunDll32 command and waits for it, ignoring any failure.
	 */
	public void clearIECache() {
		
		if (firstScript == false) {
			return;
		}
		
		try {
			
			File f = new File(workdir+File.separator+"noClear");			
			if (!f.exists())
			{
				Process p = Runtime.getRuntime().exec("RunDll32.exe InetCpl.cpl,ClearMyTracksByProcess 255");
				p.waitFor();
			}
			
		}
		catch (Exception ex) {
			
		}
	}
	
	/**
	 * type 1 accepts the open alert, any other value dismisses it; with no driver or no alert
	 * nothing happens.
	 */
	public void closeAlert(int type) {
		if (driver == null)
			return;
		try {
			if (type == 1) {
				driver.switchTo().alert().accept();
			}
			else
				driver.switchTo().alert().dismiss();
		}
		catch (Exception ex) {
			
		}
	}

}
