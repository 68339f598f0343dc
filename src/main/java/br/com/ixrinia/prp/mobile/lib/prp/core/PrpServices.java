/*
 * Runs PRP flows as an Android started service. Each start command either begins an upload for a
 * running flow or resumes status polling for a known flow. Flows report back through onStart and
 * onFinished, and each callback saves the flow through PrpCore and broadcasts its step, result and
 * id locally. A finished upload leads to repeated status checks until the product is recognized,
 * polling should stop, or five minutes pass.
 */
package br.com.ixrinia.prp.mobile.lib.prp.core;

import android.app.Service;
import android.content.Intent;
import android.net.Uri;
import android.os.IBinder;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;

import java.io.File;
import java.util.Calendar;

public class PrpServices extends Service
implements SimpleOperationLib<PrpFlow, PrpFlow>{

	static final String TAG = "PRPLIB"; 
	static final String STATUS = "prp.service.operation.status";
	static final String CONTENT = "prp.service.operation.content";
	public static final String ACTION_PARAM = "prpservice.action";
	public static final String ACTION_UPLOAD = ACTION_PARAM+".upload";
	public static final String ACTION_GET_RESPONSE = ACTION_PARAM+".getresponse";
	public static final String FLOW_ID_PARAM = "prpservice.flowid";

	private PrpCore prpCore;

	/**
	 * Most recent startId, read by tryStopService under the same lock to choose between stopSelf()
	 * and stopSelf(startId).
	 */
	private int lastService;
	LocalBroadcastManager mLocalBroadcastManager;


	public PrpServices() {
		super();
	}

	@Override
	public void onCreate() {
		super.onCreate();
		Log.d(TAG, "PrpLib Service created");
		prpCore = PrpCore.instance();
		mLocalBroadcastManager = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() {
		Log.d(TAG, "PrpLib Service destroyed");

		// Broadcasts STOP so listeners learn of the shutdown before PrpCore stops every flow.
		mLocalBroadcastManager.sendBroadcast(new Intent(PrpOperation.STOP.value()));

		prpCore.stopAll();
		super.onDestroy();
	}

	private synchronized void lastService(int startId){
		this.lastService = startId;
	}

	@Override
	public int onStartCommand(Intent intent, int flags, final int startId){				

		lastService(startId);

		// A sticky restart can deliver a null intent; then only the startId is recorded.
		if (intent!=null){						
			String flowId = intent.getExtras().getString(FLOW_ID_PARAM);					
			String action = intent.getExtras().getString(ACTION_PARAM);

			if (action==null){
				action = ACTION_UPLOAD;
			}

			if (action.equals(ACTION_GET_RESPONSE)){

				PrpFlow flow = prpCore.getPrpFlow(flowId);

				// Resumes polling at once for a known flow, tying the flow to this startId; an
				// unknown id is ignored.
				if (flow!=null){							
					flow.joinService(startId);
					startCheckStatus(flow, 0);
				}
			} else if (action.equals(ACTION_UPLOAD)){
				PrpFlow flow = prpCore.getRunningFlow(flowId);

				if (flow!=null){

					flow.joinService(startId);

					// Without a connection the upload is not tried: the flow records a network
					// error, listeners are told, and the flow is stopped.
					if (!hasInternet()){
						//warn about problem
						flow.setStatus(PrpOperationResult.networkError());
						warnInternetProblem(flow);
						//close service
						prpCore.stopOperation(flow);
						tryStopService(flow);
					} else {
						flow.startUpload(this, 0);
					}

				}
			}			

		}

		return START_STICKY;
	}

	private boolean hasInternet(){
		return PrpCore.instance().hasInternet();
	}

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	@Override
	public void onStart(PrpFlow flowStarted) {

		saveFlow(flowStarted);

		Intent intent = new Intent(flowStarted.getStep().value());
		intent.putExtra(STATUS, flowStarted.getStatus());
		intent.putExtra(CONTENT, flowStarted.getFlowId());

		mLocalBroadcastManager.sendBroadcast(intent);

	}

	@Override
	public void onFinished(PrpFlow flowFinished) {

		saveFlow(flowFinished);

		PrpOperation step = flowFinished.getStep();

		switch (step) {
		case UPLOAD_FILE:
			uploadFinished(flowFinished);
			break;
		case V2_STATUS:
			vTwoStatusFinished(flowFinished);
			break;		
		}

	}

	/**
	 * Broadcasts a fresh network-error result rather than the flow's own status.
	 */
	private void warnInternetProblem(PrpFlow flow){

		saveFlow(flow);

		Intent intent = new Intent(flow.getStep().value());
		intent.putExtra(STATUS, PrpOperationResult.networkError());
		intent.putExtra(CONTENT, flow.getFlowId());

		mLocalBroadcastManager.sendBroadcast(intent);

	}

	private void uploadFinished(PrpFlow flowFinished){

		Intent intent = new Intent(flowFinished.getStep().value());
		intent.putExtra(STATUS, flowFinished.getStatus());
		intent.putExtra(CONTENT, flowFinished.getFlowId());

		mLocalBroadcastManager.sendBroadcast(intent);

		// A successful upload (code 0 or 3) moves straight to status polling; any other outcome
		// ends the flow.
		if (flowFinished.isUploadSuccessed()) {
			startCheckStatus(flowFinished, 0);
		} else {
			prpCore.stopOperation(flowFinished);
			tryStopService(flowFinished);
		}
	}

	private void vTwoStatusFinished(PrpFlow flowFinished){

		Intent intent = new Intent(flowFinished.getStep().value());
		PrpOperationResult status = flowFinished.getStatus();

		intent.putExtra(STATUS, status);
		intent.putExtra(CONTENT, flowFinished.getFlowId());

		mLocalBroadcastManager.sendBroadcast(intent);

		if (flowFinished.isProductRecognized()) {
			prpCore.stopOperation(flowFinished);
			tryStopService(flowFinished);	
		} else if (!flowFinished.isToRepeatV2Check() && !status.isNetworkError()){
			prpCore.stopOperation(flowFinished);
			tryStopService(flowFinished);

		} else {		
			long start = flowFinished.getDate().getTime();
			long after = Calendar.getInstance().getTime().getTime();
			// Checks time out 5*60*1000 = 300000 ms after the flow's date. A timed-out flow is
			// marked CANCELED, which getLibStatus reports for this step as a result sent by push.
			boolean timeout = (after - start)>(5*60*1000);

			if (timeout){
				flowFinished.setStatus(new PrpOperationResult(PrpOperationStatus.CANCELED));
				saveFlow(flowFinished);

				Intent intentCanceled = new Intent(flowFinished.getStep().value());
				intentCanceled.putExtra(STATUS, flowFinished.getStatus());
				intentCanceled.putExtra(CONTENT, flowFinished.getFlowId());

				mLocalBroadcastManager.sendBroadcast(intentCanceled);

				prpCore.stopOperation(flowFinished);
				tryStopService(flowFinished);
				
			}

			// The next poll comes after 5000 ms, or 9000 ms after a network error;
			// startCheckStatus raises this to 15000 ms when offline.
			int delay = 5000;			
			if (!timeout){			
				if(status.isNetworkError()){

					delay+=4000;

				}				

				startCheckStatus(flowFinished, delay);
			}
		}



	}

	/**
	 * On the first save, the photo is compressed into a history thumbnail and a new model is
	 * stored, then the flow reloads itself from it; later saves update the stored model. Returns
	 * the model only on the first save, otherwise null.
	 */
	private FlowModel saveFlow(PrpFlow flowFinished){

		FlowModel flowModel = null;
		Uri thumbnailUri = null;
		
		if (!flowFinished.wasAlreadyPesistent()){
			
			File thumbnailFile = prpCore.instancePrpImageUtil().compressImage(flowFinished.getPhotoUri(), PrpImageUtilLib.ImageProperties.HISTORY);
			
			if (thumbnailFile!=null){
				thumbnailUri = Uri.fromFile(thumbnailFile);
			}
			
			flowFinished.setThumbnailUri(thumbnailUri);
			
			flowModel = flowFinished.generateModelFromMe();
			
			prpCore.addFlow(flowModel);

			flowFinished.updateFromModel(prpCore.getFlow(flowModel.getFlowId()));
		} else {
			prpCore.updateFlow(flowFinished.generateModelFromMe());
		}

		return flowModel;
	}

	private void startCheckStatus(PrpFlow flowFinished, int delay){

		boolean hasInternet = hasInternet();		

		// Offline, the check is still scheduled, but 15000 ms later, and listeners are warned.
		flowFinished.startStatusCheck(this, (!hasInternet ? 15*1000 : delay));

		if (!hasInternet){
			warnInternetProblem(flowFinished);
		}

	}

	/**
	 * If the finished flow holds the latest startId, the service stops only once no flow is
	 * running. For an older startId it stops fully if nothing is running, and otherwise calls
	 * stopSelf with that id.
	 */
	private synchronized void tryStopService(PrpFlow flowFinished){

		int serviceRef = flowFinished.getServiceRef();


		if (serviceRef==lastService){								
			if (prpCore.getTotalRunning()==0){
				this.stopSelf();								
			}				
		} else if (prpCore.getTotalRunning()==0){
			this.stopSelf();
		} else {
			this.stopSelf(serviceRef);
		}

	}

}
