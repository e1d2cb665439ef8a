/*
 * Shows a web page under a title bar, both set up from the fragment's argument Bundle.
 * onCreateView inflates the layout, and initViews wires the views, the JavaScript bridge and the
 * client, then applies the arguments through fillContent. Later, onNewIntent routes a new Bundle
 * through the same fillContent. Without a URL it reloads the current page. The title bar's back
 * and right buttons come back to onClick, and the right button runs the page's JavaScript
 * callback.
 */
package com.peltevo.yaobao.fragment;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;

import com.peltevo.yaobao.BaseFragmentActivity;
import com.peltevo.yaobao.MainActivity;
import com.peltevo.yaobao.R;
import com.peltevo.yaobao.js.JsInterface;
import com.peltevo.yaobao.util.LogUtil;
import com.peltevo.yaobao.util.NativeWebViewClient;
import com.peltevo.yaobao.util.RemoteManager;
import com.peltevo.yaobao.util.ThemeUtil;
import com.peltevo.yaobao.view.LoadWebView;
import com.peltevo.yaobao.view.NativeLoadWebView;
import com.peltevo.yaobao.view.TitleView;

public class NativeWebFragment extends BaseWebFragment implements OnClickListener{
	
	protected TitleView mTitleView;
	protected NativeLoadWebView mWebView;
	protected JsInterface mJsInterface;
	protected NativeWebViewClient mBaseWebViewClient;
	protected String mRightText;
    protected String mRightFunc;
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		// container must be non-null, since its context is read before inflating.
		Context context = container.getContext();
		int resId = ThemeUtil.getRemoteId(context, "native_fragment_webview",
				"layout", R.layout.native_fragment_webview);

		View view = inflater.inflate(resId, container, false);

		initViews(view);

		return view;
	}

	protected void initViews(View view) {
		int resId = ThemeUtil.getRemoteId(view.getContext(), "title_view",
				"id", R.id.title_view);
		mTitleView = (TitleView) view.findViewById(resId);
		if(getActivity()!=null && getActivity() instanceof BaseFragmentActivity){
			((BaseFragmentActivity)getActivity()).initSystemBarTint(mTitleView,0);
		}
		
		// The back arrow appears on every host except MainActivity. With no activity attached, it
		// keeps its layout default.
		if(getActivity() !=null && !(getActivity() instanceof MainActivity)){
			mTitleView.setTitleBackVisibility(View.VISIBLE);
		}
		mTitleView.setTitleBackOnClickListener(this);
		resId = ThemeUtil.getRemoteId(view.getContext(),
				"activty_wb_content", "id", R.id.activty_wb_content);
		mWebView = (NativeLoadWebView) view.findViewById(resId);
		// Tagging the inner WebView with this fragment lets code that holds only the WebView reach
		// the fragment through getTag().
		mWebView.mWebView.setTag(this);
		
		mJsInterface = RemoteManager.getInstance().getJsInterface(view.getContext(), mWebView.mWebView);
		
		mWebView.requestFocus();
		mWebView.getSettings().setJavaScriptEnabled(true);
		mWebView.getSettings().setDefaultTextEncodingName("utf-8");// 设置网页的默认编码格式
		// Pages reach mJsInterface under the global name "DkJs", which needs JavaScript enabled on
		// the line above.
		mWebView.addJavascriptInterface(mJsInterface, "DkJs");
		mBaseWebViewClient = new NativeWebViewClient();
		mWebView.setWebViewClient(mBaseWebViewClient);
		mWebView.setRef(true);
		// 处理传进来的参数
		if (getArguments() != null) {
			fillContent(getArguments());
		}

	}


	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);

	}

	/**
	 * 设置标题和右侧按钮并加载url；url与当前页面相同时不重新加载
	 * 
	 * @param args
	 */
	private void fillContent(Bundle args) {
		if (args != null) {
			String strTitle = args.getString("ext_title");
			String strUrl = args.getString("ext_url");

			// If ext_url equals the page already shown, nothing changes, and the title and right
			// button stay as they were. A null ext_url falls through to the else branch.
			if(strUrl!=null && strUrl.equals(mWebView.mWebView.getUrl())){
				LogUtil.d("cx","----  url is the same ,do not fill ");
			}else{
                mRightText = args.getString("ext_r_text");
                mRightFunc = args.getString("ext_r_callback");

                mTitleView.setTitle(strTitle == null ? "" : strTitle);
                // The right button needs both a label and a callback name. A label with no
                // callback clears the text instead.
                if (!TextUtils.isEmpty(mRightText) && !TextUtils.isEmpty(mRightFunc)) {
                    mTitleView.setTitleRightText(mRightText);
                    mTitleView.setTitleRightOnClickListener(this);
                } else {
                    mTitleView.setTitleRightText("");
                }
                mWebView.loadUrl(strUrl,true);
			}
		}
	}


	@Override
	public void onClick(View view) {
		int id = view.getId();

		// The clicked id is compared with ids resolved through ThemeUtil by name, the same lookup
		// initViews uses.
		if (id == ThemeUtil.getRemoteId(view.getContext(),
                "title_back", "id", R.id.title_back)) {
            getActivity().onBackPressed();
        } else if (id == ThemeUtil.getRemoteId(view.getContext(),
                "title_right", "id", R.id.title_right)) {
            // Calls the page function named by ext_r_callback, passing null as the argument.
            mJsInterface.runJsFunction(mWebView.mWebView, mRightFunc, null);
        }
	}

	@Override
	public JsInterface getJsInterface() {
		return mJsInterface;
	}

    @Override
    public void onDestroyView() {
        super.onDestroyView();
    }

    @Override
	public void onNewIntent(Intent intent) {
		
		// For example, extras carrying ext_url="a" load "a" through fillContent, unless "a" is
		// already shown. Extras without ext_url, or no extras at all, reload the current page.
		if (intent!= null && intent.getExtras()!=null ) {
			Bundle bundle = intent.getExtras();
			
			String strUrl = bundle.getString("ext_url");
			if(!TextUtils.isEmpty(strUrl)){
				fillContent(bundle);
			}else if(mWebView!=null){
				mWebView.reload();
			}
		}else if(mWebView!=null){
			mWebView.reload();
		}
		
	}

	@Override
	public LoadWebView getLoadWebView() {
		return mWebView;
	}
	
}
