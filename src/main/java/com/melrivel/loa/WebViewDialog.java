/*
 * A dialog that hosts a WebView from the custom_webview layout. It is either fullscreen or the
 * screen size less a density-scaled margin, with optional home, back, forward, refresh and close
 * buttons. The constructors only store settings. onCreate runs setUpWebView, which builds the
 * window, wires the buttons, configures the view and loads _URL by GET or POST. Each requested
 * navigation is reported to Unity as OnWebCall and then loaded in the same view. A page upload
 * opens a picker, whose result the host activity must pass back through onActivityResult.
 */
package com.melrivel.loa;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.net.http.SslError;
import android.os.Bundle;
import android.util.Log;
import android.view.Display;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.webkit.JsResult;
import android.webkit.SslErrorHandler;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import com.unity3d.player.UnityPlayer;

public class WebViewDialog extends Dialog {
	private class FbWebViewClient extends WebViewClient {

		private String _url;

		@Override
		public void onReceivedSslError(WebView view, SslErrorHandler handler,
				SslError error) {
			// the default handling cancels the load
			super.onReceivedSslError(view, handler, error);
		}

		/**
		 * Returning true stops the WebView's own handling. The URL is then loaded again through
		 * runOnUiThread, so navigation carries on in this view after Unity has been told about it.
		 */
		@Override
		public boolean shouldOverrideUrlLoading(WebView view, String url) {
			try {
            	if (_goName != null)
                {
                	UnityPlayer.UnitySendMessage(_goName, "OnWebCall", url);
                }
				_url = url;
				_activity.runOnUiThread(new Runnable() {
					@Override
					public void run() {
						mWebView.loadUrl(_url);
					}
				});
            }
            catch (Exception e)
            {
            	
            }
            return true;
		}
		
		
		@Override
		public void onPageFinished(WebView view, String url) {
			super.onPageFinished(view, url);
			
			try {
                // Pages whose URL contains "mi_server" are reported again when they finish. Unity
                // therefore gets such a URL once when it is requested and once when it has loaded.
                if (url.contains("mi_server") && _goName != null)
                {
                	UnityPlayer.UnitySendMessage(_goName, "OnWebCall", url);
                }
            }
            catch (Exception e)
            {
            	
            }

		}
		
	}
	
	
	static final FrameLayout.LayoutParams FILL =
			new FrameLayout.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT,
					ViewGroup.LayoutParams.FILL_PARENT);
	
	/**
	 * Density-independent amounts, in dp, taken from display width and height when the dialog is
	 * not fullscreen. With density 2.0 in landscape, (int)(60*2+0.5) = 120 px is taken from the
	 * width and 160 px from the height.
	 */
	static final float DIMENSIONS_DIFF_LANDSCAPE[] = { 60.0f, 80.0f };
	static final float DIMENSIONS_DIFF_PORTRAIT[] = { 100.0f, 100.0f };
	
	/**
	 * The Activity this dialog was made with.
	 */
	private Activity _activity = null;

	/**
	 * Root of the inflated layout, and the view that SetMargins moves.
	 */
	private View _mContent = null;
	private WebView mWebView;
	private String _goName								= null;
	private String _URL 							  	= null;
	private boolean _Visility							= false;
    /**
     * Sent only when _usePostUrl is true, and only the second constructor sets that flag.
     */
    private byte[] _postData                            = null;
    private boolean _usePostUrl                         = false;
    private boolean _fullScreen                         = false;
    /**
     * When the view has no history left, the back key reaches Dialog handling only if this is
     * true.
     */
    private boolean _AccessBack                         = false;
    private int _sizeX                                  = 0;
    private int _sizeY                                  = 0;
    /**
     * When true, the close button finishes the activity and the back and forward buttons are
     * hidden.
     */
    private boolean _AppQuit                            = false;
    
    // visibility of the close button and of the home, back, forward and refresh buttons
    private boolean _bShowCloseButton					= false;
    private boolean _bShowCtrlButton					= false;
    
	/**
	 * Request code given to startActivityForResult, which onActivityResult matches.
	 */
	private final static int FILECHOOSER_RESULTCODE = 1;
	static final String DISPLAY_STRING = "touch";
	
	/**
	 * Callback of the pending file pick. It is cleared after one answer, so each pick is answered
	 * once.
	 */
	private ValueCallback<Uri> mUploadMessage;
	
	
	/**
	 * setUpWebView has to run here, because requestWindowFeature must come before any content is
	 * added to the window.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		setUpWebView();
	}
	
	/**
	 * context must be an Activity, or the cast throws ClassCastException. This form loads with GET
	 * and is never fullscreen.
	 */
	public WebViewDialog(Context context, String goName,String url, boolean Visility, boolean bAccessBack, boolean bAppQuit, boolean bShowCloseButton  , boolean bShowCtrlButton) {
		super(context);
		
		_activity = (Activity) context;
		_URL = url;
		_goName = goName;
		_Visility = Visility;
		_AccessBack = bAccessBack;
		_fullScreen = false;
		_AppQuit = bAppQuit;
		_bShowCloseButton = bShowCloseButton;
		_bShowCtrlButton  = bShowCtrlButton;
	}
	
	/**
	 * This form always uses POST. _AccessBack and _AppQuit keep their false defaults.
	 */
	public WebViewDialog(Context context, String goName,String url, boolean Visility, byte[] postData, boolean FullScreen, int SizeX, int SizeY,  boolean bShowCloseButton , boolean bShowCtrlButton) {
		super(context);
		
		_activity = (Activity) context;
		_URL = url;
		_goName = goName;
		_Visility = Visility;
		_usePostUrl = true;
		_postData = postData;
		_fullScreen = FullScreen;
		
		_bShowCloseButton = bShowCloseButton;
		_bShowCtrlButton  = bShowCtrlButton;
		_sizeX = SizeX;
		_sizeY = SizeY;
	}
	
	/**
	 * Returns false only when the code matches and no pick is pending. Every other request code
	 * returns true.
	 */
	public boolean onActivityResult(
			int requestCode,     // The request code originally supplied to startActivityForResult(), allowing you to identify who this result came from.
			int resultCode,      // The integer result code returned by the child activity through its setResult().
			Intent data          // An Intent, which can return result data to the caller (various data can be attached to Intent "extras").
			){
		
		if(requestCode == FILECHOOSER_RESULTCODE){		
			if (null == mUploadMessage) {
				return false;
			}
			// A cancelled pick or missing data passes null, which tells the page that no file was
			// chosen.
			Uri result = data == null || resultCode != Activity.RESULT_OK ? null : data.getData();
			mUploadMessage.onReceiveValue(result);
			mUploadMessage = null;
		}
		
		return true;
	}
	
	@Override
	public boolean onKeyDown(int KeyCode,KeyEvent event)
	{
		
		boolean result = false;
		
		// Returning without calling super means the back key never starts Dialog's own close
		// handling in fullscreen.
		if ( _fullScreen && ( KeyCode == KeyEvent.KEYCODE_BACK ))
		{
			return result;
		}		
		
		
		if ( KeyCode == KeyEvent.KEYCODE_BACK )
		{
			
			// Page history is used up first, and each press goes back one page.
			if (mWebView.canGoBack()) 
			{
		        mWebView.goBack();
		        return result;
		    }
			
	        if ( _AccessBack )  
	        {
	        	result = super.onKeyDown(KeyCode,  event);
	        }
		}
		else {
			result = super.onKeyDown(KeyCode,  event);
		}	
			
		return result;
	}
	
	
	private void setUpWebView() {
		
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		
		this.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT)); 

		LayoutInflater inflater = (LayoutInflater) _activity.getSystemService(Activity.LAYOUT_INFLATER_SERVICE);
		// Layout and view ids are looked up by name at run time. A missing name gives 0, and
		// inflating or finding 0 fails.
		int resourceId = _activity.getResources().getIdentifier("custom_webview", "layout", _activity.getPackageName());
		
		_mContent = inflater.inflate(resourceId, null);
			   
		Display display = getWindow().getWindowManager()
				.getDefaultDisplay();
		
		final float scale = getContext().getResources().getDisplayMetrics().density;
		float[] dimensions = (getContext().getResources().getConfiguration().orientation==Configuration.ORIENTATION_LANDSCAPE) ? DIMENSIONS_DIFF_LANDSCAPE : DIMENSIONS_DIFF_PORTRAIT ;
		
		if ( _fullScreen )
		{
			addContentView(_mContent,
				new LinearLayout.LayoutParams(display.getWidth(),display.getHeight()));
		}
		else
		{
			 // The non-fullscreen size is the display size minus the dimensions pair scaled to
			 // pixels, with +0.5f rounding to the nearest pixel.
			 addContentView(_mContent,
				new LinearLayout.LayoutParams(display.getWidth()
						- ((int) (dimensions[0] * scale + 0.5f)),
						display.getHeight()-((int) (dimensions[1] * scale + 0.5f))));
		}
		
		resourceId = _activity.getResources().getIdentifier("layout_top", "id", _activity.getPackageName());
		
		
		
		RelativeLayout top = (RelativeLayout) findViewById(resourceId);
		
		// Without the top bar, FLAG_NOT_TOUCH_MODAL lets touches outside the dialog reach the
		// activity behind it. With the bar shown, setCancelable(false) also stops the back key
		// from closing the dialog, whatever _AccessBack is.
		if ( _fullScreen || (!_bShowCtrlButton && !_bShowCloseButton) ) {
			this.getWindow().setFlags(WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL, 
					WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL);
			 top.setVisibility(View.GONE);  
			 top.invalidate();
			 _mContent.invalidate();
		}
		else {
			 setCanceledOnTouchOutside(false);
			 setCancelable(false); 
			 top.setVisibility(View.VISIBLE);  
		}
		
		
		

		// Android Default Home Button
		resourceId = _activity.getResources().getIdentifier("button_home", "id", _activity.getPackageName());
		Button button_home = (Button) findViewById(resourceId);
		button_home.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) 
			{
				// Reloads the most recent URL from the constructor or LoadURL. An empty string is
				// skipped.
				if ( _URL.length() >= 1 )
				{
					mWebView.loadUrl(_URL);
				}
			}
		});
		if ( !_bShowCtrlButton )
			button_home.setVisibility(View.INVISIBLE);

		
		// Android Default Back Button
		resourceId = _activity.getResources().getIdentifier("button_back", "id", _activity.getPackageName());
		Button button_back = (Button) findViewById(resourceId);
		if ( _AppQuit )
			button_back.setVisibility(View.INVISIBLE);
		if ( !_bShowCtrlButton )
			button_back.setVisibility(View.INVISIBLE);

		
		button_back.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) 
			{
				if (mWebView.canGoBack()) 
				{
					mWebView.goBack();
				}
				
			}
		});
		
		// Android Default Forward Button
		resourceId = _activity.getResources().getIdentifier("button_forward", "id", _activity.getPackageName());
		Button button_forward = (Button) findViewById(resourceId);
		if ( _AppQuit )
			button_forward.setVisibility(View.INVISIBLE);
		if ( !_bShowCtrlButton )
			button_forward.setVisibility(View.INVISIBLE);

		button_forward.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) 
			{
				if (mWebView.canGoForward()) 
				{
					mWebView.goForward();
				}
				
			}
		});
		
		
		// Android Default Reload Button
		resourceId = _activity.getResources().getIdentifier("button_refresh", "id", _activity.getPackageName());
		Button button_refresh = (Button) findViewById(resourceId);
		if ( !_bShowCtrlButton )
			button_refresh.setVisibility(View.INVISIBLE);

		
		button_refresh.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) 
			{
				mWebView.reload();
				
			}
		});
		
		// Close button: quits the app or returns to the game
		resourceId = _activity.getResources().getIdentifier("button_backtogame", "id", _activity.getPackageName());
		Button button_close = (Button) findViewById(resourceId);
		
		if ( !_bShowCloseButton )
			button_close.setVisibility(View.INVISIBLE);
		
		

		// With _AppQuit, the whole activity is finished. Otherwise Unity receives "close" through
		// OnWebCall before the dialog goes away.
		button_close.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View v) {

							if (_AppQuit) {
								dismiss();
								_activity.finish();
							} else {
								if (_goName != null) {
									UnityPlayer.UnitySendMessage(_goName,
											"OnWebCall", "close");
								}

								dismiss();
							}

						}
					});

			
		resourceId = _activity.getResources().getIdentifier("webView_main", "id", _activity.getPackageName());
		mWebView = (WebView) findViewById(resourceId);
		mWebView.setVerticalScrollBarEnabled(false); 
		mWebView.setHorizontalScrollBarEnabled(false);
		mWebView.getSettings().setJavaScriptEnabled(true);
		mWebView.getSettings().setCacheMode(WebSettings.LOAD_NO_CACHE);
		mWebView.getSettings().setLoadWithOverviewMode(true);  
		mWebView.getSettings().setUseWideViewPort(true);  
		mWebView.setPadding(0, 0, 0, 0); 
		// Initial zoom of 30 percent, used together with wide viewport and overview mode.
		mWebView.setInitialScale(30);
		
		mWebView.getSettings().setSupportMultipleWindows(true); // support multiple window
		
		mWebView.setWebViewClient(new FbWebViewClient());
		
		
		// Alerts are shown in a native dialog with titles and button text read by key through
		// CommonUtilities. Returning true stops the WebView's own alert. Since the dialog can't be
		// cancelled, the page waits until OK calls confirm.
		mWebView.setWebChromeClient(new WebChromeClient(){
			
			// show JavaScript alerts in a native dialog
			@Override
			public boolean onJsAlert(WebView view, String url, String message, final JsResult result) {
				
				  AlertDialog.Builder alertBuilder = new AlertDialog.Builder(_activity);
				  alertBuilder.setTitle(CommonUtilities._GetString(_activity, "AlerDlgTitle"));
				  alertBuilder.setMessage(message);
				  alertBuilder.setPositiveButton(CommonUtilities._GetString(_activity, "ok"),
				    new DialogInterface.OnClickListener() {
				     @Override
				     public void onClick(DialogInterface dialog, int which) {
				      result.confirm();
				     }
				    });
				  alertBuilder.setCancelable(false);
				  alertBuilder.create().show();
				
				return true;
		    }

			// a file input in the page opens a picker, answered in onActivityResult
			@Override
			public void openFileChooser(ValueCallback<Uri> uploadMsg, String acceptType, String capture) {
				mUploadMessage = uploadMsg;
				Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
				intent.addCategory(Intent.CATEGORY_OPENABLE);
				intent.setType("*/*");
				_activity.startActivityForResult(intent, FILECHOOSER_RESULTCODE);
			}

		});
		 
		 
		// A null _URL leaves the view empty until LoadURL is called.
		if (_URL != null )
		{
			if ( _usePostUrl == false )
			{
				mWebView.loadUrl(_URL);
			}
			else
			{
				mWebView.postUrl(_URL, _postData);
			}
		}
		

	}
	
	 /**
	  * Needs mWebView, which exists only after onCreate has run through show. The new URL also
	  * becomes the home button's target.
	  */
	 public void  LoadURL(String url)
	 {
		 _URL = url;
		 mWebView.loadUrl(_URL);
	 }
	
	
	 /**
	  * Places the content view directly at these pixel bounds. A later layout pass by its parent
	  * can place it again.
	  */
	 public void  SetMargins(int left, int top, int right , int bottom)
	 {
		 _mContent.layout(left, top, right, bottom);
	 }
	 
	 
	 /**
	  * The WebView is stopped and removed from its parent before destroy. Any exception is only
	  * logged, so the rest of the teardown in that try block is skipped.
	  */
	 public void  Destory()
	 {
		 try
		 {
			 mWebView.stopLoading();
			 ViewGroup vg = (ViewGroup)(mWebView.getParent());
			 if (vg != null ) vg.removeView(mWebView);
			 
			mWebView.destroy();

		 
			onStop();
			 
			 dismiss();
		 }
		 catch( Exception e )
		 {
			 Log.i("test", e.getMessage());
		 }
		 
		 
	 }
	
}
