package com.neovisionaries.common;

import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.HashMap;

/**
 *	保存Step明细统计的类
 *
 */
public class StepReport
{
	/**主键*/
	private String id;
	/**step编号*/
	private int index;
	/**错误Map，key为错误名称，value为错误出现的数量*/
	private HashMap<String, Integer> error = new HashMap<>();
	/**开始时间*/
	private long start = 0;
	/**执行INITIAL的时间*/
	private long initial = 0;
	/**DomReady时间*/
	private long domReady = 0;
	/**LoadEvent时间*/
	private long load = 0;
	/**网络请求完成时间*/
	private long requestFinish = 0;
	/**Step完成时间*/
	private long stepFinish = 0;
	/**内存使用情况*/
	private long memory = 0;
	/**流量*/
	private long diffMem = 0;	
	/**上传*/
	private long upload = 0;
	/**下载*/
	private long download = 0;
	/**告警原因*/
	private String reason = null;
	/**插入一些通过调试发现的操作*/
	private String insert = null;
	/**tips*/
	private String tips = null;
	/**提示信息*/
	private String find = null;
	/**warn*/
	private String warn = null;
	private String parent = null;
	/**图片**/
	private ArrayList<String> picture = null;
	/**是否忽略*/
	private boolean ignore = false;
	/**step名称*/
	private String name = null;
	/**插入的操作数量*/
	private int ins = 0;
	private boolean screen;
	/**是否记录trace*/
	private boolean trace;
	/**step匹配的次数*/
	private int num = 0;
	private String stop;
	private String extId = null;
	/**是否是其他地方的**/
	private boolean isOther;
	public long lastInitial = 0;
	public String winFind = null;
	public boolean winClose;
	public boolean hasReady = false;
	public int warnType = 0;
	public boolean doAction = false;
	/**
	 * 获取主键
	 * @return 返回step的主键
	 */
	public String getId()
	{
		return id;
	}
	/**
	 * 设置主键
	 * @param id  主键
	 */
	public void setId(String id)
	{
		this.id = id;
	}
	/**
	 * 获取错误信息
	 * @return 返回错误Map
	 */
	public HashMap<String, Integer> getError()
	{
		return error;
	}
	/**
	 * 设置错误信息
	 * @param error 错误Map
	 */
	public void setError(HashMap<String, Integer> error)
	{
		this.error = error;
	}
	/**
	 * 增加错误数量，该数量会累计更新
	 * @param code 错误名称
	 */
	public synchronized void addError(String code)
	{
		// After setError(null), counts are silently dropped instead of failing.
		if (error == null)
		{
			return;
		}
		Integer num = error.get(code);
		if (num == null)
		{
			num = 0;
		}
		// The first occurrence stores 1. The lock covers only this method, and the map returned by
		// getError is read and written without it.
		error.put(code, num + 1);
	}
	/**
	 * 获取开始加载时间
	 * @return 开始加载时间
	 */
	public long getStart()
	{
		return start;
	}
	/**
	 * 设置开始加载时间
	 * @param start 开始加载时间
	 */
	public void setStart(long start)
	{
		// A positive start equal to initial is stored one higher, so this setter never leaves both
		// holding the same positive value; e.g. initial 1000 and start 1000 gives 1001.
		// initialStart skips this rule.
		if (start > 0 && start == initial)
		{
			start++;
		}
		this.start = start;
	}
	/**
	 * 保存initial作为开始加载时间
	 */
	public void initialStart()
	{
		start = initial;
	}
	/**
	 * 获取执行INITIAL的时间
	 * @return 执行INITIAL的时间
	 */
	public long getInitial()
	{
		return initial;
	}
	/**
	 * 设置执行INITIAL的时间
	 * @param initial 执行INITIAL的时间
	 */
	public void setInitial(long initial)
	{
		this.initial = initial;
	}
	/**
	 * 获取DOMContentLoadded时间
	 * @return DOMContentLoadded时间
	 */
	public long getDomReady()
	{
		return domReady;
	}
	/**
	 * 设置DOMContentLoadded时间
	 * @param docReady  DOMContentLoadded时间
	 */
	public void setDomReady(long docReady)
	{
		this.domReady = docReady;
	}
	/**
	 * 获取网络请求加载完成的时间
	 * @return 网络请求加载完成的时间
	 */
	public long getRequestFinish()
	{
		return requestFinish;
	}
	/**
	 * 设置网络请求加载完成的时间
	 * @param requestFinish 网络请求加载完成的时间
	 */
	public void setRequestFinish(long requestFinish)
	{
		// Only the latest finish time is kept: a smaller value is ignored, so calls may arrive in
		// any order.
		if (requestFinish < this.requestFinish)
		{
			return;
		}
		this.requestFinish = requestFinish;
	}
	/**
	 * 获取step完成时间
	 * @return step完成时间
	 */
	public long getStepFinish()
	{
		return stepFinish;
	}
	/**
	 * 设置step完成时间
	 * @param stepFinish step完成时间
	 */
	public void setStepFinish(long stepFinish)
	{
		this.stepFinish = stepFinish;
	}
	/**
	 * 获取内存使用情况
	 * @return 返回内存使用情况
	 */
	public long getMemory()
	{
		return memory;
	}
	/**
	 * 设置内存使用情况
	 * @param memory 内存使用情况
	 */
	public void setMemory(long memory)
	{
		this.memory = memory;
	}
	/**
	 * 获取上传基线
	 * @return 上传基线
	 */
	public long getUpload()
	{
		return upload;
	}
	/**
	 * 累加上传基线
	 * @param upload 要累加的上传量
	 */
	public void setUpload(long upload)
	{
		// Adds to the running total instead of replacing it; passing 0 leaves it unchanged, and
		// nothing here resets it.
		this.upload += upload;
	}
	/**
	 * 获取下载基线
	 * @return 下载基线
	 */
	public long getDownload()
	{
		return download;
	}
	/**
	 * 累加下载基线
	 * @param download 要累加的下载量
	 */
	public void setDownload(long download)
	{
		// Accumulates like setUpload; e.g. calls with 300 and then 200 give 500.
		this.download += download;
	}
	/**
	 * 获取录制中间的步骤信息
	 * @return 返回信息
	 */
	public String getInsert()
	{
		return insert;
	}
	/**
	 * 设置插入的步骤信息
	 * @param insert  Insert信息
	 */
	public void setInsert(String insert)
	{
		this.insert = insert;
	}
	/**
	 * 获取Load数据
	 * @return load值
	 */
	public long getLoad()
	{
		return load;
	}
	/**
	 * 设置Load数据
	 * @param load load数据
	 */
	public void setLoad(long load)
	{
		this.load = load;
	}
	/**
	 * 获取告警原因
	 * @return 告警原因
	 */
	public String getReason()
	{
		return reason;
	}
	/**
	 * 设置告警原因
	 * @param reason 告警原因
	 */
	public void setReason(String reason)
	{
		if (reason != null && reason.length() > 0)
		{
			// Unlike tips, the reason is replaced, not appended; null or empty text is stored as
			// given.
			reason = dateString(reason);
		}
		this.reason = reason;
	}
	/**
	 * 获取图片列表
	 * @return 默认返回null，否则返回图片列表
	 */
	public ArrayList<String> getPicture()
	{
		return picture;
	}
	/**
	 * 设置图片列表
	 * @param picture 设置要提交的图片信息
	 */
	public void setPicture(ArrayList<String> picture)
	{
		this.picture = picture;
	}
	/**
	 * 获取是否忽略状态
	 * @return 是否忽略状态
	 */
	public boolean isIgnore()
	{
		return ignore;
	}
	/**
	 * 设置是否忽略状态
	 * @param ignore 是否忽略状态
	 */
	public void setIgnore(boolean ignore)
	{
		this.ignore = ignore;
	}
	/**
	 * 获取step名称
	 * @return 返回step名称
	 */
	public String getName()
	{
		return name;
	}
	/**
	 * 设置step名称
	 * @param name step名称
	 */
	public void setName(String name)
	{
		this.name = name;
	}
	/**
	 * 获取流量指标
	 * @return 流量指标
	 */
	public long getDiffMem()
	{
		return diffMem;
	}
	/**
	 * 设置流量指标
	 * @param diffMem 流量指标
	 */
	public void setDiffMem(long diffMem)
	{
		this.diffMem = diffMem;
	}
	/**
	 * 获取tips
	 * @return tips
	 */
	public String getTips()
	{
		return tips;
	}
	/**
	 * 设置tips
	 * @param tips tips
	 */
	public void setTips(String tips)
	{
		// Non-empty text gets a timestamp. Every call appends after ";\r\n" instead of replacing,
		// so earlier tips are kept.
		if (tips != null && tips.length() > 0)
		{
			tips = dateString(tips);
		}
		if (this.tips == null)
		{
			this.tips = tips;
		} else
		{
			this.tips += ";\r\n" + tips;
		}
	}
	/**
	 * 添加到tips
	 * @param tips tips字符串
	 */
	public void addTips(String tips)
	{
		if (this.tips == null)
		{
			this.tips = dateString(tips);
		} else
		{
			// Text already present is skipped. The check uses the unstamped text, so the timestamp
			// does not defeat it.
			if (!this.tips.contains(tips))
			{
				this.tips += ";\r\n" + dateString(tips);
			}
		}
	}
	/**
	 * 获取insert数量
	 * @return 插入数量
	 */
	public int getIns()
	{
		return ins;
	}
	/**
	 * 设置插入数量
	 * @param ins 插入数量
	 */
	public void setIns(int ins)
	{
		this.ins = ins;
	}
	/**
	 * 获取是否截图
	 * @return true表示步骤执行时进行截图
	 */
	public boolean isScreen()
	{
		return screen;
	}
	/**
	 * 设置是否截图
	 * @param screen 是否截图
	 */
	public void setScreen(boolean screen)
	{
		this.screen = screen;
	}
	/**
	 * 获取Step匹配的次数
	 * @return step匹配的次数
	 */
	public int getNum()
	{
		return num;
	}
	/**
	 * 设置step匹配的次数
	 * @param num 匹配次数
	 */
	public void setNum(int num)
	{
		this.num = num;
	}
	/**
	 * 增加次数
	 */
	public synchronized void addIns()
	{
		ins++;
	}
	/**
	 * 获取step索引
	 * @return step 索引号
	 */
	public int getIndex()
	{
		return index;
	}
	/**
	 * 设置step的编号
	 * @param index step 编号
	 */
	public void setIndex(int index)
	{
		this.index = index;
	}
	/**
	 * 获取提示值
	 * @return 提示
	 */
	public String getFind()
	{
		return find;
	}
	/**
	 * 设置提示值
	 * @param find 提示
	 */
	public void setFind(String find)
	{
		// Appends after "\r\n" with no timestamp and no duplicate check; resetFind is the only way
		// to clear it.
		if (this.find == null)
		{
			this.find = find;
		} else
		{
			this.find += "\r\n" + find;
		}
	}
	/**
	 * 重置提示值
	 */
	public void resetFind()
	{
		this.find = null;
	}
	/**
	 * 获取Warn
	 * @return Warn
	 */
	public String getWarn()
	{
		return warn;
	}
	/**
	 * 设置Warn
	 * @param warn Warn
	 */
	public void setWarn(String warn)
	{
		// Null clears all warnings; otherwise a message already contained is not added again.
		if (warn == null)
		{
			this.warn=null;
		}else if (this.warn == null)
		{
			this.warn = dateString(warn);
		} else
		{
			if (this.warn.indexOf(warn)<0){
			this.warn += "\r\n" + dateString(warn);
			}
		}
	}
	/**
	 * 获取stop状态
	 * @return stop状态
	 */
	public String getStop()
	{
		return stop;
	}
	/**
	 * 设置stop状态
	 * @param stop 状态
	 */
	public void setStop(String stop)
	{
		this.stop = stop;
	}
	public String getExtId()
	{
		return extId;
	}
	public void setExtId(String extId)
	{
		this.extId = extId;
	}
	public boolean isOther()
	{
		return isOther;
	}
	public void setOther(boolean isOther)
	{
		this.isOther = isOther;
	}
	/**
	 * 日期格式
	 */
	private static DateTimeFormatter dateFormat = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss.SSS");
	/**
	 * 将字符串添加日期戳
	 * @param string 要添加日期戳的字符串
	 * @return 返回添加日期的字符串
	 */
	private String dateString(String string)
	{
		// Text starting with "20" and containing ": " is taken as already stamped and returned as
		// is, so repeated calls do not stack timestamps; any such text, stamped or not, stays
		// unchanged.
		if (string.startsWith("20") && string.contains(": "))
		{
			return string;
		}
		// If formatting fails, the text is kept without a stamp.
		try
		{
			return dateFormat.format(LocalDateTime.now()) + ": " + string;
		} catch (Exception e)
		{
			return string;
		}
	}
	public String getParent()
	{
		return parent;
	}
	public void setParent(String parent)
	{
		// Same appending rule as setFind, and nothing here clears it.
		if (this.parent == null)
		{
			this.parent = parent;
		} else
		{
			this.parent += "\r\n" + parent;
		}
	}
	public boolean isTrace()
	{
		return trace;
	}
	public void setTrace(boolean trace)
	{
		this.trace = trace;
	}
}
