/*
 * Menu fragment whose host activity must implement PrpCommands, since every handler calls through
 * it. Each category row slides its "plus" child and, when the slide ends, asks the host to show
 * the category section for that row's path. The how-to button sets the tips flag in
 * ClientConfigUtil and goes back, which lets ClientActivity show the tips. The settings button
 * opens the config screen.
 */
package br.com.ixrinia.prp.mobile.client;

import android.app.Activity;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;

import br.com.ixrinia.prp.mobile.R;
import br.com.ixrinia.prp.mobile.interfaces.PrpCommands;
import br.com.ixrinia.prp.mobile.prp.operation.ResultTextScreenInfo;

public class ClientMenuConfigActivity extends Fragment implements View.OnClickListener {

	private static final String TAG = "Client.MenuConfigActivity";
	
	private PrpCommands prpController;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Log.d(TAG, "ON CREATE");
	}

	@Override
	public View onCreateView(LayoutInflater inflater,
			ViewGroup container, Bundle savedInstanceState) {
		
		View mainView = inflater.inflate(R.layout.client_menu_app, container, false);
		
		mainView.findViewById(R.id.netfarma_category_hygiene).setOnClickListener(this);
		mainView.findViewById(R.id.netfarma_category_makeup).setOnClickListener(this);
		mainView.findViewById(R.id.netfarma_category_medicine).setOnClickListener(this);
		mainView.findViewById(R.id.netfarma_category_motherBaby).setOnClickListener(this);
		mainView.findViewById(R.id.netfarma_category_perfume).setOnClickListener(this);
		mainView.findViewById(R.id.netfarma_category_skin).setOnClickListener(this);
		mainView.findViewById(R.id.netfarma_category_testsDevices).setOnClickListener(this);
		mainView.findViewById(R.id.netfarma_category_wellBeing).setOnClickListener(this);
		
		mainView.findViewById(R.id.netfarma_howto_button).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// ClientActivity reads this flag in onStart and backPressedIfPossible.
				ClientConfigUtil.instance().setHowToMode(true);
				
				prpController.backPressed();
			}
		});
		
		mainView.findViewById(R.id.netfarma_settings_button).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				
				prpController.showConfig(-1);
			}
		});
		
		return mainView;
	}

	@Override
	public void onAttach(Activity activity) {
		
		// The cast throws ClassCastException if the host does not implement PrpCommands. All click
		// handlers rely on this field being set here.
		prpController = (PrpCommands) activity;
		
		super.onAttach(activity);
	}
	
	@Override
	public void onClick(View v) {
		
		// Each matching branch picks the row's child tagged "plus" and a relative category path
		// that is sent as-is in the result info.
		String url = "";
		View plus = null;
		if(v.getId() == R.id.netfarma_category_hygiene){
			
			plus = v.findViewWithTag("plus");
			url = "/categoria.asp?idcategoria=1631&nivel=04&categoria=Higiene+e+Cuidados&topo=s";
		}
		else if(v.getId() == R.id.netfarma_category_makeup){
			
			plus = v.findViewWithTag("plus");
			url = "/categoria.asp?idcategoria=1629&nivel=02&categoria=Maquiagem&topo=s";
		}
		else if(v.getId() == R.id.netfarma_category_medicine){
			
			plus = v.findViewWithTag("plus");
			url = "/categoria.asp?idcategoria=1628&nivel=01&categoria=Medicamentos&topo=s";
		}
		else if(v.getId() == R.id.netfarma_category_motherBaby){
			
			plus = v.findViewWithTag("plus");
			url = "/categoria.asp?idcategoria=1633&nivel=06&categoria=M%E3e+e+Beb%EA&topo=s";
		}
		else if(v.getId() == R.id.netfarma_category_perfume){
			
			plus = v.findViewWithTag("plus");
			url = "/categoria.asp?idcategoria=2713&nivel=11&categoria=Perfumes&topo=s";
		}
		else if(v.getId() == R.id.netfarma_category_skin){
			
			plus = v.findViewWithTag("plus");
			url = "/categoria.asp?idcategoria=1632&nivel=05&categoria=Dermocosm%E9ticos&topo=s";
		}
		else if(v.getId() == R.id.netfarma_category_testsDevices){
			
			plus = v.findViewWithTag("plus");
			url = "/categoria.asp?idcategoria=1630&nivel=03&categoria=Aparelhos+e+Testes&topo=s";
		}
		else if(v.getId() == R.id.netfarma_category_wellBeing){
			
			plus = v.findViewWithTag("plus");
			url = "/categoria.asp?idcategoria=1635&nivel=08&categoria=Qualidade+de+Vida&topo=s";
		}
		
		// The result opens only in onAnimationEnd, so the slide finishes before the screen
		// changes.
		Animation anim = AnimationUtils.loadAnimation(getActivity(), R.anim.slide_to_right);
		
		// The anonymous listener captures this final copy of the path chosen above.
		final String fUrl = url;
		anim.setAnimationListener(new Animation.AnimationListener() {
			public void onAnimationStart(Animation animation) {
			}
			public void onAnimationRepeat(Animation animation) {
			}
			public void onAnimationEnd(Animation animation) {
				ResultTextScreenInfo info = new ResultTextScreenInfo(UrlResultsUtil.CATEGORY_SECTION, fUrl, null);
				info.setShowAnimation(1);
				
				prpController.showResult(info);
			}
		});
		
		plus.startAnimation(anim);
	}
}
