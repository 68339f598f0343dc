/*
 * Lists the states an operation result can hold: flow lifecycle states, task outcomes reported by
 * the server, and request or network errors.
 */
package br.com.ixrinia.prp.mobile.lib.prp.core;

enum PrpOperationStatus {

	STOPPED, STARTED, CANCELED, RUNNING,

	TASK_SUCCESS, TASK_PROCESSING_PRODUCT,
	TASK_PRODUCT_FOUND, TASK_SUCCESS_OUT_OF_DATE,

	TASK_ERROR,
	TASK_PRODUCT_NOT_RECOGNIZED, TASK_IMAGE_BLURRED,
	TASK_IMAGE_TOO_MANY_PRODUCTS, TASK_PRODUCT_OUT_OF_CATALOG,
	TASK_PRODUCT_INNAPPROPRIATE_CONTENT, TASK_PRODUCT_RESULT_SEND_BY_PUSH,

	//Network error
	ERROR_NETWORK,
	ERROR_SERVER,
	ERROR_REQUEST_INVALID_KEY, ERROR_REQUEST_INVALID_PARAMS, ERROR_REQUEST_NOT_FOUND, 
	ERROR_REQUEST_EMPTY_PICTURE, ERROR_REQUEST_MAINTENANCE, ERROR_REQUEST_UNSUPPORTED_VERSION;

	/**
	 * Matches by constant name, and returns null for an unknown or null string.
	 */
	static PrpOperationStatus getValueBy(String status) {
		for (PrpOperationStatus prpStatus: PrpOperationStatus.values()){
			if (prpStatus.toString().equals(status)){
				return prpStatus;
			}
		}

		return null;
	}
}
