package com.neovisionaries.common;

public class RelationElement {
	public int type = 0; // 确保文本框只添加一个,下拉框也只添加一个/附近	5:基于谁,0:搜索附近,1:之前,2:之后,3:左边,4:右边,5:下边	默认是 附近
}
