/*
 * Public entry point that starts recognition flows and delivers their upload and recognition
 * results through callbacks. inicialize sets the context and photo directory, builds the broadcast
 * receiver and forces PrpCore and the image helper to take the new settings. startRecognition,
 * addRecognitiononResultListenerFor and getResponse register the receiver when needed and store a
 * callback under the flow id. The receiver maps each local broadcast's action to an operation,
 * calls and then removes the matching callback, and on STOP unregisters itself, drops all
 * callbacks and empties the image cache.
 */
package br.com.ixrinia.prp.mobile.lib.prp.core;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;

import br.com.ixrinia.prp.mobile.lib.PrpStatus;

import java.io.File;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;

public class PrpLibCore {

	private static final String TAG = "PRPLIB";
	
	/**
	 * instance() throws once this exists without a context, so inicialize must run before other
	 * callers use it.
	 */
	private static PrpLibCore _instance;
	
	/**
	 * Keeps the receiver from being registered twice and unregister from running when it is not
	 * registered.
	 */
	private boolean serviceReceiverRegistered = false;
	/**
	 * Keyed by flow id; an entry is removed after its callback fires, and a second put for the
	 * same id replaces the first.
	 */
	private Map<String, PrpOperationUploadCallback> uploadCallbacks = new HashMap<String, PrpOperationUploadCallback>();
	private Map<String, PrpOperationRecognitionCallback> resultCallbacks = new HashMap<String, PrpOperationRecognitionCallback>();
	private Context context;
	private BroadcastReceiver myPrpServiceReceiver;
	private LocalBroadcastManager myPrpLocalBroadcastManager;
	
	
	public interface PrpOperationUploadCallback {
		void onUploadSuccess(String identify, PrpStatus status, String message);
		void onUploadFailed(String identify, PrpStatus status, String message);
	}
	
	public interface PrpOperationRecognitionCallback {
		void onRecognitionSuccess(String identify, JSONObject jsonObject, PrpStatus status, String message, String resultado);
		void onRecognitionFailed(String identify, PrpStatus status, String message);
	}
	
	/**
	 * The first call creates and returns an instance with no context; any later call throws until
	 * inicialize has set one.
	 */
	public static PrpLibCore instance() {
		if (_instance == null) {
			Log.d(TAG, "Create instance PrpLib");
			_instance = new PrpLibCore();
		} else if (_instance.context == null) {
			throw new RuntimeException("PrpLib not initialized");
		}
		return _instance;
	}
	
	/**
	 * Unlike instance(), skips the context check, so inicialize can reach an instance whose
	 * context is still null.
	 */
	private static PrpLibCore newInstance() {
		if (_instance == null) {
			_instance = new PrpLibCore();
		}
		return _instance;
	}
	
	/**
	 * Builds the receiver on the first call only, so a later call can't leave the registered one
	 * out of reach of unregister, which uses the current field.
	 */
	protected PrpLibCore init(Context c, String dir_photos) {
        if (context == null) {
            context = c;
        }
        
        // Fetched from the current context on every call, since inicialize can supply a new one.
        this.myPrpLocalBroadcastManager = LocalBroadcastManager.getInstance(this.context);
        
		if (this.myPrpServiceReceiver == null) this.myPrpServiceReceiver = new BroadcastReceiver() {
			  @Override
			  public void onReceive(Context context, Intent intent) {
				  String action = intent.getAction();
				  // The filter built in registerServiceReceiverIfNecessary admits only the four
				  // actions that getBy resolves.
				  PrpOperation step = PrpOperation.getBy(action);
				  String flowId = null;
				  PrpOperationResult status = null;
				  // STOP broadcasts are handled without reading extras.
				  if (step != PrpOperation.STOP) {
					  flowId = intent.getExtras().getString("prp.service.operation.content");
					  status = (PrpOperationResult) intent.getExtras().get("prp.service.operation.status");
				  }
				  
				  switch (step) {
				  case START:
					  // A START broadcast reaches the upload callback only on a network error;
					  // otherwise the UPLOAD_FILE step reports.
					  if (status.isNetworkError()) {
						  callUploadCallback(flowId, status);
					  }
					  break;
				  case UPLOAD_FILE:
					  if (status.hasFinishedStep(step)) {
						  callUploadCallback(flowId, status);
					  }
					  break;
				  case V2_STATUS:
					  if (status.hasFinishedStep(step)) {
						  // Client-specific handling runs first, so the flow's request id and type
						  // are updated before the caller's callback sees the result.
						  callSpecificRecognitionClientCode(flowId, status);
						  callRecognitionCallback(flowId, status);
					  }
					  break;
				  case STOP:
					  // Unregistering before the cache is cleaned stops further broadcasts from
					  // reaching callbacks that are being dropped.
					  unregisterServiceReceiver();
					  clearCallback();
					  PrpImageUtilLib.instance().cleanCacheImage();
					  break;
				  }
			  }
		};
		
		return this;
    }
	
	
	/**
	 * Synchronized on the shared instance; clearing the context lets init take the new one, and
	 * PrpCore.forceInit then applies the same photo directory there.
	 */
	public static PrpLibCore inicialize(Context context, String dir_photos) {
		PrpLibCore instance = PrpLibCore.newInstance();
        synchronized (instance) {
            instance.context = null;
            PrpContants.DIR_PHOTOS = dir_photos;
            PrpLibCore lib = instance.init(context, PrpContants.DIR_PHOTOS);
            PrpCore.forceInit(context, PrpContants.DIR_PHOTOS);
    		
            return lib;
        }
    }
	
	
    public void registerPushNotificationId(String pushNotificationId) {
    	PrpCore.instance().registerPushNotificationId(pushNotificationId);
    }
    
    
    /**
     * Relies on init having built the receiver and the broadcast manager.
     */
    private void registerServiceReceiverIfNecessary() {
    	
    	if(!this.serviceReceiverRegistered) {
    		IntentFilter filter = new IntentFilter();
    		filter.addAction(PrpOperation.START.value());
    		filter.addAction(PrpOperation.UPLOAD_FILE.value());
    		filter.addAction(PrpOperation.V2_STATUS.value());
    		filter.addAction(PrpOperation.STOP.value());
    		this.myPrpLocalBroadcastManager.registerReceiver(this.myPrpServiceReceiver, filter);
    		this.serviceReceiverRegistered = true;
    	}
    }
    
    
    private void unregisterServiceReceiver() {
    	if (this.serviceReceiverRegistered) {
	    	this.myPrpLocalBroadcastManager.unregisterReceiver(this.myPrpServiceReceiver);
	    	this.serviceReceiverRegistered = false;
    	}
    }
    
    
    private void clearCallback() {
    	this.resultCallbacks.clear();
    	this.uploadCallbacks.clear();
    }
    
    
    /**
     * The callback is stored before begin, so any result broadcast for this flow id finds it.
     */
    public String startRecognition(Uri image, PrpOperationUploadCallback callback) {
    	this.registerServiceReceiverIfNecessary();
    	PrpFlow flow = PrpCore.instance().startNewFlow();
    	this.uploadCallbacks.put(flow.getFlowId(), callback);
    	flow.begin(this.context, image);
    	return flow.getFlowId();
    }
    
    
    /**
     * When the flow has already finished V2_STATUS, the callback fires at once and is removed, so
     * a late listener still gets the result.
     */
    public void addRecognitiononResultListenerFor(String operationId, PrpOperationRecognitionCallback callback) {
    	this.registerServiceReceiverIfNecessary();
    	this.resultCallbacks.put(operationId, callback);
    	PrpFlow flow = PrpCore.instance().getPrpFlow(operationId);
		if(flow != null) {
	    	if(flow.getStatus().hasFinishedStep(PrpOperation.V2_STATUS)) {
	    		this.callRecognitionCallback(flow.getFlowId(), flow.getStatus());
	    	}
		}
    }
    
    
    /**
     * An unknown flow id leaves any stored callback in place. Success is reported when the product
     * was recognized or the result is to arrive by push; otherwise failure.
     */
    private void callRecognitionCallback(String flowId, PrpOperationResult result) {
    	
    	PrpFlow flow = PrpCore.instance().getPrpFlow(flowId);
    	
    	if(flow != null) {
	    	PrpOperationRecognitionCallback prpOperationRecognitionCallback = this.resultCallbacks.get(flowId);
	    	if (prpOperationRecognitionCallback != null) {
	    		PrpStatus libStatus = result.getLibStatus(PrpOperation.V2_STATUS);
	    		
	    		if(flow.isProductRecognized() || libStatus.equals(PrpStatus.PRODUCT_RESULT_SEND_BY_PUSH)) {
	    			prpOperationRecognitionCallback.onRecognitionSuccess(flowId, result.getJsonResponse(), libStatus, result.getMessage(), flow.getIdentifedWord());
	    		} else {
	    			prpOperationRecognitionCallback.onRecognitionFailed(flowId, libStatus,	result.getMessage());
	    		}
	    		
	    		this.resultCallbacks.remove(flow.getFlowId());
	    	}
    	}
    }
    
    
    /**
     * Both outcomes use the UPLOAD_FILE status, and the callback is removed, so it fires at most
     * once per registration.
     */
    private void callUploadCallback(String flowId, PrpOperationResult result) {
    	PrpOperationUploadCallback prpOperationUploadCallback = this.uploadCallbacks.get(flowId);
    	if (prpOperationUploadCallback != null) {
    		PrpStatus libStatus = result.getLibStatus(PrpOperation.UPLOAD_FILE);
    		if (result.isUploadSuccess(PrpOperation.UPLOAD_FILE)) {
    			prpOperationUploadCallback.onUploadSuccess(flowId, libStatus, result.getMessage());
    		} else {
    			prpOperationUploadCallback.onUploadFailed(flowId, libStatus,	result.getMessage());
    		}
    		this.uploadCallbacks.remove(flowId);
    	}
    }
	
	
	/**
	 * Null when the operation id names no flow.
	 */
	public String getResultForOperation(String operationId) {
		String resultado = null;
		PrpFlow flow = PrpCore.instance().getPrpFlow(operationId);
		if(flow != null) {
			resultado = flow.getIdentifedWord();
		}
		return resultado;
	}
	
	/**
	 * Checks up to the last three flows and returns the first thumbnail whose file still exists,
	 * or null.
	 */
	public Uri getLastRecognitionImage() {
		List<FlowModel> lastFlows = PrpCore.instance().getLastXFlows(3);
		Uri thumbnailFlow = null;
		for (FlowModel flowModel : lastFlows) {
			thumbnailFlow = flowModel.getThumbnailUri();
			if(thumbnailFlow == null) {
				continue;
			}
			
			File photo = new File(thumbnailFlow.getPath());
			if(!photo.exists()) {
				thumbnailFlow = null;
				continue;
			}
			break;
		}
		
		return thumbnailFlow;
	}
	
	/**
	 * Maps a push request id back to the flow id used by the callbacks.
	 */
	public String getIdForPushNotificationId(String requestId) {
		FlowModel flow = PrpCore.instance().getFlowByRequestId(requestId);
		return flow != null ? flow.getFlowId() : null;
	}
	
	/**
	 * operationId must name an existing flow, since beginResponse is called on it directly.
	 */
	public void getResponse(String operationId, PrpOperationRecognitionCallback callback) {
		PrpFlow flow = PrpCore.instance().getPrpFlow(operationId);
		this.registerServiceReceiverIfNecessary();
		this.resultCallbacks.put(operationId, callback);
		flow.beginResponse(this.context);
	}
	
/***************************************************
// SPECIFIC CODE FOR CLIENT
***************************************************/
	
	private void callSpecificRecognitionClientCode(String flowId, PrpOperationResult result) {
		
		// Only for results sent by push: when the JSON has a non-empty request_id and a specific
		// client value, the flow takes that request id and the RECIPE type and is saved, so
		// getIdForPushNotificationId can find it by the new id.
		if (result.getStatus().equals(PrpOperationStatus.TASK_PRODUCT_RESULT_SEND_BY_PUSH)) {
			
			JSONObject jsonRec= result.getJsonResponse();
			if (jsonRec != null) {
				String newRequestId = jsonRec.optString("request_id");
				String client = jsonRec.optString("client");
				if (!newRequestId.isEmpty() && client.equals("netfarma-receitas")) {
					PrpFlow flow = PrpCore.instance().getPrpFlow(flowId);
					flow.setFlowRequestId(newRequestId);
					flow.setType(FlowType.RECIPE);
					PrpCore.instance().updateFlow(flow.generateModelFromMe());
				}
			}
		}
	}

}
