/*
 * Metadata for one script: id, name, owning project id, size, the long values time and create,
 * layer, type, a steps string and several flags and extra strings. Everything passes through plain
 * getters and setters except download, which is a public field. Nothing is checked or derived;
 * each value is what the caller stored.
 */
package com.neovisionaries.common;

/**
 * 脚本信息
 *
 */
public class Script {
	private String id;
	private String name;
	private long time;
	private int size;
	/**
	 * Starts at 1, so the UI layer applies unless setUi(0) is called.
	 */
	private int ui = 1; // 0:应用层, 1:UI层
	private int type;
	private String pid; // 所属项目
	/**
	 * Steps are held as one string here, whereas BaseInfo keeps a HashSet of step strings.
	 */
	private String steps;
	private long create;
	private boolean module;
	private boolean fail;
	private int order;
	private String its;
	/**
	 * Null until setInApi is called.
	 */
	private String inApi = null;
	/**
	 * Public and false by default, read and written directly instead of through accessors like the
	 * other fields.
	 */
	public boolean download = false;

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public long getTime() {
		return time;
	}

	public void setTime(long time) {
		this.time = time;
	}

	public int getSize() {
		return size;
	}

	public void setSize(int size) {
		this.size = size;
	}

	public int getUi() {
		return ui;
	}

	public void setUi(int ui) {
		this.ui = ui;
	}

	public String getPid() {
		return pid;
	}

	public void setPid(String pid) {
		this.pid = pid;
	}

	public String getSteps() {
		return steps;
	}

	public void setSteps(String steps) {
		this.steps = steps;
	}

	public long getCreate() {
		return create;
	}

	public void setCreate(long create) {
		this.create = create;
	}

	public boolean isModule() {
		return module;
	}

	public void setModule(boolean module) {
		this.module = module;
	}

	public boolean isFail() {
		return fail;
	}

	public void setFail(boolean fail) {
		this.fail = fail;
	}

	public int getOrder() {
		return order;
	}

	public void setOrder(int order) {
		this.order = order;
	}

	public String getIts() {
		return its;
	}

	public void setIts(String its) {
		this.its = its;
	}

	public int getType() {
		return type;
	}

	public void setType(int type) {
		this.type = type;
	}

	public String getInApi() {
		return inApi;
	}

	public void setInApi(String inApi) {
		this.inApi = inApi;
	}
}
