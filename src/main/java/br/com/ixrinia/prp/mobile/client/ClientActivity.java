/*
 * Builds the client camera screen on top of PhotoCameraActivity by wiring its buttons for capture,
 * gallery pick, history, menu, text search and bar code scanning, and by switching the screen
 * between product mode and bar code mode through the buttons' selected states. Captured photos and
 * gallery images both go to startNewPrpFlow. A bar code is looked up with BarCodeUtil and then
 * opens a result screen or a "not found" dialog. Text search mode fades the capture controls out
 * and shows an input field. Back presses close the tips first, then text search, and only then go
 * to the parent. The tips flag lives in the ClientConfigUtil singleton, which onStart reads,
 * onStop clears and onDestroy drops.
 */
package br.com.ixrinia.prp.mobile.client;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.support.v4.app.FragmentActivity;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import br.com.ixrinia.prp.mobile.R;
import br.com.ixrinia.prp.mobile.camera.CameraResult;
import br.com.ixrinia.prp.mobile.camera.PhotoCameraActivity;
import br.com.ixrinia.prp.mobile.interfaces.OnBackButtonPressed;
import br.com.ixrinia.prp.mobile.interfaces.SimpleOperation;
import br.com.ixrinia.prp.mobile.prp.barcode.BarCodeUtil;
import br.com.ixrinia.prp.mobile.prp.operation.ResultTextScreenInfo;

public class ClientActivity extends PhotoCameraActivity implements OnBackButtonPressed{
	
	private final String TAG_NF = "ClientActivity";  
	
	/**
	 * Assigned only in showFlashButton, so it can be null until then; every use below checks for
	 * null or goes through setViewStatus, which skips nulls.
	 */
	private Button flashButton;
	
	// IHM componentes
	private AlphaAnimation showAndHideAnimation;
	private View cameraFocus;
	private LinearLayout productFocusButton;
	private LinearLayout barCodeButton;
	private View barCodeScanning;
	private Button photoTakeButton;
	private Button galleryButton;
	private Button historyButton;
	private Button menuConfigButton;
	private Button searchTextButton;
	private EditText searchTextInput;
	
	private boolean cameraFocusVisible = true;
	
	/**
	 * Request code passed to startActivityForResult by showGalleryPick and matched in
	 * onActivityResult.
	 */
	protected static final int SELECT_PICTURE_FROM_GALLERY = 10;
	
	/**
	 * Both dialogs are built once in onCreate and reused; productNotRecognized is shown by
	 * onBarCodeFound and progress is shown and dismissed around photo capture.
	 */
	private AlertDialog productNotRecognized;
	private ProgressDialog progress;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		progress = new ProgressDialog(getActivity());
		progress.setTitle(getString(R.string.client_message_saving_image));
		progress.setMessage(getString(R.string.client_message_wait_please));
		// Not cancelable, so the dialog stays up from onPhotoTakeStart until onPhotoTakeFinished
		// dismisses it.
		progress.setCancelable(false);
		progress.setCanceledOnTouchOutside(false);
		
		AlertDialog.Builder productNotRecognizedBuilder = new AlertDialog.Builder(getActivity());
		productNotRecognizedBuilder.setTitle(getString(R.string.product_not_found));
		productNotRecognizedBuilder.setCancelable(true);
		productNotRecognizedBuilder.setPositiveButton(getString(R.string.client_message_ok), 
		  new DialogInterface.OnClickListener() {
		      public void onClick(DialogInterface dialog, int id) {
		           dialog.cancel();
		           dialog.dismiss();
		      }
		  });	
		productNotRecognized = productNotRecognizedBuilder.create();
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		
		// The parent creates the view; the lookups below come after this call, and its view is
		// what this method returns.
		View view = super.onCreateView(inflater, container, savedInstanceState);
		
		photoTakeButton = (Button) findViewById(R.id.captureCameraButton);
		photoTakeButton.setOnClickListener(super.getTakePhotoClickHandler());
		
		cameraFocus = findViewById(R.id.cameraFocus);
		
		productFocusButton = (LinearLayout) findViewById(R.id.productRecipeButton);
		// Product mode is the starting mode, paired with barCodeButton starting unselected further
		// down.
		productFocusButton.setSelected(true);
		productFocusButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Log.d("Client.PhotoCameraActivity", "Clic Mask");

				// The product button stays disabled while product mode is active; the bar code
				// handler's onStart enables it again when bar code mode takes over.
				productFocusButton.setEnabled(false);

				// escondo o produto do modo leitor de códigos de barra
				if(barCodeButton.isSelected()){
					// Clicking the selected bar code button goes through the handler from
					// getBarCodeScannerClickHandler, then stopbarCodeScanning resets the local
					// scanning state.
					barCodeButton.performClick();
					stopbarCodeScanning();
				}
				barCodeButton.setSelected(false);
				
				productFocusButton.setSelected(true);
			}
		});
		
		galleryButton = (Button) findViewById(R.id.galleryButton);

		galleryButton.setOnClickListener(new View.OnClickListener() {
			
			public void onClick(View v) {
				
				// Gallery, history and menu all ignore the tap while canUseCamera() returns false.
				if(!canUseCamera()){
					return;
				}
				
				showGalleryPick();
			}
		});
		
		historyButton = (Button) findViewById(R.id.historyButton);
		historyButton.setOnClickListener(new View.OnClickListener() {
			
			public void onClick(View v) {
				
				if(!canUseCamera()){
					return;
				}
				
				showHistory();
			}
		});
		
		menuConfigButton = (Button) findViewById(R.id.settingsButton);
		menuConfigButton.setOnClickListener(new View.OnClickListener() {
			
			public void onClick(View v) {
				
				if(!canUseCamera()){
					return;
				}
				
				showMenu();
			}
		});

		searchTextInput = (EditText) findViewById(R.id.searchTextInput);
		searchTextInput.setOnEditorActionListener(new TextView.OnEditorActionListener() {
			@Override
			public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
				// Only the keyboard's search action runs the search; returning false leaves the
				// editor's default handling in place.
				if (actionId == EditorInfo.IME_ACTION_SEARCH) {
					showTextSearchResult(v.getEditableText().toString());
				}
				return false;
			}
		});

		searchTextButton = (Button) findViewById(R.id.searchTextButton);
		searchTextButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// The first tap opens search mode, and a tap while the input is visible runs the
				// search with its text.
				if(searchTextInput.getVisibility() == View.VISIBLE){
					
					showTextSearchResult(searchTextInput.getEditableText().toString());
				} else {
					configTextSearchMode(true);
				}
			}
		});
		
		barCodeScanning = findViewById(R.id.barCodeScanning);

		barCodeButton = (LinearLayout) findViewById(R.id.barCodeButton);
		barCodeButton.setSelected(false);
		// onStart switches to bar code mode only when product mode is selected, so a start in bar
		// code mode does not rerun the fades. onFinished goes back to product mode unless the
		// result hasNoResult, in which case the blinking marker keeps running.
		barCodeButton.setOnClickListener(super.getBarCodeScannerClickHandler(new SimpleOperation<Void, CameraResult>() {
			
			@Override
			public void onStart(Void param) {
				// o modo atual da tela começa com o leitor de produto (e.g. Máscara),
				// habilito o modo leitor de barra		
				if(productFocusButton.isSelected()){

					productFocusButton.setEnabled(true);
					productFocusButton.setSelected(false);
					
					barCodeButton.setSelected(true);

					if(flashButton != null){
						// Passing flashButton makes the fade also set it GONE and disabled when
						// the animation ends.
						flashButton.startAnimation(getHideAnimation(flashButton));
					}
					
					barCodeScanning.setVisibility(View.VISIBLE);
					barCodeScanning.startAnimation(getShowAndHideAnimation());					
				}
			}
			
			@Override
			public void onFinished(CameraResult result) {
				
				if(!result.hasNoResult()){
					stopbarCodeScanning();
				}
			}
		}));
		
		// Tapping the first tip hides all of them and clears the stored flag.
		findViewById(R.id.netfarma_howto_0).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				showTipsHowTo(false);
			}
		});
		
		return view;
	}

	/**
	 * Returns to the idle bar code state: flash shown again, the blinking marker stopped and
	 * hidden, the button unselected and product mode selected again.
	 */
	private void stopbarCodeScanning(){
		if(flashButton != null){
			flashButton.startAnimation(getShowAnimation(flashButton));
		}
		// The blink repeats forever, so it must be reset and cancelled explicitly; the cached
		// instance is the same one that was started on barCodeScanning.
		getShowAndHideAnimation().reset();
		getShowAndHideAnimation().cancel();
		
		barCodeScanning.setVisibility(View.GONE);
		
		barCodeButton.setEnabled(true);
		barCodeButton.setSelected(false);
		productFocusButton.setSelected(true);
	}
	
	/**
	 * Stores the flag in the singleton so onStart can restore the tips and backPressedIfPossible
	 * can close them, then sets all five tip views to VISIBLE or GONE together.
	 */
	private void showTipsHowTo(boolean show) {
		
		ClientConfigUtil.instance().setHowToMode(show);
		
		int viewStatus = View.GONE;

		if (show) {
			viewStatus = View.VISIBLE;
		}
		
		findViewById(R.id.netfarma_howto_0).setVisibility(viewStatus);
		findViewById(R.id.netfarma_howto_2).setVisibility(viewStatus);
		findViewById(R.id.netfarma_howto_4).setVisibility(viewStatus);
		findViewById(R.id.netfarma_howto_5).setVisibility(viewStatus);
		findViewById(R.id.netfarma_howto_6).setVisibility(viewStatus);
	}
	
	/**
	 * Showing makes the input visible and fades it in while the capture controls fade out. The
	 * controls become GONE only at the end of the input's fade. Hiding removes and clears the
	 * input, closes the keyboard and makes the controls visible before fading them back in.
	 */
	private void configTextSearchMode(boolean show){
		
		if(show){
			
			// Obtem a animação de exibição da busca por texto
			setViewStatus(true, searchTextInput);
			Animation showAnimation = getShowAnimation();
			// With fillAfter off, the input is not held at the animation's last frame once the
			// fade-in ends.
			showAnimation.setFillAfter(false);			
			showAnimation.setAnimationListener(new Animation.AnimationListener() {
				
				public void onAnimationStart(Animation animation) {
				}
				
				public void onAnimationRepeat(Animation animation) {
				}
				
				public void onAnimationEnd(Animation animation) {
					
					// Verifica se está na tela o EditText para entrada de texto
					FragmentActivity activity = getActivity();
					// The fade lasts 700 ms, so the mode may already have been closed or the
					// fragment detached when it ends; in either case nothing is hidden and no
					// keyboard opens.
					if(activity != null && searchTextInput.getVisibility() == View.VISIBLE){

						setViewStatus(false, barCodeButton, productFocusButton, photoTakeButton, galleryButton, flashButton);
						searchTextInput.requestFocus();
	
						// Abre o teclado Virtual
						InputMethodManager imm = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
						imm.showSoftInput(searchTextInput, InputMethodManager.SHOW_IMPLICIT);
					}
				}
			});
			searchTextInput.startAnimation(showAnimation);
		} else {
			
			// Remove o EditText da tela
			setViewStatus(false, searchTextInput);
			// Limpa o texto do EditText
			searchTextInput.getEditableText().clear();
			// Seta o foco de volta para o botão de busca por texto
			searchTextButton.requestFocus();
			
			// Fecho o teclado virtual
			FragmentActivity activity = getActivity();
			if(activity != null){
				View focused = activity.getCurrentFocus();
				if(focused != null){
					InputMethodManager imm = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
					imm.hideSoftInputFromWindow(focused.getWindowToken(), 0);
				}
			}
		}
		
		if(show){
			// Called with no views, getHideAnimation attaches no listener, so these fades are only
			// visual; the GONE state comes from the input's onAnimationEnd above.
			barCodeButton.startAnimation(getHideAnimation());
			productFocusButton.startAnimation(getHideAnimation());
			photoTakeButton.startAnimation(getHideAnimation());
			galleryButton.startAnimation(getHideAnimation());
			if(flashButton != null){
				flashButton.startAnimation(getHideAnimation());
			}
		} else {

			// Visibility is restored first, because an animation started on a GONE view would not
			// be seen.
			setViewStatus(true, barCodeButton, productFocusButton, photoTakeButton, galleryButton, flashButton);

			// One animation instance drives all the controls so they fade in together.
			Animation anim = getShowAnimation();
			barCodeButton.startAnimation(anim);
			productFocusButton.startAnimation(anim);
			photoTakeButton.startAnimation(anim);
			galleryButton.startAnimation(anim);
			
			if(flashButton != null){
				flashButton.startAnimation(anim);
			}
		}
	}
	
	/**
	 * true maps to VISIBLE and enabled, false to GONE and disabled; null entries are skipped,
	 * which covers flashButton before showFlashButton runs.
	 */
	private void setViewStatus(boolean visible, View... views){
		
		int viewStatus = View.GONE;
		boolean enabledStatus = false;
		
		if(visible){
			viewStatus = View.VISIBLE;
			enabledStatus = true;
		}

		for(View view : views){
			if(view != null){
				view.setVisibility(viewStatus);
				view.setEnabled(enabledStatus);
			}
		}
	}
	
	/**
	 * Created lazily and cached so stopbarCodeScanning stops the same instance that was started.
	 * It fades alpha from 0 to 1 over 1650 ms and back, so one full blink takes 3300 ms.
	 */
	private AlphaAnimation getShowAndHideAnimation(){
	
		if(showAndHideAnimation == null){
			showAndHideAnimation = new AlphaAnimation(0.0f, 1.0f);
			showAndHideAnimation.setDuration(1650);
			showAndHideAnimation.setRepeatCount(AlphaAnimation.INFINITE);
			showAndHideAnimation.setRepeatMode(AlphaAnimation.REVERSE);			
		}
		
		return showAndHideAnimation;
	}

	/**
	 * Each call makes a new 700 ms fade from 1 to 0 that is held at the end. Passing views also
	 * sets them GONE and disabled when it ends, and with no arguments the varargs array is empty,
	 * so no listener is attached.
	 */
	private Animation getHideAnimation(final View... viewsToHide){
		
		final AlphaAnimation alphaAnimation = new AlphaAnimation(1.0f, 0.0f);
		alphaAnimation.setDuration(700);
		alphaAnimation.setFillAfter(true);
		
		if(viewsToHide != null && viewsToHide.length > 0){ 
			
			alphaAnimation.setAnimationListener(new Animation.AnimationListener() {
				
				public void onAnimationStart(Animation animation) {
				}
				
				public void onAnimationRepeat(Animation animation) {
				}
				
				public void onAnimationEnd(Animation animation) {
					setViewStatus(false, viewsToHide);
				}
			});
		}
		
		return alphaAnimation;
	}
	
	/**
	 * Mirror of getHideAnimation, fading from 0 to 1, which optionally sets the given views
	 * VISIBLE and enabled at the end.
	 */
	private Animation getShowAnimation(final View... viewsToShow){
		
		final AlphaAnimation alphaAnimation = new AlphaAnimation(0.0f, 1.0f);
		alphaAnimation.setDuration(700);
		alphaAnimation.setFillAfter(true);
		
		if(viewsToShow != null && viewsToShow.length > 0){ 
			
			alphaAnimation.setAnimationListener(new Animation.AnimationListener() {
				
				public void onAnimationStart(Animation animation) {
				}
				
				public void onAnimationRepeat(Animation animation) {
				}
				
				public void onAnimationEnd(Animation animation) {
					setViewStatus(true, viewsToShow);
				}
			});
		}
		
		return alphaAnimation;
	}
	
	@Override
	public void onStart() {
		
		// The flag can be set by the menu's how-to button before it goes back to this screen.
		if(ClientConfigUtil.instance().isHowToMode()){
			showTipsHowTo(true);
		}
		
		super.onStart();
		Log.d(TAG_NF, "onStart");
	}
	
	@Override
	public void onStop() {
		
		// Clearing the flag here means the tips come back after a restart only if they are
		// requested again.
		ClientConfigUtil.instance().setHowToMode(false);
		
		super.onStop();
		Log.d(TAG_NF, "onStop");
	}
	
	@Override
	public void onDestroy() {

		// The next instance() call creates a fresh singleton with the flag false.
		ClientConfigUtil.clean();
		
		super.onDestroy();
	}
	
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {

	    // Only successful gallery picks are handled; any other request or a cancelled result is
	    // ignored here.
	    if (resultCode == Activity.RESULT_OK) {

	    	if (requestCode == SELECT_PICTURE_FROM_GALLERY) { 
	    		
	    		Uri selectedPhoto = data.getData();

	            // Get the path from the Uri; without one there is no photo to send
	            String path = getRealPath(selectedPhoto);
	            
	            if (path != null) {
	            	Uri.Builder builder = new Uri.Builder();
	            	// The Uri carries only the file path, with no scheme, and goes into the same
	            	// flow as a captured photo.
	            	Uri photoUri = builder.path(path).build();
	            
	    			super.startNewPrpFlow(photoUri);
	            }
	        }
	    }
	}
	
	/**
	 * Asks for any image through a chooser; the pick comes back in onActivityResult under
	 * SELECT_PICTURE_FROM_GALLERY.
	 */
	private void showGalleryPick() {
    	Intent intent = new Intent();
    	intent.setType("image/*");
    	intent.setAction(Intent.ACTION_GET_CONTENT);
    	startActivityForResult(Intent.createChooser(intent, "Select Picture"), SELECT_PICTURE_FROM_GALLERY);
	}
	
	protected void showHistory() {

		super.showHistoryScreen();
	}
	
	/**
	 * The keyboard is closed first. The search runs only when the activity has a focused view, and
	 * null or empty text shows a toast instead of a result.
	 */
	private void showTextSearchResult(String productName) {
		
		// Fecha o teclado virtual
		FragmentActivity activity = getActivity();
		if(activity != null){
			View focused = activity.getCurrentFocus();
			if(focused != null){
				
				InputMethodManager imm = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
				imm.hideSoftInputFromWindow(focused.getWindowToken(), 0);
				
				// Efetua a ação
				if(productName != null && !productName.isEmpty()){
					
					ResultTextScreenInfo info = new ResultTextScreenInfo(UrlResultsUtil.PRP_PHOTO_RESULT, null, productName);
					showResultScreen(info);
				}
				else {
					Toast.makeText(getActivity(), getString(R.string.client_please_digit_something), Toast.LENGTH_SHORT).show();
				}
			}
		}
	}
	
	protected void showMenu() {

		super.showMenuScreen();
	}
	
	/**
	 * Reads the DATA column of the first row, or null when the provider gives no cursor, no row or
	 * no such column; the cursor is closed before the path is returned.
	 */
	public String getRealPath(Uri contentUri) {
	    
		String[] filePathColumn = { MediaStore.Images.Media.DATA };

	    Cursor cursor = getActivity().getContentResolver().query(contentUri, filePathColumn, null, null, null);
	    String filePath = null;
	    if (cursor != null) {
	    	try {
	    		int columnIndex = cursor.getColumnIndex(filePathColumn[0]);
	    		// getColumnIndex gives -1 when the provider has no DATA column, which leaves the
	    		// path null.
	    		if (cursor.moveToFirst() && columnIndex >= 0) {
	    			filePath = cursor.getString(columnIndex);
	    		}
	    	} finally {
	    		cursor.close();
	    	}
	    }
	    
	    return filePath;
	}

	@Override
	protected void onPhotoTakeFinished(Uri photo) {
		
		Log.d(TAG_NF, "onPhotoTakeFinshed");
		
		// Paired with progress.show() in onPhotoTakeStart; a null photo only closes the dialog.
		progress.dismiss();
		
		if(photo != null){
			
			super.startNewPrpFlow(photo);
		}
	}
	
	@Override
	protected void onPhotoTakeStart(){

		Log.d(TAG_NF, "onPhotoTakeStart");
		progress.show();
	}
	
	/**
	 * A null code and an unknown product both show the same dialog. A match opens a bar code
	 * result whose second argument is the product key followed by "/".
	 */
	@Override
	protected void onBarCodeFound(String barCode) {

		if(barCode != null){
			
			BarCodeUtil.ProductInfo product = BarCodeUtil.getProductByBarCode(getActivity(), barCode);
			
			if(product != null){
				
				ResultTextScreenInfo info = new ResultTextScreenInfo(UrlResultsUtil.BAR_CODE_RESULT, product.key() + "/", null);
				showResultScreen(info);
			}
			else {
				
				productNotRecognized.show();
			}
		}
		else {

			productNotRecognized.show();
		}
	}

	@Override
	protected void showFlashButton() {
	
		// The only place flashButton is assigned; once this runs, the flash fades in the bar code
		// and search modes affect it too.
		flashButton = (Button) findViewById(R.id.camera_flash_button);
		flashButton.setOnClickListener(super.getFlashButtonClickHandler());
		flashButton.setVisibility(View.VISIBLE);
	}

	@Override
	public boolean backPressedIfPossible() {

		// Returns true when tips or text search consumed the press; otherwise the parent's answer
		// is returned.
		boolean result = true;
		
		if(ClientConfigUtil.instance().isHowToMode()){
			
			showTipsHowTo(false);
		}
		else {
			
			if(searchTextInput.getVisibility() == View.VISIBLE){
				
				configTextSearchMode(false);
			}
			else{
				
				result = super.backPressedIfPossible();
			}
		}
		
		return result;
	}
}
