package com.peltevo.yaobao.bean;

/**
 * 启动图片的 URL 数据bean
 */
public class StartLogos extends BaseBean {
	/**
	 * Null when the response has no "pics" key, so check before indexing.
	 */
	public String[] pics;
}
