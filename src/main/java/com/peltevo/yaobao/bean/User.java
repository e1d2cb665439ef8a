/*
 * User profile bean whose displayed nickname falls back to the app name.
 */
package com.peltevo.yaobao.bean;

import android.text.TextUtils;

import com.peltevo.yaobao.App;
import com.peltevo.yaobao.R;

public class User extends BaseBean {
    public User() {
    }

    /**
     * nick starts empty, so a new User shows the app name until a nickname is set.
     */
    public String getNick() {
        if (!TextUtils.isEmpty(nick)) {
            return nick;
        }
        return App.getInstance().getString(R.string.app_name);
    }

    public String code;

    public String logo;

    public String nick = "";

    // 用戶唯一标识
    public String passport;

    // 乐币
    public int coin;

    public String enableum = "1";
}
