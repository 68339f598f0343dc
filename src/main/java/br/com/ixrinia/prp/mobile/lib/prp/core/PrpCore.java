package br.com.ixrinia.prp.mobile.lib.prp.core;

import android.content.Context;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

class PrpCore
{
	protected static final String TAG = "Client.PrpCore"; 
	
	private String pushNotificationId;

	// Prp config url
	private String URL_SERVER = "https://prp-qi.example";
	
	// Recipe config url
	private String RECIPE_SERVER = "https://recipe-qi.example";

	private Context context;
	private final String PREFS_PRP = "prp_core_preferences";
	private final String PREFS_PHOTO_GALLERY = "prp_core_save_in_gallery";
	private final String PREFS_AUTH_PRP = "prp_core_auth_prp";
	private final String PREFS_AUTH_NUMBER_PRP = "prp_core_auth_number_prp";

	private SharedPreferences prp_settings;

	private PrpDatabaseHelper db;
	private Map<String, PrpFlow> runningProcesses;

	private static PrpCore _instance;

	PrpCore()
	{
		runningProcesses = new HashMap<String, PrpFlow>();
	}

	/**
	 * Lazy singleton with no lock. Two threads calling it first at the same time can each build
	 * their own PrpCore.
	 */
	static PrpCore instance()
	{
		if (_instance == null)
		{
			_instance = new PrpCore();
		}
		return _instance;
	}

	String getBaseServiceUrl()
	{
		return URL_SERVER;
	}
	
	String getRecipeServiceUrl() 
	{
		return RECIPE_SERVER;
	}
	
	/**
	 * Clears the context under the core's lock so init() runs its setup again with the new context
	 * and photo dir. The photo lib and Auth are force-initialized before this step.
	 */
	static PrpCore forceInit(Context context, String dir_photos)
	{
		PrpCore core = PrpCore.instance();
		// Forcing photo lib
		PrpImageUtilLib.forceInit(context, dir_photos);
		// Forcing auth component
		Auth.forceInit(context);
		synchronized (core)
		{
			core.context = null;
			return core.init(context, dir_photos);
		}
	}

	/**
	 * Only the first call with a null context sets anything up. Later calls return this unchanged
	 * and ignore both arguments.
	 */
	PrpCore init(Context c, String dir_photos)
	{
		if (context == null)
		{
			this.context = c;
			this.prp_settings = context.getSharedPreferences(PREFS_PRP, Context.MODE_PRIVATE);
			db = new PrpDatabaseHelper(context);

			PrpImageUtilLib.instance().init(c, dir_photos);
			Auth.instance().init(c);
		}
		return this;
	}

	PrpImageUtilLib instancePrpImageUtil()
	{
		return PrpImageUtilLib.instance();
	}

	/**
	 * Registers the new flow under its UUID string, so getRunningFlow() and stopOperation() can
	 * find it by that key.
	 */
	synchronized PrpFlow startNewFlow()
	{
		PrpFlow prpFlow = new PrpFlow(FlowType.NORMAL);
		runningProcesses.put(prpFlow.getFlowId(), prpFlow);
		return prpFlow;
	}

	/**
	 * Retorna o flow em execução com o id informado, se houver.
	 */
	synchronized PrpFlow getRunningFlow(String flowId)
	{
		return runningProcesses.get(flowId);
	}

	/**
	 * Busca em banco os dados do flow.
	 * 
	 * @param flowId
	 * @return FlowModel
	 */
	FlowModel getFlow(String flowId)
	{
		return db.getFlowByFlowId(flowId);
	}

	/**
	 * Encontra um flow no banco de dados e gera uma referencia a ele usada para operações futuras.
	 * 
	 * @param flowId
	 * @return PrpFlow
	 */
	PrpFlow getPrpFlow(String flowId)
	{
		FlowModel flowModel = getFlow(flowId);
		if (flowModel != null)
		{
			// Encontramos o flow no banco, iremos precisar do objeto atual
			return PrpFlow.generateFromModel(flowModel);
		}
		else
		{
			// Nao deu pra encontrar o flow no banco, devemos delhe dizer.
			return null;
		}
	}

	void addFlow(FlowModel flowmodel)
	{
		db.addFlow(flowmodel);
	}

	void updateFlow(FlowModel flowModel)
	{
		db.updateFlow(flowModel);
	}

	List<FlowModel> getAllFlows()
	{
		return db.getAllFlows();
	}
	
	List<FlowModel> getLastXFlows(int X)
	{
		return db.getLastXFlows(X);
	}
	
	/**
	 * Looks the id up in the flowId column, not in a notification column.
	 */
	FlowModel getFlowByRequestNotification(String requestNotificationId)
	{
		// FIXME: add column & alter find for notification id.
		return db.getFlowByFlowId(requestNotificationId);
	}

	FlowModel getFlowByRequestId(String requestId)
	{	
		return db.getFlowByFlowRequestId(requestId);
	}
	
	/**
	 * Removes by the flow's UUID string and returns the removed flow, or null if it was not
	 * running. The flow's handler thread ends.
	 */
	synchronized PrpFlow stopOperation(PrpFlow flow)
	{
		flow.quitPrpHandler();
		return runningProcesses.remove(flow.getFlowId());
	}

	/**
	 * Not synchronized, unlike the methods that add and remove running flows.
	 */
	int getTotalRunning()
	{
		return runningProcesses.size();
	}

	synchronized void stopAll()
	{
		runningProcesses.clear();
	}

	/**
	 * Needs init() to have set the context first. Returns false when there is no connectivity
	 * service or no active network.
	 */
	boolean hasInternet()
	{
		ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		boolean connected = false;

		if (cm != null)
		{
			NetworkInfo ni = cm.getActiveNetworkInfo();
			connected = ni != null && ni.isConnectedOrConnecting();
		}
		return connected;
	}

	void saveConfigPhoto(boolean onGallery)
	{

		SharedPreferences.Editor editor = prp_settings.edit();
		editor.putBoolean(PREFS_PHOTO_GALLERY, onGallery);
		editor.commit();
	}

	/**
	 * Defaults to true, so photos count as saved to the gallery until saveConfigPhoto(false) is
	 * called.
	 */
	boolean getConfigPhoto()
	{
		return prp_settings.getBoolean(PREFS_PHOTO_GALLERY, true);
	}

	protected void saveAuthPrp(String authPrp)
	{
		SharedPreferences.Editor editor = this.prp_settings.edit();
		editor.putString(PREFS_AUTH_PRP, authPrp);
		editor.commit();
	}

	protected String getAuthPrp()
	{
		return this.prp_settings.getString(PREFS_AUTH_PRP, "");
	}

	/**
	 * Writes synchronously with commit() and returns its argument unchanged.
	 */
	protected long saveAuthNumberPrp(long authPrp)
	{
		SharedPreferences.Editor editor = this.prp_settings.edit();
		editor.putLong(PREFS_AUTH_NUMBER_PRP, authPrp);
		editor.commit();
		return authPrp;
	}

	/**
	 * Returns 0 when no number was ever saved.
	 */
	protected long getAuthNumberPrp()
	{
		return this.prp_settings.getLong(PREFS_AUTH_NUMBER_PRP, 0);
	}

	public String getPushNotificationId()
	{
		return pushNotificationId;
	}

	public void registerPushNotificationId(String registrationId)
	{
		pushNotificationId = registrationId;
	}
}
