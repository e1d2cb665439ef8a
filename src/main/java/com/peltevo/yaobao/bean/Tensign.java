/*
 * Server result whose signing parameters are all kept as strings.
 */
package com.peltevo.yaobao.bean;

public class Tensign extends BaseBean {
  public String partnerid;
  public String prepayid;
  public String appid;
  public String pkg;
  public String noncestr;
  public String timestamp;
  public String sign;
}
