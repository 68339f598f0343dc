package br.com.ixrinia.prp.mobile.client;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;

import br.com.ixrinia.prp.mobile.prp.activity.ResultHistoryActivity;
import br.com.ixrinia.prp.mobile.prp.activity.ResultTextPhotoActivity;
import br.com.ixrinia.prp.mobile.prp.util.AnimationPrpUtils;
import br.com.ixrinia.prp.mobile.prp.util.PrpScreen;

/**
 * Classe que devolve configurações específicas do cliente para o funcionamento do app.
 */
public class ClientUtil {

	/**
	 * Lazy singleton without synchronization; it holds no state, so an extra instance created by a
	 * race does no harm.
	 */
	private static ClientUtil instance;
	
	private ClientUtil() {
		
	}
	
	public static ClientUtil instance() {
		
		if(instance == null) {
			instance = new ClientUtil();
		}
		
		return instance;
	}

    /**
     * Devolve a primeira tela do app definida para o cliente.
     * @return
     */
    public Fragment getFirstScreenApp() {

        return new ClientActivity();
    }

    /**
     * Devolve a tela a ser apresentada conforme o mapeamento feito nesta classe.
     * @param screen
     * @return
     */
    public Fragment getScreen(PrpScreen screen) {

        // Screens that are not mapped give null, so callers must handle a null fragment.
        Fragment screenResult = null;

        switch (screen) {

            case CAMERA: screenResult = new ClientActivity(); break;
            case HISTORY: screenResult = new ResultHistoryActivity(); break;
            case MENU: screenResult = new ClientMenuConfigActivity();  break;
            case CONFIG: screenResult = new ClientSettingsActivity();  break;

            case RESULT_TEXT: screenResult = new ResultTextPhotoActivity(); break;
            case RESULT_RECIPE: screenResult = new ClientRecipeResultActivity(); break;

            default: //Não configurado
        }

        return screenResult;
    }

    /**
     * Configura a animação para a transação das telas de acordo com PrpScreen.
     * @param screen
     * @param ft
     * @return
     */
    public FragmentTransaction setConfigScreenAnimation(PrpScreen screen, FragmentTransaction ft) {

        // The number passed to configSlideAnimation differs per screen; CONFIG, RESULT_TEXT and
        // RESULT_RECIPE share the value 2. Unmapped screens give null rather than the original
        // transaction.
        FragmentTransaction result = null;

        switch (screen) {

            case CAMERA: result = AnimationPrpUtils.configSlideAnimation(ft, 0); break;
            case HISTORY: result = AnimationPrpUtils.configSlideAnimation(ft, 1); break;
            case MENU: result = AnimationPrpUtils.configSlideAnimation(ft, 3);  break;
            case CONFIG: result = AnimationPrpUtils.configSlideAnimation(ft, 2);  break;

            case RESULT_TEXT: result = AnimationPrpUtils.configSlideAnimation(ft, 2); break;
            case RESULT_RECIPE: result = AnimationPrpUtils.configSlideAnimation(ft, 2); break;

            default: //Não configurado
        }

        return result;
    }
    
}
