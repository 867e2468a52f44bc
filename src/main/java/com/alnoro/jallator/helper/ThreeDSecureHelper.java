/*
 * Collects the browser's accept header and user agent for card checks by loading a page in a
 * hidden WebView. init builds the WebView once and loads the URL from Preference; when the page
 * finishes, injected JavaScript passes the body text to CustomHandler.show. show parses that text
 * as JSON and, if "result" is true, stores each value in BrowserInfo and PreferenceStore. The
 * WebView, context and handler live in a lazily created single instance.
 */
package com.alnoro.jallator.helper;

import android.content.Context;
import android.graphics.Bitmap;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.alnoro.jallator.info.Preference;
import com.alnoro.jallator.tools.BrowserInfo;
import com.alnoro.jallator.tools.DebugLog;
import com.alnoro.jallator.tools.ErrorLog;
import com.alnoro.jallator.tools.PreferenceStore;
import com.alnoro.jallator.workflow.pages.payment.IPayMethodObserver;

import org.json.JSONObject;

public class ThreeDSecureHelper{
	private static final String TAG = ThreeDSecureHelper.class.getSimpleName();
	
	private static ThreeDSecureHelper mInstance = null;
	/**
	 * Set only by init when browser info is missing; the WebView is built from this context.
	 */
	private Context mContext;
	private String mUrl;
	private WebView mWebView;
	/**
	 * Exposed to page JavaScript as window.handler; it lives as long as the instance.
	 */
	private CustomHandler mHandler = new CustomHandler();
	
	private ThreeDSecureHelper(){
	}
	
	public static ThreeDSecureHelper getInstance() {
		if (mInstance == null) {
			mInstance = new ThreeDSecureHelper();
		}
		return mInstance;
	}
	
	/**
	 * Initialise and set up the webview when the browser info is still missing.
	 * @param context
	 */
	public void init(Context context){
		// Runs setup when either value is null or empty; once both are stored, later calls do
		// nothing.
		if (BrowserInfo.getBrowserInfoAcceptHeader() == null || BrowserInfo.getBrowserInfoAcceptHeader().isEmpty() || BrowserInfo.getBrowserInfoUserAgent() == null || BrowserInfo.getBrowserInfoUserAgent().isEmpty()) {
			mContext = context;
			setUpWebView();
		} 
	}
	
	private void setUpWebView(){
		// The URL is read again on every call, while the WebView is created only once and then
		// reused.
		mUrl = Preference.urlGetBrowerInfo();
		
		// Start to set up the webview if it is null. 
		if (mWebView == null) {
			// Create a WebView
			mWebView = new WebView(mContext);
			// Set custom web view client
			mWebView.setWebViewClient(new CustomWebViewClient());
			// Expose the handler to JavaScript
			mWebView.addJavascriptInterface(mHandler, "handler");  
		    // enable JavaScript
			mWebView.getSettings().setJavaScriptEnabled(true);
		}
	
		mWebView.loadUrl(mUrl);	
	}
	
	/**
	 * Only logs an error when no pay attempt is given.
	 * @param payAttempt
	 */
	public void cancelPayment(IPayMethodObserver observer, String payAttempt){
		
		if(payAttempt == null || payAttempt.isEmpty()){
			// Something went wrong it shouldn't be null.
			DebugLog.e(TAG, "cancelPayment--->payAttempt = null!");
			return;
		}
	}
	
	class CustomWebViewClient extends WebViewClient {
	
		@Override
        public void onPageStarted(WebView view, String url, Bitmap favicon) {
			super.onPageStarted(view, url, favicon);
        }
		
        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
        	return super.shouldOverrideUrlLoading(view, url);
        }
        
        @Override
        public void onReceivedError(WebView view, int errorCode, String description,String failingUrl) {
        	super.onReceivedError(view, errorCode, description, failingUrl);
        }
        
        @Override
        public void onPageFinished(WebView view, String url) {
        	// Pass the page body to the JavaScript handler.
        	try {
        		// Sends the whole body text to show, which expects that text to be a JSON object.
        		view.loadUrl("javascript:window.handler.show(document.body.innerHTML);");
        	} catch (Exception e) {
        		ErrorLog.sendExceptionToGA(e);
        	}
			
    	    super.onPageFinished(view, url);
        }
	}
	
	class CustomHandler {
        @JavascriptInterface
        public void show(String html){
           try {
        	   DebugLog.i(TAG, html);
        	   JSONObject jsonObjResult = new JSONObject(html);
        	   
        	   // Example: {"result":true,"userAgent":"X"} updates only the user agent; a missing
        	   // or false "result" logs an error, and text that is not JSON is caught and printed.
        	   if(jsonObjResult.has("result")
       				&& jsonObjResult.getBoolean("result") == true ){
        		   if (jsonObjResult.has("acceptHeader")) {
        			   String acceptHeader = jsonObjResult.getString("acceptHeader");
        			   BrowserInfo.setBrowserInfoAcceptHeader(acceptHeader);
        			   PreferenceStore.instance().putString("acceptHeader", acceptHeader);
        		   }
        		   
        		   if (jsonObjResult.has("userAgent")) {
        			   String userAgent = jsonObjResult.getString("userAgent");
        			   BrowserInfo.setBrowserInfoUserAgent(userAgent);
        			   PreferenceStore.instance().putString("userAgent", userAgent);
        		   }
        	   } else {
        		   DebugLog.e(TAG, "error!");
        	   }
           } catch (Exception e) {
        	   e.printStackTrace();
           }  
        }  
    }
}
