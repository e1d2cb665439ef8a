/*
 * Server result holding the recommended app list under the JSON key game.
 */
package com.peltevo.yaobao.bean;

import java.util.List;

public class RecAppResult extends BaseBean {
	public List<RecAppInfo> game;
}
