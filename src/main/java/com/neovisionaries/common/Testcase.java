/*
 * Mutable settings and run state for one test case: run flags, timing and loop counters, scripts,
 * agents, browsers, and per-script parameter generator maps. createPara sorts a script's Parameter
 * list by type into randomMap, ruleMap, dateMap or fixMap, keyed by script index; each map is
 * created on first use, so it stays null until a parameter of that type appears. setFile closes
 * the previous file's output stream before it replaces the file. cloneForOtherAgent builds a
 * reduced copy that carries one script and a step range. addInitialError and addInitialTips build
 * up messages separated by ";\n".
 */
package com.neovisionaries.common;

import com.neovisionaries.parameter.AutoCustomFactory;
import com.neovisionaries.parameter.AutoRandomFactory;
import com.neovisionaries.parameter.AutoRuleFactory;

import java.io.BufferedReader;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.concurrent.ConcurrentHashMap;

public class Testcase
{
	/**
	 * 测试用例状态
	 */
	private int state = 0;
	/**
	 * 用户Id
	 */
	private String user;
	/**
	 * 测试用户名
	 */
	private String who;
	/**
	 * 是否使用后台模式
	 */
	private boolean headless;
	/**
	 * 是否记录console日志信息
	 */
	private boolean log = true;
	/**
	 * 是否拨号
	 */
	private int dial = 0;
	/**
	 * 是否记录http
	 */
	private boolean http = true;
	/**
	 * 是否录制屏幕
	 */
	private int video = 0;
	/**
	 * 是否记录trace文件
	 */
	private int trace;
	/**
	 * 详细日志信息
	 */
	private int info;
	/**
	 * 是否允许关闭浏览器
	 */
	private boolean close = true;
	/**
	 * 浏览器类型
	 */
	private String browser;
	/**
	 * 机型
	 */	
	private Model model = null;
	/**
	 * 用例id号
	 */
	private String id;
	/**
	 * 源测试用例ID号
	 */
	private String oid;
	/**
	 * cpu限制值
	 */
	private int cpu = 20;
	/**
	 * 开始时间
	 */
	private long startTime = 0;
	/**
	 * 结束时间
	 */
	private long endTime = 0;
	/**
	 * 循环时间
	 */
	private int loopTime = 0;
	/**
	 * 循环次数
	 */
	private int loopTimes = 0;
	/**
	 * 失败次数
	 */
	private int failTimes = 0;
	private long last = 0;
	/**
	 * 本地路径，读取时去掉末尾的"/"
	 */
	private String local;
	/**
	 * 用例执行步骤Y值
	 */
	private int limitY = 2;
	/**
	 * 用例执行步骤N值
	 */
	private int limitN = 10;
	/**
	 * 允许捕获的下载流量
	 */
	private int download = 0;
	/**
	 * 允许捕获的上传流量
	 */
	private int upload = 0;
	/**
	 * 脚本列表
	 */
	private ArrayList<Script> scripts;
	/**
	 * 参数列表
	 */
	private Para para;
	/**
	 * 脚本中是否有记住密码步骤
	 */
	private boolean remember;
	/**
	 * 参数文件内容
	 */
	public BufferedReader readPara;
	/**
	 * 参数列表
	 */
	public String[] paraName;
	/**
	 * 参数个数
	 */
	public int paraNum;
	/**
	 * Public and starting at 1 rather than 0; any code that reads or advances it must keep that
	 * base.
	 */
	public int paraIndex = 1;
	/**
	 * 用户编号(多人测试)
	 */
	public long userIndex = 0;
	/**
	 * 某个安卓的用例已执行的轮数
	 */
	public int hasRunNum = 0;
	/**
	 * 目标引擎配置
	 */
	private ArrayList<AgentConfig> agents;
	/**
	 * vip用户
	 */
	private boolean vip = false;
	/**
	 * 浏览器列表
	 */
	private ArrayList<Browser> brList;
	/**
	 * 调试用例
	 */
	private int debug = 0;
	/**
	 * File对象
	 */
	private FileEntity file = null;
	/**
	 * 是否需要记录所有HTTP信息
	 */
	private int allHttp = 0;
	/**
	 * 记录HTTP信息的step范围
	 */
	private String httpList;
	private String uiId = null;
	private String rid;
	/**
	 * mock
	 */
	private ArrayList<Mock> mock;
	private int mockIndex = 0;
	/**
	 * 真机用的手机型号
	 */
	private APPInfo phone;
	/**
	 * project工程名称
	 */
	private String proName;
	/**
	 * 工程保存的路径
	 */
	private String proPath;
	/**
	 * 多个浏览器是否运行在同一台安卓机上，否表示运行在不同安卓机
	 */
	private boolean brSameAgent = true;
	/**
	 * 保存登录名和密码的Map
	 */
	public HashMap<String, String> checkFile = new HashMap<>();
	/**
	 * 保存提示框id的正则表达式
	 */
	public String checkId = null;
	/**
	 * 执行哪个脚本，保存id
	 */
	public String first = null;
	/**
	 * 内置的随机参数的Map
	 */
	public HashMap<Integer, ArrayList<AutoRandomFactory>> randomMap = null;
	/**
	 * 规则对象的Map
	 */
	public HashMap<Integer, ArrayList<AutoRuleFactory>> ruleMap = null;
	/**
	 * 日期对象的Map
	 */
	public HashMap<Integer, HashMap<String, String>> dateMap = null;
	/**
	 * Filled by createPara for type-2 parameters: for each script index, it maps a parameter name
	 * to that parameter's prefix value. Like the three maps above it, it stays null until
	 * createPara meets a parameter of that type.
	 */
	public HashMap<Integer, HashMap<String, String>> fixMap = null;
	/**
	 * 参数文件保存处理对象的Map
	 */
	public HashMap<Integer, ArrayList<AutoCustomFactory>> paraFileMap = null;
	/**
	 * 是否需要保存cookie
	 */
	public boolean saveCookie = false;
	/**
	 * 是否需要保存图片
	 */
	public boolean hasPicture = false;
	/**
	 * 记录step的运行次数
	 */
	public HashMap<String, Integer> step_num = null;
	/**
	 * 判断最后一条step是否设置了应该pause
	 */
	public boolean isDebugLast = false;
	/**
	 * 临时记录HTTP的缓冲对象
	 */
	public HTTPDataCache cache = null;
	/**
	 * 保存HTTP信息
	 */
	public FileOutputStream httpOut = null;
	public long testTime = 0;
	/**
	 * 测试结果
	 */
	public int testResult = 1;
	private String testZone;
	public boolean paraEndStop = false;
	private int hidePlay = 0;
	private boolean studyStep = false;
	private boolean disableAuto = false;
	private String globolPara;
	private String cutRange;
	/**
	 * script和资源ID的对应
	 */
	public ConcurrentHashMap<String, String> scriptId_localFile = new ConcurrentHashMap<>();
	/**
	 * script和关联父id的对应
	 */
	public ConcurrentHashMap<String, String> scriptId_Parent = new ConcurrentHashMap<>();
	/**
	 * studyStep需要修改的steps脚本
	 */
	public ConcurrentHashMap<String, ArrayList<Step>> studyChangeScript = new ConcurrentHashMap<>();
	/**
	 * Unlike the concurrent maps declared just above, this map and baseForTravel are not created
	 * here, so they stay null until something assigns them.
	 */
	public ConcurrentHashMap<String, GlobalCheck> globalCheck;
	public HashMap<String, ArrayList<BaseInfo>> baseForTravel;
	public boolean justStepsForOtherAgent;
	public String multOtherAgentName;
	/**
	 * 是否保留cookie
	 */
	private boolean keepCookie;
	public String recX = null;
	public String recY = null;
	public String recEx = null;
	public String recEy = null;
	public String initialError = null;
	public String initialTips = null;
	/**
	 * 多屏，横竖屏切换
	 */
	private int screen = 0;
	public int disableAIWait = 0;
	/**
	 * 是否多屏
	 */
	public boolean isMultiScreen = false;

	public String getUser()
	{
		return user;
	}

	public void setUser(String user)
	{
		this.user = user;
	}

	public String getId()
	{
		return id;
	}

	public void setId(String id)
	{
		this.id = id;
	}

	public long getStartTime()
	{
		return startTime;
	}

	public void setStartTime(long startTime)
	{
		this.startTime = startTime;
	}

	public long getEndTime()
	{
		return endTime;
	}

	public void setEndTime(long endTime)
	{
		this.endTime = endTime;
	}

	public int getLoopTime()
	{
		return loopTime;
	}

	public void setLoopTime(int loopTime)
	{
		this.loopTime = loopTime;
	}

	public int getLoopTimes()
	{
		return loopTimes;
	}

	public void setLoopTimes(int loopTimes)
	{
		this.loopTimes = loopTimes;
	}

	/**
	 * Returns the stored list itself rather than a copy, so a caller that changes it also changes
	 * this test case.
	 */
	public ArrayList<AgentConfig> getAgents()
	{
		return agents;
	}

	public void setAgents(ArrayList<AgentConfig> agents)
	{
		this.agents = agents;
	}

	/**
	 * Normalises the raw stored path on each read, and setLocal stores it unchanged. An empty
	 * string reads as null. Only one trailing slash is removed: "/data/case/" reads as
	 * "/data/case", and "/data//" reads as "/data/".
	 */
	public String getLocal()
	{
		if (local != null && local.length() == 0)
		{
			return null;
		} else if (local != null && local.endsWith("/"))
		{
			return local.substring(0, local.length() - 1);
		}
		return local;
	}

	public void setLocal(String local)
	{
		this.local = local;
	}

	public int getLimitY()
	{
		return limitY;
	}

	public void setLimitY(int limitY)
	{
		this.limitY = limitY;
	}

	public int getLimitN()
	{
		return limitN;
	}

	public void setLimitN(int limitN)
	{
		this.limitN = limitN;
	}

	public Para getPara()
	{
		return para;
	}

	public void setPara(Para para)
	{
		this.para = para;
	}

	public ArrayList<Script> getScripts()
	{
		return scripts;
	}

	public void setScripts(ArrayList<Script> scripts)
	{
		this.scripts = scripts;
	}

	public boolean isVip()
	{
		return vip;
	}

	public void setVip(boolean vip)
	{
		this.vip = vip;
	}

	public long getLast()
	{
		return last;
	}

	public void setLast(long last)
	{
		this.last = last;
	}

	public int getDownload()
	{
		return download;
	}

	public void setDownload(int download)
	{
		this.download = download;
	}

	public int getUpload()
	{
		return upload;
	}

	public void setUpload(int upload)
	{
		this.upload = upload;
	}

	public int getState()
	{
		return state;
	}

	public void setState(int state)
	{
		this.state = state;
	}

	public FileEntity getFile()
	{
		return file;
	}

	/**
	 * Closes the old file's output stream before the swap and ignores any exception from close. If
	 * the same FileEntity is passed in again, its own stream is closed and cleared, and the object
	 * is then kept with out set to null.
	 */
	public void setFile(FileEntity file)
	{
		if (this.file != null && this.file.out != null)
		{
			try
			{
				this.file.out.close();
			} catch (Exception e)
			{
			}
			// Clears the reference so the replaced FileEntity no longer holds a closed stream that
			// could be written to again.
			this.file.out = null;
		}
		this.file = file;
	}

	public String getBrowser()
	{
		return browser;
	}

	public void setBrowser(String browser)
	{
		this.browser = browser;
	}

	public int getCpu()
	{
		return cpu;
	}

	public void setCpu(int cpu)
	{
		this.cpu = cpu;
	}

	public boolean isHeadless()
	{
		return headless;
	}

	public void setHeadless(boolean headless)
	{
		this.headless = headless;
	}

	public boolean isClose()
	{
		return close;
	}

	public void setClose(boolean close)
	{
		this.close = close;
	}

	public boolean isLog()
	{
		return log;
	}

	public void setLog(boolean log)
	{
		this.log = log;
	}

	public Model getModel()
	{
		return model;
	}

	public void setModel(Model model)
	{
		this.model = model;
	}

	public boolean isHttp()
	{
		return http;
	}

	public void setHttp(boolean http)
	{
		this.http = http;
	}

	public int getAllHttp()
	{
		return allHttp;
	}

	public void setAllHttp(int allHttp)
	{
		this.allHttp = allHttp;
	}

	public ArrayList<Browser> getBrList()
	{
		return brList;
	}

	public void setBrList(ArrayList<Browser> brList)
	{
		this.brList = brList;
	}

	public int getDebug()
	{
		return debug;
	}

	public void setDebug(int debug)
	{
		this.debug = debug;
	}

	/**
	 * Caps the value at 5 on read while setFailTimes stores it uncapped; a stored 8 reads as 5,
	 * and a stored 3 reads as 3.
	 */
	public int getFailTimes()
	{
		if (failTimes > 5)
		{
			return 5;
		}
		return failTimes;
	}

	public void setFailTimes(int failTimes)
	{
		this.failTimes = failTimes;
	}

	public String getUiId()
	{
		return uiId;
	}

	public void setUiId(String uiId)
	{
		this.uiId = uiId;
	}

	public APPInfo getPhone()
	{
		return phone;
	}

	public void setPhone(APPInfo phone)
	{
		this.phone = phone;
	}

	public String getWho()
	{
		return who;
	}

	public void setWho(String who)
	{
		this.who = who;
	}

	public boolean isRemember()
	{
		return remember;
	}

	public void setRemember(boolean remember)
	{
		this.remember = remember;
	}

	/**
	 * 按参数类型生成随机、规则、日期和固定参数对象
	 */
	public void createPara(int scriptIndex, ArrayList<Parameter> para, String sid)
	{
		// A null or empty list does nothing and leaves every map as it was. Repeated calls with
		// the same scriptIndex add to the existing lists and maps instead of replacing them, so
		// passing the same parameters twice for one script creates duplicate random and rule
		// generators.
		if (para != null && para.size() != 0)
		{
			int size = para.size();
			Parameter temp;
			for (int i = 0; i < size; i++)
			{
				temp = para.get(i);
				// Parameters with a null or empty name are skipped entirely. Types other than 0,
				// 1, 2 and 4 are also ignored by the branches below.
				if (temp.getName() == null || temp.getName().length() == 0)
					continue;
				// Type 0 adds a random generator. The parameter's start and end become its bounds
				// and len becomes its number.
				if (temp.getType() == 0)
				{
					if (randomMap == null)
					{
						randomMap = new HashMap<>();
					}
					ArrayList<AutoRandomFactory> list = randomMap.get(scriptIndex);
					if (list == null)
					{
						list = new ArrayList<>();
						randomMap.put(scriptIndex, list);
					}
					AutoRandomFactory random = new AutoRandomFactory();
					list.add(random);
					random.setParaName(temp.getName());
					random.setPrefix(temp.getPrefix());
					random.setStart(temp.getStart());
					random.setEnd(temp.getEnd());
					random.setNumber(temp.getLen());
					// A byIndex of 3 switches this random generator to its letter mode. Any other
					// byIndex leaves fromLetter at its default.
					if (temp.getByIndex() == 3)
					{
						random.fromLetter = true;
					}
				} else if (temp.getType() == 1)
				{
					if (ruleMap == null)
					{
						ruleMap = new HashMap<>();
					}
					ArrayList<AutoRuleFactory> list = ruleMap.get(scriptIndex);
					if (list == null)
					{
						list = new ArrayList<>();
						ruleMap.put(scriptIndex, list);
					}
					AutoRuleFactory rule = new AutoRuleFactory();
					list.add(rule);
					rule.setParaName(temp.getName());
					rule.setPrefix(temp.getPrefix());
					rule.setInitial(temp.getStart());
					rule.setStep(temp.getStep());
					rule.setNumber(temp.getLen());
					rule.setLimit(temp.getEnd());
					rule.byIndex = temp.getByIndex();
					rule.sid = sid;
					// With byIndex 0, the rule resumes from an index saved in the static
					// para_index map, which is shared by every Testcase. The key is sid, or ""
					// when sid is null, followed by the parameter name: sid "s1" and name "n" give
					// key "s1n". Any other byIndex removes that key, so later byIndex-0 rules with
					// the same key find nothing to resume from.
					if (rule.byIndex == 0)
					{
						Long tt = AutoRuleFactory.para_index.get((sid == null ? "" : sid) + rule.paraName);
						if (tt != null)
						{
							rule.index = tt;
						}
					} else
					{
						AutoRuleFactory.para_index.remove((sid == null ? "" : sid) + rule.paraName);
					}
				} else if (temp.getType() == 4)
				{
					if (dateMap == null)
					{
						dateMap = new HashMap<>();
					}
					HashMap<String, String> list = dateMap.get(scriptIndex);
					if (list == null)
					{
						list = new HashMap<>();
						dateMap.put(scriptIndex, list);
					}
					list.put(temp.getName(), temp.getPrefix());
				} else if (temp.getType() == 2)
				{
					if (fixMap == null)
					{
						fixMap = new HashMap<>();
					}
					HashMap<String, String> list = fixMap.get(scriptIndex);
					if (list == null)
					{
						list = new HashMap<>();
						fixMap.put(scriptIndex, list);
					}
					list.put(temp.getName(), temp.getPrefix());
				}
			}
		}
	}

	public String getHttpList()
	{
		return httpList;
	}

	public void setHttpList(String httpList)
	{
		this.httpList = httpList;
	}

	public int getVideo()
	{
		return video;
	}

	public void setVideo(int video)
	{
		this.video = video;
	}

	/**
	 * Derived from the phone, not stored separately; it returns null when no phone has been set.
	 */
	public String getAgentId()
	{
		if (phone != null)
		{
			return phone.getId();
		}
		return null;
	}

	public String getOid()
	{
		return oid;
	}

	public void setOid(String oid)
	{
		this.oid = oid;
	}

	public String getRid()
	{
		return rid;
	}

	public void setRid(String rid)
	{
		this.rid = rid;
	}

	public int getDial()
	{
		return dial;
	}

	public void setDial(int dial)
	{
		this.dial = dial;
	}

	public int getInfo()
	{
		return info;
	}

	public void setInfo(int info)
	{
		this.info = info;
	}

	public ArrayList<Mock> getMock()
	{
		return mock;
	}

	public void setMock(ArrayList<Mock> mock)
	{
		this.mock = mock;
	}

	public String getTestZone()
	{
		return testZone;
	}

	public void setTestZone(String testZone)
	{
		this.testZone = testZone;
	}

	public boolean isStudyStep()
	{
		return studyStep;
	}

	public void setStudyStep(boolean studyStep)
	{
		this.studyStep = studyStep;
	}

	public int getHidePlay()
	{
		return hidePlay;
	}

	public void setHidePlay(int hidePlay)
	{
		this.hidePlay = hidePlay;
	}

	public String getGlobolPara()
	{
		return globolPara;
	}

	public void setGlobolPara(String globolPara)
	{
		this.globolPara = globolPara;
	}

	public int getMockIndex()
	{
		return mockIndex;
	}

	public void setMockIndex(int mockIndex)
	{
		this.mockIndex = mockIndex;
	}

	public String getProName()
	{
		return proName;
	}

	public void setProName(String proName)
	{
		this.proName = proName;
	}

	public String getProPath()
	{
		return proPath;
	}

	public void setProPath(String proPath)
	{
		this.proPath = proPath;
	}

	public boolean isKeepCookie()
	{
		return keepCookie;
	}

	public void setKeepCookie(boolean keepCookie)
	{
		this.keepCookie = keepCookie;
	}

	public boolean isBrSameAgent()
	{
		return brSameAgent;
	}

	public void setBrSameAgent(boolean brSameAgent)
	{
		this.brSameAgent = brSameAgent;
	}

	public int getScreen()
	{
		return screen;
	}

	public void setScreen(int screen)
	{
		this.screen = screen;
	}

	/**
	 * 复制一个只包含指定脚本的测试用例，供其他agent执行
	 *
	 * @param script 要执行的脚本
	 * @param stepIds 要执行的step范围
	 * @return 复制的测试用例
	 */
	public Testcase cloneForOtherAgent(Script script, String stepIds)
	{
		// Copies only the fields assigned below. Every other field keeps its default, for example
		// video 0, close true, agents, para and mock null, and all generator maps null. The clone
		// therefore does not carry this case's parameters, browsers or HTTP cache.
		Testcase testcase = new Testcase();
		testcase.user = this.user;
		testcase.who = this.who;
		testcase.headless = this.headless;
		testcase.log = this.log;
		testcase.browser = this.browser;
		// The clone keeps the same test case id, so results from the other agent can be matched
		// back to this case.
		testcase.id = this.id;
		testcase.cpu = this.cpu;
		testcase.debug = this.debug;
		testcase.proName = this.proName;
		testcase.proPath = this.proPath;
		testcase.scripts = new ArrayList<>();
		// The new list holds the caller's Script object itself, not a copy, so changes to that
		// script are seen by both test cases.
		testcase.scripts.add(script);
		// Marks the step range with a "$$" prefix inside httpList: stepIds "3,5" gives "$$3,5". A
		// null stepIds gives "$$null" through string concatenation.
		testcase.httpList = "$$" + stepIds;
		testcase.testZone = this.testZone;
		return testcase;
	}

	/**
	 * The first message is stored as given, and each later one is appended after ";\n": "a" then
	 * "b" gives "a;\nb". The field stays null until the first call.
	 */
	public void addInitialError(String str)
	{
		if (initialError == null)
		{
			initialError = str;
		} else
		{
			initialError += ";\n" + str;
		}
	}

	/**
	 * Builds initialTips the same way as addInitialError: the first tip is stored as is, and each
	 * later tip is appended after ";\n".
	 */
	public void addInitialTips(String str)
	{
		if (initialTips == null)
		{
			initialTips = str;
		} else
		{
			initialTips += ";\n" + str;
		}
	}

	public boolean isDisableAuto()
	{
		return disableAuto;
	}

	public void setDisableAuto(boolean disableAuto)
	{
		this.disableAuto = disableAuto;
	}

	public String getCutRange()
	{
		return cutRange;
	}

	public void setCutRange(String cutRange)
	{
		this.cutRange = cutRange;
	}

	public int getTrace()
	{
		return trace;
	}

	public void setTrace(int trace)
	{
		this.trace = trace;
	}

}
