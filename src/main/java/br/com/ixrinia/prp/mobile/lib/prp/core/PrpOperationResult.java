/*
 * Turns a numeric status code from a server reply, or a status chosen locally, into one
 * PrpOperationStatus, and answers questions about it for each flow step. The int constructor gives
 * every integer a status, falling back to TASK_ERROR. The status-only constructor and the factory
 * methods leave code null. Step-aware checks such as isUploadSuccess and hasFinishedStep combine
 * the status with the PrpOperation step, and getLibStatus maps it to the public PrpStatus.
 */
package br.com.ixrinia.prp.mobile.lib.prp.core;

import br.com.ixrinia.prp.mobile.lib.PrpStatus;

import java.io.Serializable;

import org.json.JSONObject;

/**
 * Instances travel as Serializable extras in the local broadcasts sent by PrpServices.
 */
class PrpOperationResult implements Serializable {

	private static final long serialVersionUID = 6468528267618256296L;

	private PrpOperationStatus status = null;
	/**
	 * Null when built from a status alone; isOperationError and isOperationFailed check for null
	 * before unboxing.
	 */
	private Integer code = null;
	private String message = null;
	/**
	 * Parsed reply body, set by ResponsePrpCodeAnalizer.translateFromResponse after construction;
	 * null otherwise.
	 */
	private JSONObject jsonResponse = null;

	PrpOperationResult(int code,String message){
		this.code = code;
		this.message = message;

		// The three ranges below cover every int, so status is never left null here. An unknown
		// code in any range becomes TASK_ERROR, for example -9, 4 or 106.
		if (this.code < 0) {
			switch (this.code) {
			case -7:
				status = PrpOperationStatus.ERROR_REQUEST_UNSUPPORTED_VERSION;
				break;
			case -6:
				status = PrpOperationStatus.ERROR_REQUEST_MAINTENANCE;
				break;
			case -5:
				status = PrpOperationStatus.ERROR_REQUEST_EMPTY_PICTURE;
				break;	
			case -4:
				status = PrpOperationStatus.ERROR_REQUEST_NOT_FOUND;
				break;		
			case -3:
				status = PrpOperationStatus.ERROR_REQUEST_INVALID_PARAMS;
				break;
			case -2:
				status = PrpOperationStatus.ERROR_REQUEST_INVALID_KEY;
				break;		
			case -1:
				status = PrpOperationStatus.ERROR_SERVER;
				break;
			default:
				status = PrpOperationStatus.TASK_ERROR;
				break;
			}
		}

		if (this.code >= 0 && this.code < 100) {
			switch (this.code) {
			case 0:
				status = PrpOperationStatus.TASK_SUCCESS;
				break;
			case 1:
				status = PrpOperationStatus.TASK_PROCESSING_PRODUCT;
				break;
			case 2:
				status = PrpOperationStatus.TASK_PRODUCT_FOUND;
				break;
			case 3:
				status = PrpOperationStatus.TASK_SUCCESS_OUT_OF_DATE;
				break;
			default:
				status = PrpOperationStatus.TASK_ERROR;
				break;
			}
		}

		// Codes from 100 up describe a processed picture that gave no product; only 100 to 105
		// have their own status.
		if (this.code >= 100) {
			switch (this.code) {
			case 100:
				status = PrpOperationStatus.TASK_PRODUCT_NOT_RECOGNIZED;
				break;
			case 101:
				status = PrpOperationStatus.TASK_IMAGE_BLURRED;
				break;
			case 102:
				status = PrpOperationStatus.TASK_IMAGE_TOO_MANY_PRODUCTS;
				break;
			case 103:
				status = PrpOperationStatus.TASK_PRODUCT_OUT_OF_CATALOG;
				break;
			case 104:
				status = PrpOperationStatus.TASK_PRODUCT_INNAPPROPRIATE_CONTENT;
				break;
			case 105:
				status = PrpOperationStatus.TASK_PRODUCT_RESULT_SEND_BY_PUSH;
				break;
			default:
				status = PrpOperationStatus.TASK_ERROR;
				break;
			}
		}
	}


	PrpOperationResult(PrpOperationStatus status) {
		super();
		this.status = status;
	}

	JSONObject getJsonResponse() {
		return jsonResponse;
	}

	void setJsonResponse(JSONObject jsonResponse) {
		this.jsonResponse = jsonResponse;
	}

	PrpOperationStatus getStatus() {
		return status;
	}

	Integer getCode() {
		return code;
	}

	String getMessage() {
		return message;
	}

	void setMessage(String message) {
		this.message = message;
	}

	static PrpOperationResult genericError(){
		return new PrpOperationResult(PrpOperationStatus.TASK_ERROR);
	}

	static PrpOperationResult networkError(){
		return new PrpOperationResult(PrpOperationStatus.ERROR_NETWORK);
	}

	static PrpOperationResult flowStarted(){
		return new PrpOperationResult(PrpOperationStatus.STARTED);	
	}

	static PrpOperationResult flowCanceled() {
		return new PrpOperationResult(PrpOperationStatus.CANCELED);
	}

	static PrpOperationResult flowStopped() {
		return new PrpOperationResult(PrpOperationStatus.STOPPED);
	}

	/**
	 * True for any negative code, including the mapped request errors, and for TASK_ERROR, whether
	 * it came from an unknown code or from genericError.
	 */
	boolean isOperationError(){
		return ((code!=null && code <0) || status == PrpOperationStatus.TASK_ERROR );
	}

	/**
	 * True only for codes 100 to 105, because other codes from 100 up map to TASK_ERROR. For
	 * example, 101 gives true, while 106 gives false and counts as an operation error instead.
	 */
	boolean isOperationFailed(){
		return (code!=null && code>=100 && status != PrpOperationStatus.TASK_ERROR);	
	}

	boolean hasStatus(PrpOperationStatus status){
		return this.status!=null && this.status == status;
	}

	/**
	 * Both code 0 and code 3 count as a successful upload.
	 */
	boolean isUploadSuccess(PrpOperation step){
		return step == PrpOperation.UPLOAD_FILE && (hasStatus(PrpOperationStatus.TASK_SUCCESS) || hasStatus(PrpOperationStatus.TASK_SUCCESS_OUT_OF_DATE));
	}

	boolean isV2StatusProductRecognized(PrpOperation step){
		return step == PrpOperation.V2_STATUS && hasStatus(PrpOperationStatus.TASK_PRODUCT_FOUND);
	}

	boolean isNetworkError() {
		return hasStatus(PrpOperationStatus.ERROR_NETWORK);
	}

	boolean isV2StatusProductProcessing(PrpOperation step){
		return step == PrpOperation.V2_STATUS && hasStatus(PrpOperationStatus.TASK_PROCESSING_PRODUCT);
	}

	/**
	 * The upload step is finished once its status has moved past STARTED. The V2 status step also
	 * needs the server to stop reporting TASK_PROCESSING_PRODUCT. Any other step never counts as
	 * finished.
	 */
	boolean hasFinishedStep(PrpOperation step){

		if (step == PrpOperation.UPLOAD_FILE) {
			return !hasStatus(PrpOperationStatus.STARTED);
		} else if (step == PrpOperation.V2_STATUS){
			return !isV2StatusProductProcessing(step) && !hasStatus(PrpOperationStatus.STARTED);
		}
		
		return false;
	}

	/**
	 * Uses the step only where one status means different things: a CANCELED V2 check reports the
	 * result as sent by push, and an out-of-date success is an upload or a recognition result
	 * depending on the step. STOPPED, STARTED, RUNNING and TASK_PROCESSING_PRODUCT fall to the
	 * default and report ERROR_UNKOWN.
	 */
	public PrpStatus getLibStatus(PrpOperation step){
		PrpStatus libStatus = PrpStatus.UNKOWN;

		switch (status) {
		case CANCELED:
			if (step == PrpOperation.V2_STATUS){
				libStatus = PrpStatus.PRODUCT_RESULT_SEND_BY_PUSH;
			} else {
				libStatus = PrpStatus.ERROR_UNKOWN;
			}
			break;
		case TASK_SUCCESS:
			libStatus = PrpStatus.UPLOAD_SUCCESSED;
			break;
		case TASK_PRODUCT_FOUND:
			libStatus = PrpStatus.PRODUCT_RECOGNIZED;
			break;
		case TASK_SUCCESS_OUT_OF_DATE:
			if (step == PrpOperation.UPLOAD_FILE){
				libStatus = PrpStatus.UPLOAD_SUCCESSED_BUT_OUT_OF_DATE;
			} else if (step == PrpOperation.V2_STATUS){
				libStatus = PrpStatus.PRODUCT_RECOGNIZED_BUT_OUT_OF_DATE;
			} else {
				libStatus = PrpStatus.UNKOWN;
			}
			break;
		case TASK_ERROR:
			libStatus = PrpStatus.ERROR_UNKOWN;
			break;
		case TASK_PRODUCT_NOT_RECOGNIZED:
			libStatus = PrpStatus.FAILED_PRODUCT_NOT_RECOGNIZED;
			break;
		case TASK_IMAGE_BLURRED:
			libStatus = PrpStatus.FAILED_IMAGE_BLURRED;
			break;
		case TASK_IMAGE_TOO_MANY_PRODUCTS:
			libStatus = PrpStatus.FAILED_TOO_MANY_PRODUCTS_IN_IMAGE;
			break;
		case TASK_PRODUCT_OUT_OF_CATALOG:
			libStatus = PrpStatus.FAILED_PRODUCT_OUT_OF_CATALOG;
			break;
		case TASK_PRODUCT_INNAPPROPRIATE_CONTENT:
			libStatus = PrpStatus.FAILED_INNAPPROPRIATE_CONTENT_IN_IMAGE;
			break;
		case TASK_PRODUCT_RESULT_SEND_BY_PUSH:
			libStatus = PrpStatus.PRODUCT_RESULT_SEND_BY_PUSH;
			break;
		case ERROR_SERVER:
			libStatus = PrpStatus.ERROR_SERVER;
			break;
		case ERROR_NETWORK:
			libStatus = PrpStatus.ERROR_NETWORK;
			break;

		case ERROR_REQUEST_INVALID_KEY:
			libStatus = PrpStatus.ERROR_REQUEST_INVALID_KEY;
			break;
		case ERROR_REQUEST_INVALID_PARAMS:
			libStatus = PrpStatus.ERROR_REQUEST_INVALID_PARAMS;
			break;
		case ERROR_REQUEST_NOT_FOUND:
			libStatus = PrpStatus.ERROR_REQUEST_NOT_FOUND;
			break;
		case ERROR_REQUEST_EMPTY_PICTURE:
			libStatus = PrpStatus.ERROR_REQUEST_EMPTY_PICTURE;
			break;
		case ERROR_REQUEST_MAINTENANCE:
			libStatus = PrpStatus.ERROR_SERVER_MAINTENANCE;
			break;
		case ERROR_REQUEST_UNSUPPORTED_VERSION:
			libStatus = PrpStatus.ERROR_UNSUPPORTED_VERSION;
			break;
		default:
			libStatus = PrpStatus.ERROR_UNKOWN;
			break;
		}

		return libStatus;
	}
}
