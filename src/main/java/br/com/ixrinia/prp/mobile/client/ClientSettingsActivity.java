/*
 * Lets the user choose whether photos are saved. The toggle starts from the value read from
 * ClientConfigUtil. The choice is written back only when the save button is tapped, not when the
 * toggle itself changes, and a short toast confirms the save.
 */
package br.com.ixrinia.prp.mobile.client;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.Toast;
import android.widget.ToggleButton;

import br.com.ixrinia.prp.mobile.R;

public class ClientSettingsActivity extends Fragment implements View.OnClickListener {

	private final static String TAG = "Client.SettingsActivity";
	
    private View mainView;
    private Animation clickAnimation;


	@Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Carrega a animação de click que será aplicada no clique do botão de configuração.
        clickAnimation  = AnimationUtils.loadAnimation(getActivity(), R.anim.click_simulation);
        Log.d(TAG, "ON CREATE");
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

		mainView = inflater.inflate(R.layout.client_settings_app, container, false);

		ImageView savePhotoSettingButton = (ImageView) mainView.findViewById(R.id.netfarma_savePhotoSettingButton);
		savePhotoSettingButton.setOnClickListener(this);
		
		// Busca a configuração atual
		boolean configPhoto = ClientConfigUtil.instance().getConfigPhoto();
		ToggleButton savePhotoToggle = (ToggleButton) mainView.findViewById(R.id.netfarma_savePhotoToggle);
		// The toggle shows the stored setting, so the save button writes it back unchanged unless
		// the user flips it.
		savePhotoToggle.setChecked(configPhoto);
        
		return mainView;
    }

	@Override
	public void onClick(View v) {
		
		if(v.getId() == R.id.netfarma_savePhotoSettingButton) {

            // The click animation loaded in onCreate is replayed on the button as feedback.
            v.startAnimation(clickAnimation);
			// The toggle is looked up again in mainView, and its state is read at click time.
			ToggleButton resultButton = (ToggleButton) mainView.findViewById(R.id.netfarma_savePhotoToggle);
			ClientConfigUtil.instance().saveConfigPhoto(resultButton.isChecked());
			Toast.makeText(getActivity(), getString(R.string.client_config_save_success), Toast.LENGTH_SHORT).show();
		} 
	}
}
