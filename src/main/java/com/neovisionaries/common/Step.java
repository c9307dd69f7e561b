/*
 * Holds the settings and run-time state of one automation step: element lists, coordinates and
 * checks, plus the HTTP records, CPU samples and log lines gathered while it runs. Before a run,
 * createStepBackup replaces {name} placeholders in the step's name, value, element values and
 * check contents with values from a parameter map. It changes this object in place and keeps the
 * old texts in a StepBackup, and reset later writes those texts back, so the two calls must be
 * paired on the same, unchanged lists. addHTTPInfo and clear manage the per-run collections, and
 * clone makes a partial, shallow copy.
 */
package com.neovisionaries.common;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.pridevik.MyLogger;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Vector;
import java.util.concurrent.ConcurrentHashMap;

public class Step {
	private static final MyLogger logger = MyLogger.getLogger(Step.class);
	private String id = null;
	private String name = "";
	private String picId;
	private String tabId = null;
	/**
	 * Step kind; getLoop exposes the loop body only while this equals 7.
	 */
	private int type = 1;//步骤类型
	private int action = 0;//元素操作动作
	private int copy = 0;//复制到剪贴板
	private int clear = 1;
	private int alert = 0;
	private int todel = 0;//局部删除
	private String elType = null;
	private Location loc = new Location();//元素定位数值
	private Location sloc;
	private float x = 0;//鼠标点击的坐标位置
	private float y = 0;
	private float sx = 0;
	private float sy = 0;
	private ArrayList<ElementStep> elements = null;
	private ArrayList<PictureStep> picStep = null;//图片识别
	private int relType = 5;//修饰性
	private ArrayList<ElementStep> relEles = null;
	private int close = 0;//断言要求
	private int warn = 0;
	private int web = 0;//直接点击网页(不经过驱动)
	private int visible = 0;//强制必须可视的
	private int slide = 0;//页面尝试滚动次数
	private int sv = 25;//滑动速度
	private int switchTab = 0;//tabId是否有效
	private String parentEl = null;
	private RedisEntity redis;
	private String image = null;
	private long time = 0;//最后一步的耗时
	private ArrayList<Check> check;//检查点
	private int orCheck = 0;//多个检查点是否是和
	private int pic = 0;
	/**
	 * When this is 0, isAuto reports true whatever the auto flag holds.
	 */
	private float sleepTime = 0;
	private int overtime = 0;//步骤将超时再多久
	private int holdTime = 5;//设置录制时，元素超时时间
	private int twoCheck = 0;//执行2次检查
	/**
	 * setAuto(false) on a step whose value is "enter" leaves this flag unchanged and zeroes
	 * sleepTime instead, so isAuto still returns true for such a step.
	 */
	private boolean auto = true;//步骤是否是录制
	private int elAuto = 1;
	private String httpAuto;
	private boolean nocpu = false;//是否检查页面CPU
	private int cpuVal = 0;//执行本步骤的页面CPU值
	private String value;
	private int ignore = 0;//运行失败后是否忽略
	private String del = null;//局部删除
	private String run = null;
	private Loop loop = null;//循环体
	private ClickLink link;
	private ArrayList<String[]> para;//参数选项
	private VarEntity var;
	private int loopIndex = -1;//组内步骤执行第几次
	private int pause = 0;
	private String[] xyComp = null;//XY是否要进行判断.用于校验文本内容坐标XY是否在一个范围内
	private int winClose;//窗口关闭成功
	/**
	 * Synchronized because callers may add records to the shared vector concurrently. Records are
	 * skipped when cutPicture is true or when the record's key equals "KyLin", and nothing is
	 * stored once 500 records are held.
	 */
	public synchronized void addHTTPInfo(HTTPInfo ht, boolean cutPicture) {
		// 跳过与上一条相同的记录, 超过500条则不再保存
		if ((!cutPicture) && (!"KyLin".equals(ht.key))) {
			// The vector is created lazily, so http stays null for steps that never receive a
			// record.
			if (this.http == null) {
				this.http = new Vector<HTTPInfo>();
			}
			int size = this.http.size();
			// The duplicate test uses identity against the last record only: the same object
			// passed twice in a row is dropped, but an equal, distinct object or a repeat
			// separated by another record is kept.
			if ((size > 0) && (this.http.get(size - 1) == ht)) {
				return;
			}
			// With 500 records stored, the 501st call sets noSave and returns without adding, and
			// so does every call after it until the vector shrinks.
			if (size >= 500) {
				this.noSave = true;
				return;
			}
			this.http.add(ht);
		}
	}
	/**
	 * Of these three lists, only dragTo takes part in placeholder substitution and backup.
	 */
	private ArrayList<ElementStep> srcP, dstP, dragTo;
	private int srcRel = 5;
	private Database db;
	private int dial = 0;
	private ArrayList<Mock> mocks = null;
	private int studyStep;
	private int traceStep;
	private String extId = null;
	private int must = 0;//步骤必须执行
	private int retry = 0;//重试多少次
	private ArrayList<Check> again = null;//重试的检查点
	private int show = 0;
	private int baseTravel = 0;
	private String baseFrom = null;
	private StepAgent stepAgent;
	private String noStudy;//不学习元素
	private String switchUrl;
	private MouseTrace trace;
	private MouseTrace cut;
	/**
	 * Null until addHTTPInfo or setHttp supplies a vector; clear() allows for that.
	 */
	private Vector<HTTPInfo> http;
	private StepReport report;
	private ArrayList<long[]> cpu = new ArrayList<long[]>();
	/**
	 * Run log lines; emptied by clear().
	 */
	public ArrayList<String> log = new ArrayList<String>();
	private WindowContext context;
	public long tempDown = 0;
	public int times = 1;//优先次数
	public String closeSelf = null;//本身元素句柄关闭, 设置为自己 , null 则不管
	public String closeNew = null;//关闭新窗口句柄
	@Override
	public Step clone() {
		Step step = new Step();
		step.id = this.id;
		step.name = this.name;
		step.tabId = this.tabId;
		step.type = this.type;
		step.action = this.action;
		step.elType = this.elType;
		step.elements = this.elements;
		step.relEles = this.relEles;
		step.relType = this.relType;
		step.x = this.x;
		step.y = this.y;
		step.sx = this.sx;
		step.sy = this.sy;
		step.value = this.value;
		step.loc = this.loc;
		step.check = this.check;
		step.sloc = this.sloc;
		step.pause = this.pause;
		step.srcP = this.srcP;
		step.dstP = this.dstP;
		step.dragTo = this.dragTo;
		step.srcRel = this.srcRel;
		step.copy = this.copy;
		step.alert = this.alert;
		step.picId = this.picId;
		step.picStep = this.picStep;
		step.web = this.web;
		step.auto = this.auto;
		step.todel = this.todel;
		step.studyStep = this.studyStep;
		step.traceStep = this.traceStep;
		step.sleepTime = this.sleepTime;
		step.extId = this.extId;
		step.time = this.time;
		step.newTabId = this.newTabId;
		step.winClose = this.winClose;
		step.parentEl = this.parentEl;
		step.switchUrl = this.switchUrl;
		step.trace = this.trace;
		step.image = this.image;
		step.slide = this.slide;
		step.cut = this.cut;
		step.twoCheck = this.twoCheck;
		step.elAuto = this.elAuto;
		step.httpAuto = this.httpAuto;
		step.pic = this.pic;
		step.redis = this.redis;
		step.visible = this.visible;
		step.ignore = this.ignore;
		return step;
	}
	public WindowContext getContext() {
		return this.context;
	}
	public void setContext(WindowContext wc) {
		this.context = wc;
	}
	public int getIgnore() {
		return this.ignore;
	}
	public void setIgnore(int i) {
		this.ignore = i;
	}
	public String getRun() {
		return this.run;
	}
	public void setRun(String run) {
		this.run = run;
	}
	/**
	 * Empties the per-run collections and resets each check so a step can be run again. noSave and
	 * the other public run-time fields are left as they are.
	 */
	public void clear() {//清空执行日志
		this.log.clear();
		if (this.http != null) {
			this.http.clear();
		}
		this.cpu.clear();
		if ((this.check != null) && (this.check.size() > 0)) {
			for (int i = 0; i < this.check.size(); i++) {
				this.check.get(i).reset();
			}
		}
	}
	public Loop getLoop() {
		// A loop set on a step of any other type is kept but hidden from callers.
		return this.type == 7 ? this.loop : null;
	}
	public void setLoop(Loop loop) {
		this.loop = loop;
	}
	public float getSx() {
		return this.sx;
	}
	public void setSx(float sx) {
		this.sx = sx;
	}
	public float getSy() {
		return this.sy;
	}
	public void setSy(float sy) {
		this.sy = sy;
	}

	/**
	 * Each substituted placeholder name and its value are recorded in backup.map. A null element
	 * value is stored as "" and left untouched; reset skips "" entries, so those elements are not
	 * rewritten.
	 */
	public StepBackup createStepBackup(ConcurrentHashMap<String, String> para) {//做一次参数备份
		StepBackup backup = new StepBackup();
		backup.id = this.id;
		backup.name = this.name;
		this.name = replaceMorePara(para, this.name, backup.map);
		backup.value = this.value;
		this.value = replaceMorePara(para, this.value, backup.map);

		// Entries are added in element order, one per element, and reset reads them back by the
		// same index.
		if (this.elements != null && this.elements.size() > 0) {
			int size = this.elements.size();
			backup.elements = new ArrayList<String>(size);
			for (int i = 0; i < size; i++) {
				ElementStep elStep = this.elements.get(i);
				if (elStep.getValue() == null) {
					backup.elements.add("");
				} else {
					backup.elements.add(elStep.getValue());
					elStep.setValue(replaceMorePara(para, elStep.getValue(), backup.map));
				}
			}
		}
		if (this.relEles != null && this.relEles.size() > 0) {
			int size = this.relEles.size();
			backup.relEles = new ArrayList<String>(size);
			for (int i = 0; i < size; i++) {
				ElementStep elStep = this.relEles.get(i);
				if (elStep.getValue() == null) {
					backup.relEles.add("");
				} else {
					backup.relEles.add(elStep.getValue());
					elStep.setValue(replaceMorePara(para, elStep.getValue(), backup.map));
				}
			}
		}
		if (this.dragTo != null && this.dragTo.size() > 0) {
			int size = this.dragTo.size();
			backup.dragTo = new ArrayList<String>(size);
			for (int i = 0; i < size; i++) {
				ElementStep elStep = this.dragTo.get(i);
				if (elStep.getValue() == null) {
					backup.dragTo.add("");
				} else {
					backup.dragTo.add(elStep.getValue());
					elStep.setValue(replaceMorePara(para, elStep.getValue(), backup.map));
				}
			}
		}

		// backup.check is a flat list: one entry for most checks, but an element check whose first
		// value is non-null contributes one entry per element and, when it has modifiers, one per
		// modifier element. reset walks this list with its own cursor in the same order.
		if ((this.check != null) && (this.check.size() > 0)) {
			int size = this.check.size();
			backup.check = new ArrayList<String>(size);
			for (int i = 0; i < size; i++) {
				Check cc = this.check.get(i);
				// The whole HTTP check list is saved as one JSON string before its URLs and
				// contents are substituted. reset parses that string into new HTTPCheck objects
				// rather than editing the old ones.
				if (cc.getType() == 2) {
					if ((cc.getHttps() != null) && (cc.getHttps().size() > 0)) {
						backup.check.add(JSON.toJSONString(cc.getHttps()));
						int hSize = cc.getHttps().size();
						for (int j = 0; j < hSize; j++) {
							HTTPCheck check = cc.getHttps().get(j);
							if (check.getUrl() != null) {
								check.setUrl(replaceMorePara(para, check.getUrl(), backup.map));
							}
							if (check.getContent() != null) {
								check.setContent(replaceMorePara(para, check.getContent(), backup.map));
							}
						}
					} else {
						backup.check.add("");
					}
				} else if (cc.getType() < 2) {
					if (cc.getEl() == null) {
						backup.check.add("");
					} else {
						// If the first element value is null, the check gets a single "" entry and
						// none of its elements are substituted.
						if ((cc.getEl().getElements() == null) || (cc.getEl().getElements().size() == 0) || (cc.getEl().getElements().get(0).getValue() == null)) {
							backup.check.add("");
						} else {
							ArrayList<ElementStep> list = cc.getEl().getElements();
							for (int k = 0; k < list.size(); k++) {
								backup.check.add(list.get(k).getValue());
								list.get(k).setValue(replaceMorePara(para, list.get(k).getValue(), backup.map));
							}
							if (cc.getEl().getRelType() != 5) {//存在修饰符
								if ((cc.getEl().getRelEles() != null) && (cc.getEl().getRelEles().size() > 0)) {
									list = cc.getEl().getRelEles();
									for (int k = 0; k < list.size(); k++) {
										backup.check.add(list.get(k).getValue());
										// 使用参数化处理
										list.get(k).setValue(replaceMorePara(para, list.get(k).getValue(), backup.map));
									}
								}
							}
						}
					}
				} else if (cc.getType() == 7) {
					// A null run stays null, because replaceMorePara returns null for null input.
					backup.check.add(cc.getRun() == null ? "" : cc.getRun());
					cc.setRun(replaceMorePara(para, cc.getRun(), backup.map));
				} else if (cc.getType() == 4) {
					backup.check.add(cc.getRun() == null ? "" : cc.getRun());
					cc.setRun(replaceMorePara(para, cc.getRun(), backup.map));
				} else if (cc.getType() == 5) {
					// The "" keeps the check list aligned. The check's database settings are
					// copied by serialising to JSON and parsing back, keyed by check index; a
					// failed copy is silently skipped and the database is not substituted here.
					backup.check.add("");
					if (cc.getDb() != null) {
						try {
							backup.checkDb.put(i, JSONObject.parseObject(JSON.toJSONString(cc.getDb()), Database.class));
						} catch (Exception e) {
						}
					}
				} else {
					backup.check.add("");
				}
			}
		}
		// The step's own database settings are copied the same way so reset can swap the copy back
		// in; errors leave backup.db null.
		try {
			if (this.db != null) {
				backup.db = JSONObject.parseObject(JSON.toJSONString(this.db), Database.class);
			}
		} catch (Exception e) {
		}
		return backup;
	}
	/**
	 * Reads the backup in the exact order createStepBackup wrote it. Any exception, such as an
	 * index error after the lists changed size, is logged rather than thrown, and values restored
	 * before it stay restored.
	 */
	public void reset(StepBackup backup) {
		try {
			this.name = backup.name;
			this.value = backup.value;
			if (backup.elements != null) {
				int size = this.elements.size();
				for (int i = 0; i < size; i++) {
					ElementStep elStep = this.elements.get(i);
					String temp = backup.elements.get(i);
					// An empty entry marks an element whose value was null when backed up.
					if (temp.length() > 0) {
						elStep.setValue(temp);
					}
				}
			}
			if (backup.relEles != null) {
				int size = this.relEles.size();
				for (int i = 0; i < size; i++) {
					ElementStep elStep = this.relEles.get(i);
					String temp = backup.relEles.get(i);
					if (temp.length() > 0) {
						elStep.setValue(temp);
					}
				}
			}
			if (backup.dragTo != null) {
				int size = this.dragTo.size();
				for (int i = 0; i < size; i++) {
					ElementStep elStep = this.dragTo.get(i);
					String temp = backup.dragTo.get(i);
					if (temp.length() > 0) {
						elStep.setValue(temp);
					}
				}
			}
			if (backup.check != null) {
				// Separate cursor into backup.check, because one element check can own several
				// entries while i advances once per check.
				int ci = 0;
				int size = this.check.size();
				for (int i = 0; i < size; i++) {
					Check cc = this.check.get(i);
					// The database copy is restored even when the check's own entry is "".
					if (cc.getDb() != null && backup.checkDb.get(i) != null) {
						cc.setDb(backup.checkDb.get(i));
					}
					String temp = backup.check.get(ci);
					ci++;
					// 元素校验的首个值为空串时, 其余元素的备份仍需依次取出
					if (temp.length() > 0 || (cc.getType() < 2 && cc.getEl() != null && cc.getEl().getElements() != null
							&& cc.getEl().getElements().size() > 0 && cc.getEl().getElements().get(0).getValue() != null)) {
						if (cc.getType() == 2) {
							cc.setHttps((ArrayList<HTTPCheck>) JSON.parseArray(temp, HTTPCheck.class));
						} else if (cc.getType() < 2) {
							// This consumes the first value's entry; the loop below takes one
							// further entry for each remaining element.
							cc.getEl().getElements().get(0).setValue(temp);
							ArrayList<ElementStep> list = cc.getEl().getElements();
							for (int k = 1; k < list.size(); k++) {
								temp = backup.check.get(ci);
								ci++;
								list.get(k).setValue(temp);
							}
							if (cc.getEl().getRelType() != 5) {//存在修饰符
								if ((cc.getEl().getRelEles() != null) && (cc.getEl().getRelEles().size() > 0)) {
									list = cc.getEl().getRelEles();
									for (int k = 0; k < list.size(); k++) {
										temp = backup.check.get(ci);
										ci++;
										list.get(k).setValue(temp);
									}
								}
							}
						} else if (cc.getType() == 4 || cc.getType() == 7) {
							cc.setRun(temp);
						}
					}
				}
			}
			if (backup.db != null) {
				this.db = backup.db;
			}
		} catch (Exception e) {
			logger.error("reset step " + this.id, e);
		}
	}
	public ArrayList<String[]> getPara() {
		return this.para;
	}
	public void setPara(ArrayList<String[]> para) {
		this.para = para;
	}
	public VarEntity getVar() {
		return this.var;
	}
	public void setVar(VarEntity var) {
		this.var = var;
	}
	public int getLoopIndex() {
		return this.loopIndex;
	}
	public void setLoopIndex(int index) {
		this.loopIndex = index;
	}
	/**
	 * Fills {name} placeholders from para and records each hit in map. For "a{x}b" with x mapped
	 * to "12": loc is 1 and temp is 3, "x" is replaced to give "a12b", then temp becomes 3 + 2 - 3
	 * - 1 + 1 = 2, the last index of "12", and the next search finds no brace. Unknown names are
	 * left in the text and skipped.
	 */
	private String replaceMorePara(ConcurrentHashMap<String, String> para, String value, HashMap<String, String> map) {//填充参数化
		if (value == null) {
			return null;
		}
		int loc = value.indexOf("{");
		if (loc < 0) {
			return value;
		}
		StringBuilder sb = new StringBuilder(value.length() + 160);
		sb.append(value);
		while (loc >= 0) {
			int temp = sb.indexOf("}", loc + 1);
			// indexOf returns -1 when no closing brace follows, which ends the scan and keeps the
			// rest of the text as is.
			if (temp <= 0) {
				break;
			}
			String name = sb.substring(loc + 1, temp);
			// For text like "{a{b}", the name "a{b" still contains a brace, so loc moves to the
			// inner "{" and the name becomes "b".
			while (name.contains("{")) {
				loc = sb.indexOf("{", loc + 1);
				name = sb.substring(loc + 1, temp);
			}
			value = para.get(name);
			if (value != null) {
				map.put(name, value);
				sb.replace(loc, temp + 1, value);
				// Moves temp to the last character of the inserted value, so the next search
				// starts inside the replacement rather than at the old, now shifted, offset.
				temp += value.length() - temp - 1 + loc;
			} else {
				temp++;
			}
			loc = sb.indexOf("{", temp);
		}
		return sb.toString();
	}

	public String getId() {
		return this.id;
	}

	public void setId(String id) {
		this.id = id;
	}

	public String getImage() {
		return this.image;
	}

	public void setImage(String image) {
		this.image = image;
	}

	public long getTime() {
		return this.time;
	}

	public void setTime(long time) {
		this.time = time;
	}

	public Vector<HTTPInfo> getHttp() {
		return this.http;
	}

	public void setHttp(Vector<HTTPInfo> http) {
		this.http = http;
	}

	public ArrayList<Check> getCheck() {
		return this.check;
	}

	public void setCheck(ArrayList<Check> check) {
		this.check = check;
	}

	public float getSleepTime() {
		return this.sleepTime;
	}

	public void setSleepTime(float sleepTime) {
		this.sleepTime = sleepTime;
	}

	public boolean isAuto() {
		// A step with no sleep time counts as automatic regardless of the flag.
		return this.sleepTime == 0 ? true : this.auto;
	}

	public void setAuto(boolean auto) {
		// Turning auto off for an "enter" value clears the sleep time instead, which makes isAuto
		// return true.
		if ((!auto) && ("enter".equals(this.value))) {
			this.sleepTime = 0;
			return;
		}
		this.auto = auto;
	}

	public boolean isNocpu() {
		return this.nocpu;
	}

	public void setNocpu(boolean nocpu) {
		this.nocpu = nocpu;
	}

	public int getCpuVal() {
		return this.cpuVal;
	}

	public void setCpuVal(int cpuVal) {
		this.cpuVal = cpuVal;
	}

	public String getValue() {
		return this.value;
	}

	public void setValue(String value) {
		this.value = value;
	}

	public ArrayList<long[]> getCpu() {
		return this.cpu;
	}

	public void setCpu(ArrayList<long[]> cpu) {
		this.cpu = cpu;
	}

	public int getPic() {
		return this.pic;
	}

	public void setPic(int pic) {
		this.pic = pic;
	}

	public StepReport getReport() {
		// With no report set, each call returns a new StepReport that is not stored, so changes
		// made to it are lost.
		if (this.report == null) {
			return new StepReport();
		}
		return this.report;
	}

	public void setReport(StepReport report) {
		this.report = report;
	}

	public int getOvertime() {
		return this.overtime;
	}

	public void setOvertime(int overtime) {
		this.overtime = overtime;
	}

	public String getName() {
		return this.name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getTabId() {
		return this.tabId;
	}

	public void setTabId(String tabId) {
		this.tabId = tabId;
	}

	public int getType() {
		return this.type;
	}

	public void setType(int type) {
		this.type = type;
	}

	public int getAction() {
		return this.action;
	}

	public void setAction(int action) {
		this.action = action;
	}

	public float getX() {
		return this.x;
	}

	public void setX(float x) {
		this.x = x;
	}

	public float getY() {
		return this.y;
	}

	public void setY(float y) {
		this.y = y;
	}

	public ArrayList<ElementStep> getElements() {
		return this.elements;
	}

	public void setElements(ArrayList<ElementStep> elements) {
		this.elements = elements;
	}

	public String getElType() {
		return this.elType;
	}

	public void setElType(String elType) {
		this.elType = elType;
	}

	public Location getLoc() {
		return this.loc;
	}

	public void setLoc(Location loc) {
		this.loc = loc;
	}

	public Location getSloc() {
		return this.sloc;
	}

	public void setSloc(Location sloc) {
		this.sloc = sloc;
	}

	public int getRelType() {
		return this.relType;
	}

	public void setRelType(int relType) {
		this.relType = relType;
	}

	public ArrayList<ElementStep> getRelEles() {
		return this.relEles;
	}

	public void setRelEles(ArrayList<ElementStep> relEles) {
		this.relEles = relEles;
	}

	public int getClose() {
		return this.close;
	}

	public void setClose(int close) {
		this.close = close;
	}

	public int getHoldTime() {
		return this.holdTime;
	}

	public void setHoldTime(int holdTime) {
		this.holdTime = holdTime;
	}

	public String getDel() {
		return this.del;
	}

	public void setDel(String del) {
		this.del = del;
	}

	public ClickLink getLink() {
		return this.link;
	}

	public void setLink(ClickLink link) {
		this.link = link;
	}
	public int getPause() {
		return this.pause;
	}
	public void setPause(int pause) {
		this.pause = pause;
	}
	public int getTwoCheck() {
		return this.twoCheck;
	}
	public void setTwoCheck(int twoCheck) {
		this.twoCheck = twoCheck;
	}
	public int getWarn() {
		return this.warn;
	}
	public void setWarn(int warn) {
		this.warn = warn;
	}
	public String[] getXyComp() {
		return this.xyComp;
	}
	public void setXyComp(String[] xyComp) {
		this.xyComp = xyComp;
	}
	public ArrayList<ElementStep> getSrcP() {
		return this.srcP;
	}
	public void setSrcP(ArrayList<ElementStep> srcP) {
		this.srcP = srcP;
	}
	public ArrayList<ElementStep> getDstP() {
		return this.dstP;
	}
	public void setDstP(ArrayList<ElementStep> dstP) {
		this.dstP = dstP;
	}
	public int getSrcRel() {
		return this.srcRel;
	}
	public void setSrcRel(int srcRel) {
		this.srcRel = srcRel;
	}
	public int getCopy() {
		return this.copy;
	}
	public void setCopy(int copy) {
		this.copy = copy;
	}
	public int getAlert() {
		return this.alert;
	}
	public void setAlert(int alert) {
		this.alert = alert;
	}
	public int getTodel() {
		return this.todel;
	}
	public void setTodel(int todel) {
		this.todel = todel;
	}
	public Database getDb() {
		return this.db;
	}
	public void setDb(Database db) {
		this.db = db;
	}
	public String getPicId() {
		return this.picId;
	}
	public void setPicId(String picId) {
		this.picId = picId;
	}
	public ArrayList<PictureStep> getPicStep() {
		return this.picStep;
	}
	public void setPicStep(ArrayList<PictureStep> picStep) {
		this.picStep = picStep;
	}
	public int getWeb() {
		return this.web;
	}
	public void setWeb(int web) {
		this.web = web;
	}
	public int getVisible() {
		return this.visible;
	}
	public void setVisible(int visible) {
		this.visible = visible;
	}
	public int getSlide() {
		return this.slide;
	}
	public void setSlide(int slide) {
		this.slide = slide;
	}
	public int getSv() {
		return this.sv;
	}
	public void setSv(int sv) {
		this.sv = sv;
	}
	public int getDial() {
		return this.dial;
	}
	public void setDial(int dial) {
		this.dial = dial;
	}
	public ArrayList<Mock> getMocks() {
		return this.mocks;
	}
	public void setMocks(ArrayList<Mock> mocks) {
		this.mocks = mocks;
	}
	public int getSwitchTab() {
		return this.switchTab;
	}
	public void setSwitchTab(int switchTab) {
		this.switchTab = switchTab;
	}
	public int getOrCheck() {
		return this.orCheck;
	}
	public void setOrCheck(int orCheck) {
		this.orCheck = orCheck;
	}
	public int getClear() {
		return this.clear;
	}
	public void setClear(int clear) {
		this.clear = clear;
	}
	public String getParentEl() {
		return this.parentEl;
	}
	public void setParentEl(String parentEl) {
		this.parentEl = parentEl;
	}
	public int getStudyStep() {
		return this.studyStep;
	}
	public void setStudyStep(int studyStep) {
		this.studyStep = studyStep;
	}
	public int getTraceStep() {
		return this.traceStep;
	}
	public void setTraceStep(int traceStep) {
		this.traceStep = traceStep;
	}
	public String getExtId() {
		return this.extId;
	}
	public void setExtId(String extId) {
		this.extId = extId;
	}
	public int getMust() {
		return this.must;
	}
	public void setMust(int must) {
		this.must = must;
	}
	public int getRetry() {
		return this.retry;
	}
	public void setRetry(int retry) {
		this.retry = retry;
	}
	public ArrayList<Check> getAgain() {
		return this.again;
	}
	public void setAgain(ArrayList<Check> again) {
		this.again = again;
	}
	public int getShow() {
		return this.show;
	}
	public void setShow(int show) {
		this.show = show;
	}
	public int getBaseTravel() {
		return this.baseTravel;
	}
	public void setBaseTravel(int baseTravel) {
		this.baseTravel = baseTravel;
	}
	public String getBaseFrom() {
		return this.baseFrom;
	}
	public void setBaseFrom(String baseFrom) {
		this.baseFrom = baseFrom;
	}
	public StepAgent getStepAgent() {
		return this.stepAgent;
	}
	public void setStepAgent(StepAgent stepAgent) {
		this.stepAgent = stepAgent;
	}
	public int getWinClose() {
		return this.winClose;
	}
	public void setWinClose(int winClose) {
		this.winClose = winClose;
	}
	public int getElAuto() {
		return this.elAuto;
	}
	public void setElAuto(int elAuto) {
		this.elAuto = elAuto;
	}
	public String getHttpAuto() {
		return this.httpAuto;
	}
	public void setHttpAuto(String httpAuto) {
		this.httpAuto = httpAuto;
	}
	public String getNoStudy() {
		return this.noStudy;
	}
	public void setNoStudy(String noStudy) {
		this.noStudy = noStudy;
	}
	public String getSwitchUrl() {
		return this.switchUrl;
	}
	public void setSwitchUrl(String switchUrl) {
		this.switchUrl = switchUrl;
	}
	public ArrayList<ElementStep> getDragTo() {
		return this.dragTo;
	}
	public void setDragTo(ArrayList<ElementStep> dragTo) {
		this.dragTo = dragTo;
	}
	public MouseTrace getTrace() {
		return this.trace;
	}
	public void setTrace(MouseTrace trace) {
		this.trace = trace;
	}
	public MouseTrace getCut() {
		return this.cut;
	}
	public void setCut(MouseTrace cut) {
		this.cut = cut;
	}
	public RedisEntity getRedis() {
		return this.redis;
	}
	public void setRedis(RedisEntity redis) {
		this.redis = redis;
	}
	/**
	 * Set by addHTTPInfo when the 500-record cap is reached; clear() does not reset it.
	 */
	public boolean noSave = false;
	public boolean checkHTTP = false;
	/**
	 * Starts at 1 rather than 0.
	 */
	public int paraIndex = 1;
	public int clickIndex = 0;//点击的第几个
	public String appWH;
	public boolean needCutPic = false;
	public boolean saveReport = false;
	public String cutXs = null;
	public String cutXe = null;
	public String cutYs = null;
	public String cutYe = null;
	/**
	 * One of the few public fields that clone copies.
	 */
	public String newTabId = null;
	public String travelIDForBase = null;
	public boolean isMergeUI = false;//UI与接口合并清空则设置为true
	public Check waitHttpCheck = null;
	public Check waitElCheck = null;
	public Check waitPicCheck = null;
	public int hasSetCheckEnd = 0;
	public int checkEndWaitTime = 0;
	public boolean doCheckElForWait = false;
	public long stepCheckFinish = 0;
	public String endWaitName = null;//元素不存在-结束时等待时长的时间名称 放在元素不存在的步骤上运行
	public String dragDstXy;
	public boolean twoVerifyCode = false;
	public boolean inputEmpty;
	public boolean noCheckVisible;
	public long runTime = 0;
	/**
	 * Drops the pending HTTP, element and picture wait checks and their wait state.
	 * hasSetCheckEnd, stepCheckFinish and endWaitName keep their values.
	 */
	public void resetWaitCheck() {
		this.waitHttpCheck = null;
		this.waitElCheck = null;
		this.waitPicCheck = null;
		this.checkEndWaitTime = 0;
		this.doCheckElForWait = false;
	}
}
