/*
 * Holds the state of one flow, identified by a random UUID: its current step, latest result, photo
 * and thumbnail URIs, and the persistence id of its stored row. begin and beginResponse hand the
 * flow to PrpServices by an intent that carries the flow id and an action string. startUpload and
 * startStatusCheck post a message to a handler thread owned by the flow. The handler sets the
 * step, marks the result started, calls the callback's onStart and then posts an upload or
 * status-check task after a delay. generateModelFromMe and updateFromModel convert the flow to and
 * from a FlowModel for storage.
 */
package br.com.ixrinia.prp.mobile.lib.prp.core;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;

import java.io.Serializable;
import java.util.Calendar;
import java.util.Date;
import java.util.UUID;

import org.json.JSONException;
import org.json.JSONObject;

class PrpFlow implements Serializable
{
	private static final long serialVersionUID = 1898761237212236332L;

	/**
	 * Message codes that PrpThreadHandler.handleMessage reads to choose which task to schedule.
	 */
	static final int UPLOAD_TASK = 100;
	static final int CHECK_STATUS_TASK = 200;

	protected static final String TAG = "Client.PrpFlow";

	protected UUID flowId;
	private String flowRequestId;
	private String identifedWord;

	protected PrpOperation step = PrpOperation.START;
	protected PrpOperationResult prpResult = new PrpOperationResult(PrpOperationStatus.STOPPED);

	protected int serviceRef;
	/**
	 * -1 means the flow has no stored row yet; wasAlreadyPesistent tests against it.
	 */
	protected int persistenceId = -1;

	private int repeatCount = 0;

	protected Uri photo;
	private Uri thumbnailUri;

	private PrpThreadHandler mPrpHandler;
	/**
	 * The task last registered through newTask; cancel and stopTask act only while it is set.
	 */
	private Runnable currentTask;

	private Date date;
	private FlowType type;

	/**
	 * Each new flow gets a fresh UUID and the current time; generateFromModel overwrites both from
	 * storage.
	 */
	PrpFlow(FlowType type)
	{
		this.type = type;
		this.flowId = UUID.randomUUID();
		this.date = Calendar.getInstance().getTime();
	}

	String getFlowId()
	{
		return this.flowId.toString();
	}

	int getRepeatCount()
	{
		return this.repeatCount;
	}

	PrpOperation getStep()
	{
		return step;
	}

	void setStep(PrpOperation step)
	{
		this.step = step;
	}

	void joinService(int serviceRef)
	{
		this.serviceRef = serviceRef;
	}

	int getServiceRef()
	{
		return this.serviceRef;
	}

	void setFlowRequestId(String requestId)
	{
		this.flowRequestId = requestId;
	}

	String getFlowRequestId()
	{
		return this.flowRequestId;
	}

	void setIdentifedWord(String word)
	{
		identifedWord = word;
	}

	String getIdentifedWord()
	{
		return identifedWord;
	}

	void setStatus(PrpOperationResult prpResult)
	{
		this.prpResult = prpResult;
	}

	PrpOperationResult getStatus()
	{
		return this.prpResult;
	}

	Uri getThumbnailUri()
	{
		return thumbnailUri;
	}

	void setThumbnailUri(Uri thumbnailUri)
	{
		this.thumbnailUri = thumbnailUri;
	}

	int getPersistenceId()
	{
		return persistenceId;
	}

	void setPersistenceId(int persistenceId)
	{
		this.persistenceId = persistenceId;
	}

	Uri getPhotoUri()
	{
		return this.photo;
	}

	void setPhotoUri(Uri photo)
	{
		this.photo = photo;
	}

	Date getDate()
	{
		return date;
	}

	void setDate(Date date)
	{
		this.date = date;
	}

	FlowType getType()
	{
		return type;
	}

	void setType(FlowType type)
	{
		this.type = type;
	}

	boolean wasAlreadyPesistent()
	{
		return this.persistenceId != -1;
	}

	void begin(Context context, Uri fileUri)
	{
		photo = fileUri;
		this.setStatus(PrpOperationResult.flowStarted());

		Intent serviceStartIntent = new Intent(context, PrpServices.class);
		// Only the flow id, as a string, and an action name go into the intent; the flow object
		// itself is not attached.
		serviceStartIntent.putExtra("prpservice.flowid", this.flowId.toString());
		serviceStartIntent.putExtra("prpservice.action", "prpservice.action.upload");
		context.startService(serviceStartIntent);
	}

	void beginResponse(Context context)
	{
		Intent serviceGetResponseIntent = new Intent(context, PrpServices.class);
		serviceGetResponseIntent.putExtra("prpservice.flowid", this.flowId.toString());
		serviceGetResponseIntent.putExtra("prpservice.action", "prpservice.action.getresponse");
		context.startService(serviceGetResponseIntent);
	}

	/**
	 * removeCallbacks drops only a task still waiting in the queue, and a task already running
	 * continues. Nothing happens if no task is registered.
	 */
	void cancel()
	{
		if (this.currentTask != null)
		{
			this.mPrpHandler.removeCallbacks(this.currentTask);
			this.setStatus(PrpOperationResult.flowCanceled());
			this.currentTask = null;
		}
	}

	Runnable newTask(Runnable task)
	{
		this.currentTask = task;
		return this.currentTask;
	}

	/**
	 * Acts only when task is the same instance as the registered one, so a task that is no longer
	 * current cannot clear a newer one.
	 */
	void stopTask(Runnable task)
	{
		if (task == this.currentTask)
		{
			this.mPrpHandler.removeCallbacks(this.currentTask);
			this.setStatus(PrpOperationResult.flowStopped());
			this.currentTask = null;
		}
	}

	/**
	 * Always builds a new handler thread, even when one exists already. The earlier handler's
	 * looper is quit first.
	 */
	void startUpload(SimpleOperationLib<PrpFlow, PrpFlow> callback, int delayMillis)
	{
		quitPrpHandler();
		initializePrpHandler();
		// The callback travels in obj and the delay in arg1; handleMessage reads them back on the
		// flow's own thread.
		Message msg = mPrpHandler.obtainMessage(UPLOAD_TASK);
		msg.obj = callback;
		msg.arg1 = delayMillis;
		mPrpHandler.sendMessage(msg);
	}

	void startStatusCheck(SimpleOperationLib<PrpFlow, PrpFlow> callback, int delayMillis)
	{
		// Reuses the existing handler thread and creates one only when none exists yet.
		if (mPrpHandler == null)
		{
			initializePrpHandler();
		}
		Message msg = mPrpHandler.obtainMessage(CHECK_STATUS_TASK);
		msg.obj = callback;
		msg.arg1 = delayMillis;
		mPrpHandler.sendMessage(msg);
	}

	private void initializePrpHandler()
	{
		// The thread is named by the flow id; getLooper blocks until the started thread has its
		// looper ready.
		HandlerThread thread = new HandlerThread(this.getFlowId());
		thread.start();
		mPrpHandler = new PrpThreadHandler(thread.getLooper(), this);
	}

	/**
	 * Ends the handler thread once the flow is over; a task running on it still finishes.
	 */
	void quitPrpHandler()
	{
		if (mPrpHandler != null)
		{
			mPrpHandler.getLooper().quitSafely();
		}
	}

	boolean isUploadSuccessed()
	{
		return prpResult.isUploadSuccess(step);
	}

	boolean isToRepeatV2Check()
	{
		return this.prpResult.isV2StatusProductProcessing(step);
	}

	boolean isProductRecognized()
	{
		return this.prpResult.isV2StatusProductRecognized(step);
	}

	FlowModel generateModelFromMe()
	{
		FlowModel flowModel = new FlowModel();

		// Only a flow with a stored row gets its id set, so a new flow's model suits addFlow and a
		// stored flow's model suits updateFlow.
		if (wasAlreadyPesistent())
		{
			flowModel.setId(this.getPersistenceId());
		}

		flowModel.setFlowId(this.getFlowId());
		flowModel.setFlowRequestId(this.getFlowRequestId());
		flowModel.setType(this.getType().getIntValue());

		// The photo URI must be set, through begin or setPhotoUri, before this call, or getPath is
		// called on null.
		flowModel.setOriginalPhotoPath(this.getPhotoUri().getPath());

		if (this.getThumbnailUri() != null)
		{
			flowModel.setThumbnailPath(this.getThumbnailUri().getPath());
		}

		if (this.getIdentifedWord() != null)
		{
			flowModel.setIdentifedWord(this.getIdentifedWord());
		}

		// Dates are stored as milliseconds since the epoch; updateFromModel rebuilds them with new
		// Date(millis).
		flowModel.setDate(this.getDate().getTime());
		flowModel.setStep(this.getStep().intValue());

		// The status enum is stored as its toString text and read back through
		// PrpOperationStatus.getValueBy.
		flowModel.setStatus(this.getStatus().getStatus().toString());

		flowModel.setStatusMessage(this.getStatus().getMessage());

		JSONObject jsonResponse = getStatus().getJsonResponse();
		if (jsonResponse != null)
		{
			flowModel.setJsonResponse(jsonResponse.toString());
		}

		return flowModel;
	}

	void updateFromModel(FlowModel flowModel)
	{
		// Replaces this flow's UUID with the stored one; a malformed id string makes
		// UUID.fromString throw.
		this.flowId = UUID.fromString(flowModel.getFlowId());
		this.flowRequestId = flowModel.getFlowRequestId();
		this.type = FlowType.valueByInt(flowModel.getType());

		step = PrpOperation.getByInt(flowModel.getStep());
		persistenceId = flowModel.getId();
		date = new Date(flowModel.getDate());

		prpResult = new PrpOperationResult(PrpOperationStatus.getValueBy(flowModel.getStatus()));
		prpResult.setMessage(flowModel.getStatusMessage());
		if (flowModel.getJsonResponse() != null)
		{
			try
			{
				JSONObject jsonObject = new JSONObject(flowModel.getJsonResponse());
				prpResult.setJsonResponse(jsonObject);
			}
			catch (JSONException e)
			{
				e.printStackTrace();
			}
		}

		identifedWord = flowModel.getIdentifedWord();

		photo = flowModel.getOriginalPhotoUri();

		thumbnailUri = flowModel.getThumbnailUri();
	}

	static PrpFlow generateFromModel(FlowModel flowModel)
	{
		// updateFromModel replaces the NORMAL type given here with the stored type.
		PrpFlow prpFlow = new PrpFlow(FlowType.NORMAL);
		prpFlow.updateFromModel(flowModel);
		return prpFlow;
	}

	private static final class PrpThreadHandler extends Handler
	{

		private final PrpFlow flow;

		PrpThreadHandler(Looper looper, PrpFlow flow)
		{
			super(looper);
			this.flow = flow;
		}

		@Override
		public void handleMessage(Message msg)
		{
			// The two codes are checked independently; any other code is ignored.
			if (msg.what == UPLOAD_TASK)
			{
				int delayMillis = msg.arg1;
				@SuppressWarnings("unchecked")
				SimpleOperationLib<PrpFlow, PrpFlow> callback = (SimpleOperationLib<PrpFlow, PrpFlow>) msg.obj;

				this.flow.setStep(PrpOperation.UPLOAD_FILE);
				this.flow.setStatus(PrpOperationResult.flowStarted());
				callback.onStart(this.flow);

				// A delay that is not positive becomes 100 ms, so 0 or -5 both post the task 100
				// ms later.
				if (delayMillis <= 0)
				{
					delayMillis = 100;
				}

				final PhotoUploadOperationTask photoUploadOperationTask = new PhotoUploadOperationTask(
						callback, this.flow);

				// The task runs later on this same handler thread. Because it is posted and not
				// run inline, onStart has already returned when it starts.
				this.postDelayed(photoUploadOperationTask, delayMillis);
			}

			if (msg.what == CHECK_STATUS_TASK)
			{
				int delayMillis = msg.arg1;
				@SuppressWarnings("unchecked")
				SimpleOperationLib<PrpFlow, PrpFlow> callback = (SimpleOperationLib<PrpFlow, PrpFlow>) msg.obj;

				// The status-check step is set before onStart, so the callback sees V2_STATUS
				// together with a started result.
				this.flow.setStep(PrpOperation.V2_STATUS);
				this.flow.setStatus(PrpOperationResult.flowStarted());
				callback.onStart(this.flow);

				if (delayMillis <= 0)
				{
					delayMillis = 100;
				}

				final CheckStatusTask checkStatusTask = new CheckStatusTask(
						callback, this.flow);

				this.postDelayed(checkStatusTask, delayMillis);
			}

		}
	}

}
