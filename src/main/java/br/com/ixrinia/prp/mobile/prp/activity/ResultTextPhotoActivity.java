/*
 * Hosts a fragment that shows, in a WebView, the result page whose URL the host activity supplies
 * through PrpCommands, swapping the WebView for an offline message when there is no connectivity
 * or a load fails to connect. onAttach stores the host controller, onCreate builds the progress
 * dialog and a main-looper Handler, and onCreateView inflates the layout and, when online,
 * installs a WebViewClient and posts a delayed load of the URL. The client callbacks share the
 * pageLoadError flag to decide whether the message is shown after each load. Back presses are
 * first offered to the WebView's own history.
 */
package br.com.ixrinia.prp.mobile.prp.activity;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.ProgressDialog;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import br.com.ixrinia.prp.mobile.R;
import br.com.ixrinia.prp.mobile.interfaces.OnBackButtonPressed;
import br.com.ixrinia.prp.mobile.interfaces.PrpCommands;
import br.com.ixrinia.prp.mobile.prp.util.AppUtil;

public class ResultTextPhotoActivity extends Fragment implements OnBackButtonPressed{
	
	public static final String TAG = "Client.ResultTextPhotoActivity";

	private WebView webResult;
	private String baseUrl;

	private ProgressDialog progress;
	
	private Handler myHandler;
	
	private View mainView;
	private PrpCommands prpController;

	private View internetProblemMessage;

	private View internetProblemMessageLogo;

	private boolean pageLoadError;
	
	private View findViewById(int id){
		return this.mainView.findViewById(id);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		// The dialog can be dismissed by the back key or a touch outside it; the page keeps
		// loading either way.
		progress = new ProgressDialog(this.getActivity());
		progress.setTitle("Carregando");
		progress.setMessage("Aguarde um momento ...");
		progress.setCancelable(true);
		progress.setCanceledOnTouchOutside(true);
		
		super.onCreate(savedInstanceState);

		// Bound to the main looper so the posted load runs on the UI thread, where WebView calls
		// must be made.
		myHandler = new Handler(getActivity().getMainLooper());
		Log.d(TAG,"ON CREATE");
	}

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		// onAttach runs before onCreate and onCreateView, so the controller is available when the
		// URL is read below; the host must implement PrpCommands or this cast throws.
		this.prpController = (PrpCommands)activity;
	}

	@SuppressLint("SetJavaScriptEnabled")
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		Log.d(TAG,"onCreateView");
		this.mainView = inflater.inflate(R.layout.result_text_photo, container, false);
		this.webResult =(WebView) findViewById(R.id.webResult);
		this.internetProblemMessage = findViewById(R.id.internetProblemMessage);
		this.internetProblemMessageLogo = findViewById(R.id.internetProblemMessageLogo);

		
		// When offline at creation no client is installed and nothing is loaded, so the message
		// stays shown for the life of this view.
		if(hasInternet()){
			
			this.webResult.getSettings().setJavaScriptEnabled(true);
			this.webResult.setWebViewClient(new WebViewClient(){
				
				@Override
				public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
					// Only connect and host lookup failures count as connectivity problems; other
					// errors leave the WebView visible with whatever it rendered.
					if(errorCode == ERROR_CONNECT || errorCode == ERROR_HOST_LOOKUP){
						pageLoadError = true;
						internetProblemMessage(true);
					}
					super.onReceivedError(view, errorCode, description, failingUrl);
				}

				@Override
				public void onPageStarted(WebView view, String url, Bitmap favicon) {
					// The flag is reset at the start of every load, so it describes only the
					// current page.
					pageLoadError = false;
					if(hasInternet()){
						progress.show();
					}					
					super.onPageStarted(view, url, favicon);
				}

				@Override
				public void onPageFinished(WebView view, String url) {
					// Re-checks connectivity after each load so the offline message can be hidden
					// again when the connection returns; a connect or host lookup error of this
					// load keeps it shown.
					internetProblemMessage(pageLoadError || ! hasInternet());
					progress.dismiss();
					super.onPageFinished(view, url);
				}

				@Override
				public boolean shouldOverrideUrlLoading(WebView view, String url) {
					// Returning false lets the WebView load followed links itself instead of
					// handing them to another app.
					return false;
				}
			});
			
			this.baseUrl = this.prpController.getResultTextScreenInfo().getUrlToLoad();
			
			// The load is deferred by 200 ms; onDestroyView cancels it when the view goes first.
			myHandler.postDelayed(new Runnable() {
				@Override
				public void run() {
					ResultTextPhotoActivity.this.webResult.loadUrl(baseUrl);
				}
			}, 200);
			
		}else{
			internetProblemMessage(true);
		}
		return this.mainView;
	}


	@Override
	public void onDestroyView() {
		// Passing null removes every pending callback, including the delayed loadUrl, which would
		// otherwise touch a destroyed WebView.
		myHandler.removeCallbacksAndMessages(null);
		super.onDestroyView();
	}
	
	private boolean hasInternet() {
		return AppUtil.instance().hasInternet();
	}

	/**
	 * Acts only when the WebView is in the opposite state, so repeated calls with the same
	 * argument change nothing; the two message views always take the inverse visibility of the
	 * WebView.
	 */
	private void internetProblemMessage(boolean mostrarMensagem) {
		if(mostrarMensagem){
			if(this.webResult.getVisibility() == View.VISIBLE) {
				this.webResult.setVisibility(View.GONE);
				this.internetProblemMessage.setVisibility(View.VISIBLE);
				this.internetProblemMessageLogo.setVisibility(View.VISIBLE);
			}
		}else{
			if(this.webResult.getVisibility() == View.GONE){
				this.webResult.setVisibility(View.VISIBLE);
				this.internetProblemMessage.setVisibility(View.GONE);
				this.internetProblemMessageLogo.setVisibility(View.GONE);
			}
		}
	}


	@Override
	public boolean backPressedIfPossible() {
		boolean goBackWebView = this.webResult.canGoBack();
		if(goBackWebView){
			this.webResult.goBack();
		}
		return goBackWebView;
	}
}
