/*
 * Serializable region entry whose type marks it as a province, county or city, ordered by its
 * first-letter field.
 */
package com.peltevo.yaobao.bean;

import java.io.Serializable;

public class Address implements Serializable, Comparable<Address> {
    private static final long serialVersionUID = 1L;

    public static final int TYPE_PRO = 1;

    public static final int TYPE_COUNTY = 2;

    public static final int TYPE_CITY = 3;

    // id
    public String id;

    // 地址名称
    public String name;

    // pid
    public String pid;

    // 首字母
    public String fname;

    // 类型 1省 2县 3市
    public int type;

    @Override
    public String toString() {
        return "Address [id=" + id + ", name=" + name + ", pid=" + pid + ",fname=" + fname + "]";
    }

    @Override
    public int compareTo(Address another) {
        // Plain String order, so uppercase sorts before lowercase; a null fname on either side
        // throws NullPointerException.
        return this.fname.compareTo(another.fname);
    }
}
