package com.peltevo.yaobao.util;

/**
 * 页面内的链接在当前 WebView 中打开
 */
public class NativeWebViewClient extends BaseWebViewClient {
}
