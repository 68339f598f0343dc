/*
 * Shows the photo and recipe text for one recognition operation whose id arrives in the fragment
 * arguments. onCreateView loads the stored SearchHistory and starts an asynchronous load of its
 * photo. It then either renders the stored result text or asks PrpLib for the response, with this
 * fragment as the callback. The two callbacks both end in showResult: success first stores the
 * recognized description in the history, and failure passes null so the internet problem message
 * appears.
 */
package br.com.ixrinia.prp.mobile.client;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.util.Linkify;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import br.com.ixrinia.prp.mobile.R;
import br.com.ixrinia.prp.mobile.data.SearchHistory;
import br.com.ixrinia.prp.mobile.lib.PrpLib;
import br.com.ixrinia.prp.mobile.lib.PrpStatus;
import br.com.ixrinia.prp.mobile.lib.prp.core.PrpLibCore;
import br.com.ixrinia.prp.mobile.prp.util.AppUtil;
import br.com.ixrinia.prp.mobile.prp.util.PrpImageUtil;

import org.json.JSONObject;

/**
 * Activity que exibe o resultado de uma pesquisa de receita
 * a partir do reconhecimento de um item em uma foto.
 */
public class ClientRecipeResultActivity extends Fragment implements PrpLibCore.PrpOperationRecognitionCallback {

	private final static String TAG = "Client.RecipeResultActivity";
	
	/**
	 * These views are set in onCreateView, and showResult and the callbacks use them, so the view
	 * must exist before either runs.
	 */
	private View mainView;
    private ImageView recipeImage;
    private View recipeProgressMessage;
    private View internetProblemMessage;
    private TextView recipeContent;


    @Override
    public void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        this.mainView = inflater.inflate(R.layout.result_recipe, container, false);
        
        recipeImage = (ImageView) mainView.findViewById(R.id.recipeImage);
        recipeProgressMessage = mainView.findViewById(R.id.recipeProgressMessage);
        recipeContent = (TextView) mainView.findViewById(R.id.recipeContent);
        recipeContent.setLinksClickable(true);
        internetProblemMessage = mainView.findViewById(R.id.internetProblemMessage);
        
        Bundle args = getArguments();
        // Without the operation id argument nothing is loaded, and the layout stays in its initial
        // state.
        if(args != null && args.getString("app.util.operation.notification") !=  null) {
        	String operationId = args.getString("app.util.operation.notification");
        	SearchHistory history = AppUtil.instance().getHistory(operationId);
        	
        	PrpImageUtil.FlowImageHolder recipeImageHolder = new PrpImageUtil.FlowImageHolder();
            recipeImageHolder.imageView = recipeImage;
            recipeImageHolder.imagePath = history.getPhotoUri();
            recipeImageHolder.context = getActivity();
            
            PrpImageUtil.instance().loadAsyncPhoto(recipeImageHolder, R.drawable.netfarma_take_picture_button_normal);

            // A null result text means no response has been stored yet, so one is requested;
            // otherwise the stored text is shown without a new request.
            if(history.getResultText() == null) {
            	PrpLib.instance().getResponse(operationId, this);
            } else {
            	showResult(history);
            }
        }
        
        return mainView;
    }
    
    /**
     * Método que exibe no result Activity a receita referente ao item reconhecido na foto 
     * @param history 
     */
    public void showResult(SearchHistory history) {
    	// A null history is handled like a missing text, which is how onRecognitionFailed reaches
    	// the error branch.
    	String result = history != null ? history.getResultText() : null;
    	if(result != null) {
    		recipeProgressMessage.setVisibility(View.GONE);
    		recipeContent.setText(result);
    		// This runs after setText so web addresses and e-mail addresses in the text become
    		// links, which are clickable because of setLinksClickable in onCreateView.
    		Linkify.addLinks(recipeContent, Linkify.WEB_URLS | Linkify.EMAIL_ADDRESSES);
    	} else {
    		recipeProgressMessage.setVisibility(View.GONE);
    		internetProblemMessage.setVisibility(View.VISIBLE);
    	}
    }

	@Override
	public void onRecognitionSuccess(String operationId, JSONObject imageSource,
			PrpStatus status, String message,
			String productRecognizedDescription) {

		SearchHistory history = AppUtil.instance().getHistory(operationId);
		// Because the text is persisted, the next time this operation is opened onCreateView takes
		// the stored-text branch instead of requesting again.
		history.setResultText(productRecognizedDescription);
		AppUtil.instance().updateHistory(history);
		showResult(history);
	}

	@Override
	public void onRecognitionFailed(String operationId, PrpStatus status,
			String failMessage) {

		showResult(null);
	}
    
}
