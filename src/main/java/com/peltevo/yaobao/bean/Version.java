package com.peltevo.yaobao.bean;

import com.google.gson.annotations.SerializedName;

/**
 * 版本信息
 */
public class Version extends BaseBean {

    /**
     * 强制升级标识 1 - 强制
     */
    public String force;

    /**
     * 是否有新版本 1 - 有
     */
    @SerializedName("new")
    public String isnew;

    /**
     * 版本号
     */
    public String ver;

    /**
     * 版本说明
     */
    public String note;

    /**
     * 下载链接
     */
    public String url;
}
