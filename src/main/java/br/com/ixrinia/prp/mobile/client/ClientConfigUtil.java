/*
 * Lazily created process-wide singleton that holds the in-memory tips flag until clean() discards
 * it. Its photo config methods forward to AppUtil's singleton.
 */
package br.com.ixrinia.prp.mobile.client;

import br.com.ixrinia.prp.mobile.prp.util.AppUtil;

public class ClientConfigUtil {

	private static ClientConfigUtil instance;
	private boolean isHowToMode = false;
	
	private ClientConfigUtil(){
	}
	
	public static ClientConfigUtil instance(){
		
		if(instance == null){
			
			instance = new ClientConfigUtil();
		}
		
		return instance;
	}
	
    public void setHowToMode(boolean show){
    	isHowToMode = show;
    }
    
    public boolean isHowToMode(){
		return isHowToMode;
	}
    
    public static void clean() {

		instance = null;
	}

	public void saveConfigPhoto(boolean value) {
		
		AppUtil.instance().saveConfigPhoto(value);
	}
	
	public boolean getConfigPhoto() {
		
		return AppUtil.instance().getConfigPhoto();
	}
}
