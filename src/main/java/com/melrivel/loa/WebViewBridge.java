/*
 * Shows web pages for the Unity game, either in a visible WebViewDialog or in a hidden WebView
 * that is not attached to any layout here. Init loads a URL with GET, and Init_PostURL sends it
 * with POST. The visible path replaces any earlier dialog. The hidden path stores goName and
 * replaces the earlier WebView. That hidden view's client hands every requested navigation to
 * Unity as OnWebCall instead of following it. LoadURL, SetMargins and onActivityResult reach only
 * the dialog, while Destory releases both the dialog and the hidden view.
 */
package com.melrivel.loa;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.util.Log;
import android.view.WindowManager;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.unity3d.player.UnityPlayer;

public class WebViewBridge {
	/**
	 * Returns true, so the hidden WebView never follows a link itself. The URL goes to the game
	 * object as OnWebCall, and only after _goName has been set by a hidden-mode Init call.
	 * Exceptions from the send are caught, and the method still returns true.
	 */
	private class FbWebViewClient extends WebViewClient {

		private String _url;

		@Override
		public boolean shouldOverrideUrlLoading(WebView view, String url) {
			Log.e("test", "WebviewBridge shouldOverrideUrlLoading=" + url);
            try {
                
            	if (_goName != null)
                {
                	UnityPlayer.UnitySendMessage(_goName, "OnWebCall", url);
                	 Log.e("test", "shouldOverrideUrlLoading OnWebCall" + url);
                }
            }
            catch (Exception e)
            {
            }
            return true;
		}
	}
	/**
	 * Set only when an Init call has Visility true, and cleared by Destory or by the next visible
	 * Init.
	 */
	private WebViewDialog _viewDialog						= null;
	private WebView 	 _mWebView							= null;
	/**
	 * Read only by the hidden view's client. The dialog receives goName through its own
	 * constructor.
	 */
	private String       _goName							= null;
		
	
	/**
	 * When bShowCloseButton is true, the dialog window is made fullscreen before show. The
	 * setFlags mask also covers FLAG_LAYOUT_IN_SCREEN, so that flag is cleared. The dialog is
	 * always built with its control buttons hidden.
	 */
	@SuppressLint("SetJavaScriptEnabled")
	public void Init(Context context, String goName , String url, boolean Visility,  boolean bAccessBack, boolean bAppQuit, boolean bShowCloseButton)
	{
		if ( Visility )
		{
			// Only one dialog is kept. The previous one is destroyed before it is replaced.
			if ( _viewDialog != null)
			{
				_viewDialog.Destory();
				_viewDialog.dismiss();
				_viewDialog = null;
			}
			_viewDialog = new WebViewDialog(context, goName,url, Visility,bAccessBack ,bAppQuit,bShowCloseButton , false);
			
			if (bShowCloseButton)
			{
				_viewDialog.getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, 
				                       WindowManager.LayoutParams.FLAG_FULLSCREEN | WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN); 
			}
			
			_viewDialog.show();
		}	
		else {
				Log.e("test","Init=" + url);
				_goName = goName;
				if (_mWebView != null )
				{
					_mWebView.destroy();
					_mWebView = null;
				}
				 // The new view is created with JavaScript on and the cache off, and only this
				 // bridge's client reports navigations.
				 _mWebView = new WebView(context);
		         _mWebView.setVerticalScrollBarEnabled(false); 
		         _mWebView.setHorizontalScrollBarEnabled(false);
		            
				WebSettings webSettings = _mWebView.getSettings();
				webSettings.setJavaScriptEnabled(true);
				 webSettings.setCacheMode(WebSettings.LOAD_NO_CACHE);
				 _mWebView.setWebViewClient(new FbWebViewClient());
				 _mWebView.loadUrl(url);
		}	
	}
	

	/**
	 * FullScreen is passed to the dialog both as its close-button flag and as its control-button
	 * flag. The window is then sized to SizeX by SizeY pixels after show.
	 */
	public void Init_PostURL(Context context, String goName , String url, boolean Visility, byte[] postData, boolean FullScreen,  int SizeX, int SizeY)
	{
		if ( Visility )
		{
			if ( _viewDialog != null)
			{
				_viewDialog.Destory();
				_viewDialog.dismiss();
				_viewDialog = null;
			}
			_viewDialog = new WebViewDialog(context, goName,url,Visility, postData,FullScreen,SizeX,SizeY,FullScreen,FullScreen);
			_viewDialog.show();
			
			WindowManager.LayoutParams params = _viewDialog.getWindow().getAttributes();  
			params.width = SizeX;  
			params.height = SizeY;    
			_viewDialog.getWindow().setAttributes(params);   
			_viewDialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));  
			
		}
		else {
				Log.e("test","Init_PostURL=" + url);
				_goName = goName;
				if (_mWebView != null )
				{
					_mWebView.destroy();
					_mWebView = null;
				}
				 _mWebView = new WebView(context);
		         _mWebView.setVerticalScrollBarEnabled(false); 
		         _mWebView.setHorizontalScrollBarEnabled(false);
		            
				WebSettings webSettings = _mWebView.getSettings();
				webSettings.setJavaScriptEnabled(true);
				 webSettings.setCacheMode(WebSettings.LOAD_NO_CACHE);
				 _mWebView.setVerticalScrollbarOverlay(true);
				 
				 _mWebView.setWebViewClient(new FbWebViewClient());
				 // postData is sent as the request body of a POST to url.
				 _mWebView.postUrl(url, postData);
		}
	
	}
	
	
	/**
	 * Has no effect on the hidden WebView.
	 */
	public void  LoadURL(String url)
	{
		if ( _viewDialog != null)
		{
			_viewDialog.LoadURL(url);
		}
	}
	
	
	
	/**
	 * Forwards the four values, which the dialog applies as the pixel bounds of its content.
	 */
	public void  SetMargins(int left, int top, int right, int bottom)
	{
		if ( _viewDialog != null)
		{
			_viewDialog.SetMargins(left,top,right,bottom);
		}
	}
	
	
	
	/**
	 * Calling it when neither view exists only logs a message.
	 */
	public void Destory()
	{
		if ( _viewDialog != null)
		{
			_viewDialog.Destory();
			_viewDialog.dismiss();
			_viewDialog = null;
			Log.i("test","Destory WebDialog!!!");
		}
		else 
		{
			Log.i("test","Destory _viewDialog == NULL");
		}
		if (_mWebView != null )
		{
			_mWebView.destroy();
			_mWebView = null;
		}
	}
	
	
	/**
	 * Returns false when no dialog exists, so the caller can handle the result in another way.
	 */
	public boolean  onActivityResult(int requestCode, int resultCode, Intent intent)
	{
		return ( _viewDialog != null ) ? _viewDialog.onActivityResult(requestCode,resultCode,intent): false;
		
	}
	
}
