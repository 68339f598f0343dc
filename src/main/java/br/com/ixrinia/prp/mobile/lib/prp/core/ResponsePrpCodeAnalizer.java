package br.com.ixrinia.prp.mobile.lib.prp.core;

import org.apache.http.HttpResponse;
import org.json.JSONException;
import org.json.JSONObject;

class ResponsePrpCodeAnalizer {

	/**
	 * Never returns null: a missing response, an unreadable body or bad JSON all give
	 * genericError.
	 */
	static PrpOperationResult translateFromResponse(HttpResponse response){
		PrpOperationResult prpResponse = null;
		if (response!=null){

			String respString = ResponseUtil.resp2String(response);

			if (respString !=null){

				try {

					JSONObject json = new JSONObject(respString);
					// A missing or non-numeric status_code throws JSONException, answered below
					// with genericError.
					int codigo = json.getInt("status_code");

					Object message = null; 				
					// Error codes read error_message, other codes read message; a non-string value
					// is taken as its text.
					if (codigo<0){
						message = json.opt("error_message");
					} else {
						message = json.opt("message");
					}

					String textMessage = null;
					if (message!=null){
						textMessage = message.toString();
					}			

					prpResponse = new PrpOperationResult(codigo, textMessage);
					prpResponse.setJsonResponse(json);

				} catch (JSONException e) {
					prpResponse = returnGenericError();
				}		
			} else {
				prpResponse = returnGenericError();
			}			

		} else {
			prpResponse = returnGenericError();
		}

		return prpResponse;
	}

	private static PrpOperationResult returnGenericError(){
		return PrpOperationResult.genericError();	
	}

}
