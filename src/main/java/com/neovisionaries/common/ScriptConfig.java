/*
 * Holds the settings for one scripted browser run in a mutable bean that other code fills through
 * setters and reads through getters. Most accessors just store or return a field. Four string
 * getters (ignoreUrl, insertUrl, forbidenHost, onlyHost) return null for a blank value, and
 * getRecordArr returns an empty string for null. Two methods change state beyond a single field.
 * addGoogle extends the forbidden-host list, and createNewStep appends a new Step to the steps
 * list. Because createNewStep uses that list directly, setSteps must be called first.
 */
package com.neovisionaries.common;

import java.util.ArrayList;
import java.util.concurrent.ConcurrentHashMap;

public class ScriptConfig {
	
	public ScriptConfig()
	{
	}
	
	private String id;
	private String name;
	
	private int type = 0;//执行类型是普通翻页（0）还是scroll（2）,page（1）
	
	/**
	 * The default is six format tokens joined by "|". This class stores and returns the string
	 * whole and never splits it.
	 */
	private String saveType = "plain|html|json|www-form|xml|null";
	
	private String recordArr = "";//生成的altas数组记录，在全局控制时可以直接根据此记录走
	
	private int saveLimit = 2000000;
	
	private String ignoreMethod = "HEAD";//忽略的type method（HEAD等)
	
	private int overtime = 120;
	
	private int cputime = 10;//cpu检测，
	
	private int picDiff = 8;//以此差量进行webp检测
	
	private int heart = 3000;/*心跳检测,差量*/
	
	private int check = 10000;//全局检测，所有check，timewait的尺度
	
	private int detect = 1200;//浏览器信息检测的差量
	
	private boolean ignore = false;
	
	private boolean chromeMouse = true;/*是否模拟鼠标点击形式进行渲染*/
	
	private boolean pic = true;/*是否进行图片爬取和网页截图*/
	
	private int diff = 0;/*图片差量对比*/
	
	/**
	 * Both sizes start at 0 unless a setter changes them.
	 */
	private int height = 0,width =0;/*浏览器尺寸*/
	
	/**
	 * Only widthS has an explicit initializer, but as int fields both heightS and widthS start at
	 * 0.
	 */
	private int heightS,widthS = 0;/*截图尺寸*/
	
	/**
	 * Held by reference: setContext stores the caller's map and getContext returns that same map,
	 * so changes made through either side are shared.
	 */
	private ConcurrentHashMap<String,WindowContext> context;
	
	private boolean close = true;//是否完成后关闭，或者调试时不关闭，可以进行后续操作刷新操作

	/**
	 * Only small is initialized explicitly; appC is an int field and also starts at 0.
	 */
	private int appC,small=0;
	
	/**
	 * Stays null until setPara is called, so getPara can return null.
	 */
	private ArrayList<Parameter> para = null;
	
	private String cookie;/*可保留初始的来源*/

	private ArrayList<Compatible> env;/*可以多个env*/

	private int alert=1;//页面alert封锁

	private int uiPic=0;//界面过程中的截屏
	
	private int http2=0;//全局控制需要将相应的步骤，以处理

	private String paraId = null;
	private String paraName = null;
	
	private int paraType=1;
	
	private boolean picFirst = false;
	
	private GlobalCheck globalCheck;
	
	private String recX = null;
	private String recY = null;
	private String recEx = null;
	private String recEy = null;
	
	private int robot = 0;/*robot.type*/

	private int nlp = 0;/*nlp分析开关*/

	private boolean afterOpen = false;
	
	private String ignoreUrl,forbidenHost;
	
	private String onlyHost = null;
	
	private String insertUrl = null;
	
	/**
	 * Null until setSteps is called. createNewStep reads this list's size and appends to it, so
	 * calling it first throws NullPointerException.
	 */
	private ArrayList<Step> steps = null;/*需要检查页面相应的file类型，如果是css或者js，无需执行，同时如apprequest也无需执行*/

	private boolean chromeApp = false;

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}
	
	public String getSaveType() {
		return saveType;
	}

	public void setSaveType(String saveType) {
		this.saveType = saveType;
	}

	public int getSaveLimit() {
		return saveLimit;
	}

	public void setSaveLimit(int saveLimit) {
		this.saveLimit = saveLimit;
	}

	public String getIgnoreMethod() {
		return ignoreMethod;
	}

	public void setIgnoreMethod(String ignoreMethod) {
		this.ignoreMethod = ignoreMethod;
	}
	
	public int getOvertime() {
		return overtime;
	}
	public void setOvertime(int overtime) {
		this.overtime = overtime;
	}
	/**
	 * A value that is empty or only whitespace comes back as null, so callers test only for null.
	 * A non-blank value is returned untrimmed, for example " a.com " stays as is.
	 */
	public String getIgnoreUrl() {
		if(ignoreUrl != null && ignoreUrl.trim().length() == 0)
		{
			return null;
		}
		return ignoreUrl;
	}
	public void setIgnoreUrl(String ignoreUrl) {
		this.ignoreUrl = ignoreUrl;
	}

	/**
	 * Uses the same blank-to-null rule as getIgnoreUrl.
	 */
	public String getInsertUrl() {
		if(insertUrl != null && insertUrl.trim().length() == 0)
		{
			return null;
		}
		return insertUrl;
	}

	public void setInsertUrl(String insertUrl) {
		this.insertUrl = insertUrl;
	}
	
	/**
	 * Blank becomes null here too. addGoogle reads the raw field, so a blank value set here is
	 * replaced rather than appended to.
	 */
	public String getForbidenHost() {
		if(forbidenHost != null && forbidenHost.trim().length() == 0)
		{
			return null;
		}
		return forbidenHost;
	}

	public void setForbidenHost(String forbidenHost) {
		this.forbidenHost = forbidenHost;
	}
	
	public void addGoogle() {
		if(forbidenHost == null || forbidenHost.trim().length() == 0)
		{
			this.forbidenHost = "www.google.com";
		}
		else
		{
			this.forbidenHost = forbidenHost + "|www.google.com";
		}
	}
	
	/**
	 * Uses the same blank-to-null rule as getIgnoreUrl.
	 */
	public String getOnlyHost() {
		if(onlyHost != null && onlyHost.trim().length() == 0)
		{
			return null;
		}
		return onlyHost;
	}

	public void setOnlyHost(String onlyHost) {
		this.onlyHost = onlyHost;
	}

	public ArrayList<Step> getSteps() {
		return steps;
	}

	public void setSteps(ArrayList<Step> steps) {
		this.steps = steps;
	}

	public int getType() {
		return type;
	}

	public void setType(int type) {
		this.type = type;
	}

	public int getDetect() {
		return detect;
	}

	public void setDetect(int detect) {
		this.detect = detect;
	}

	public boolean isPic() {
		return pic;
	}

	public void setPic(boolean pic) {
		this.pic = pic;
	}

	public int getHeart() {
		return heart;
	}

	public void setHeart(int heart) {
		this.heart = heart;
	}

	public int getCheck() {
		return check;
	}

	public void setCheck(int check) {
		this.check = check;
	}

	public int getHeight() {
		return height;
	}

	public void setHeight(int height) {
		this.height = height;
	}

	public int getWidth() {
		return width;
	}

	public void setWidth(int width) {
		this.width = width;
	}

	public ConcurrentHashMap<String, WindowContext> getContext() {
		return context;
	}

	public void setContext(ConcurrentHashMap<String, WindowContext> context) {
		this.context = context;
	}

	public int getDiff() {
		return diff;
	}

	public void setDiff(int diff) {
		this.diff = diff;
	}
	
	/**
	 * Appends one step named "url" with a fresh StepReport and a sequential id. A non-empty url
	 * makes a type 0 step that carries the url as its value. A null or empty url makes a type 1
	 * step with no value.
	 */
	public void createNewStep(String url,boolean build)
	{
		Step s = new Step();
		
		// Only length is checked, so a url of spaces counts as non-empty and becomes a type 0
		// step.
		if(url != null && url.length() > 0)
		{
			s.setValue(url);
			s.setType(0);
		}
		else
		{
			s.setType(1);
		}
		
		s.setName("url");
		
		// The id comes from the list size before adding, so with two steps present the new id is
		// "r3". If steps were removed or added elsewhere, ids can repeat.
		s.setId("r" + (steps.size()+1));
		
		// The copy flag is set only when both hold: the url starts with "file:" and build is true.
		// A null url skips this test safely because of the null check.
		if(url != null && url.startsWith("file:") && build)
		{
			s.setCopy(1);
		}

		// Each step gets its own new report, so steps never share report state.
		s.setReport(new StepReport());
		
		steps.add(s);
	}

	public int getHeightS() {
		return heightS;
	}

	public void setHeightS(int heightS) {
		this.heightS = heightS;
	}

	public int getWidthS() {
		return widthS;
	}

	public void setWidthS(int widthS) {
		this.widthS = widthS;
	}

	public boolean isClose() {
		return close;
	}

	public void setClose(boolean close) {
		this.close = close;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public ArrayList<Parameter> getPara() {
		return para;
	}

	public void setPara(ArrayList<Parameter> para) {
		this.para = para;
	}

	/**
	 * Returns an empty string instead of null. The field already defaults to empty, so this
	 * matters only after setRecordArr(null).
	 */
	public String getRecordArr() {
		if(recordArr == null)return "";
		return recordArr;
	}

	public void setRecordArr(String recordArr) {
		this.recordArr = recordArr;
	}

	public String getCookie() {
		return cookie;
	}

	public void setCookie(String cookie) {
		this.cookie = cookie;
	}

	public ArrayList<Compatible> getEnv() {
		return env;
	}

	public void setEnv(ArrayList<Compatible> env) {
		this.env = env;
	}

	public int getCputime() {
		return cputime;
	}

	public void setCputime(int cputime) {
		this.cputime = cputime;
	}

	public boolean isIgnore() {
		return ignore;
	}

	public void setIgnore(boolean ignore) {
		this.ignore = ignore;
	}

	public int getAlert() {
		return alert;
	}

	public void setAlert(int alert) {
		this.alert = alert;
	}

	public int getAppC() {
		return appC;
	}

	public void setAppC(int appC) {
		this.appC = appC;
	}

	public int getSmall() {
		return small;
	}

	public void setSmall(int small) {
		this.small = small;
	}

	public int getPicDiff() {
		return picDiff;
	}

	public void setPicDiff(int picDiff) {
		this.picDiff = picDiff;
	}

	public int getUiPic() {
		return uiPic;
	}

	public void setUiPic(int uiPic) {
		this.uiPic = uiPic;
	}

	public int getHttp2() {
		return http2;
	}

	public void setHttp2(int http2) {
		this.http2 = http2;
	}

	public String getParaId() {
		return paraId;
	}

	public void setParaId(String paraId) {
		this.paraId = paraId;
	}

	public String getParaName() {
		return paraName;
	}

	public void setParaName(String paraName) {
		this.paraName = paraName;
	}

	public boolean isChromeApp() {
		return chromeApp;
	}

	public void setChromeApp(boolean chromeApp) {
		this.chromeApp = chromeApp;
	}

	public boolean isChromeMouse() {
		return chromeMouse;
	}

	public void setChromeMouse(boolean chromeMouse) {
		this.chromeMouse = chromeMouse;
	}

	public int getParaType() {
		return paraType;
	}

	public void setParaType(int paraType) {
		this.paraType = paraType;
	}

	public boolean isPicFirst() {
		return picFirst;
	}

	public void setPicFirst(boolean picFirst) {
		this.picFirst = picFirst;
	}

	public GlobalCheck getGlobalCheck() {
		return globalCheck;
	}

	public void setGlobalCheck(GlobalCheck globalCheck) {
		this.globalCheck = globalCheck;
	}

	public String getRecX() {
		return recX;
	}

	public void setRecX(String recX) {
		this.recX = recX;
	}

	public String getRecY() {
		return recY;
	}

	public void setRecY(String recY) {
		this.recY = recY;
	}

	public String getRecEx() {
		return recEx;
	}

	public void setRecEx(String recEx) {
		this.recEx = recEx;
	}

	public String getRecEy() {
		return recEy;
	}

	public void setRecEy(String recEy) {
		this.recEy = recEy;
	}

	public int getRobot() {
		return robot;
	}

	public void setRobot(int robot) {
		this.robot = robot;
	}

	public boolean isAfterOpen() {
		return afterOpen;
	}

	public void setAfterOpen(boolean afterOpen) {
		this.afterOpen = afterOpen;
	}

	public int getNlp() {
		return nlp;
	}

	public void setNlp(int nlp) {
		this.nlp = nlp;
	}
}
