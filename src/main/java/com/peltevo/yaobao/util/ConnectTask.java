/*
 * Abstract AsyncTask that takes String parameters, reports Integer progress and produces a String
 * result.
 */
package com.peltevo.yaobao.util;

import android.os.AsyncTask;

public abstract class ConnectTask extends AsyncTask<String, Integer, String> {
}
