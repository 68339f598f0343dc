/*
 * Queries the server for the status of a flow that already has a request id, then records the
 * outcome on the flow and hands the flow to the callback. Each run registers itself on the flow
 * and picks the host from the flow type. It sends a GET, then maps either the response or a
 * network failure to a PrpOperationResult. For a recognized product it also copies the
 * identification name into the flow.
 */
package br.com.ixrinia.prp.mobile.lib.prp.core;

import android.util.Log;

import java.io.IOException;
import java.net.SocketException;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.utils.URIUtils;
import org.apache.http.client.utils.URLEncodedUtils;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.protocol.BasicHttpContext;
import org.apache.http.protocol.HttpContext;
import org.json.JSONObject;

/**
 * On execution of {@see #run()}
 * will check the flow afer 
 * send flow to the server
 *
 */
class CheckStatusTask implements Runnable {

	/**
	 * Path placed after the chosen host; the query string carries the id and key parameters.
	 */
	private String serviceUrl = "/v2/status/query";

	private final String TAG = "PRPLIB";
	/**
	 * Cleared only by host-lookup or socket failures, which then select networkError instead of
	 * translating the response.
	 */
	private boolean hasInternet = true;

	private TaskOuterContext taskOuterContext;

	CheckStatusTask(final SimpleOperationLib<PrpFlow, PrpFlow> callback, final PrpFlow prpFlow) {
		taskOuterContext = new TaskOuterContext(callback, prpFlow);

	}

	@Override
	public void run() {
		final PrpFlow prpFlow = taskOuterContext.getPrpFlow();
		final SimpleOperationLib<PrpFlow, PrpFlow> callback = taskOuterContext.getTaskCallback();
		// Without a flow or callback the task returns before registering on the flow, and nobody
		// is called back.
		if (prpFlow == null || callback == null) {
			return;
		}
		// Paired with stopTask at the end of run; both happen only once the null check has passed.
		prpFlow.newTask(this);
		// The id that PhotoUploadOperationTask stores on the flow after a successful upload.
		final String request_id = prpFlow.getFlowRequestId();
		final HttpClient httpClient = new DefaultHttpClient();
		final HttpContext localContext = new BasicHttpContext();
		HttpResponse response = null;

		try {
			final List<NameValuePair> qparams = new ArrayList<NameValuePair>();
			qparams.add(new BasicNameValuePair("id", request_id));
			final String key = Auth.instance().getKey();
			String baseServiceUrl;

			// NORMAL flows use the base service host; any other type, such as RECIPE, uses the
			// recipe host.
			if (prpFlow.getType() == FlowType.NORMAL) {
				baseServiceUrl = PrpCore.instance().getBaseServiceUrl();
			} else {
				baseServiceUrl = PrpCore.instance().getRecipeServiceUrl();

			}

			final URI uri = URIUtils.createURI("https", baseServiceUrl.replace("https://", ""),
					-1, serviceUrl, URLEncodedUtils.format(qparams, "UTF-8") + "&key=" + key, null);
			final HttpGet httpGet = new HttpGet(uri);
			response = httpClient.execute(httpGet, localContext);
		} catch (final UnknownHostException e) {
			Log.d(TAG, "Erro no check da request: " + request_id + ": " + e.toString());
			hasInternet = false;
		} catch (final SocketException e) {
			Log.d(TAG, "Erro no check da request: " + request_id + ": " + e.toString());
			hasInternet = false;
		} catch (final URISyntaxException e) {
			Log.d(TAG, "Erro no check da request: " + request_id + ": " + e.toString());

		} catch (final IOException e) {
			Log.d(TAG, "Erro no check da request: " + request_id + ": " + e.toString());
		} catch (final Exception e) {
			Log.d(TAG, "Erro no check da request: " + request_id + ": " + e.toString());
		}

		PrpOperationResult prpResult;

		if (!hasInternet) {
			prpResult = PrpOperationResult.networkError();
		} else {
			prpResult = ResponsePrpCodeAnalizer.translateFromResponse(response);
		}
		// Connections are closed only after translateFromResponse has been handed the live
		// response.
		httpClient.getConnectionManager().shutdown();

		prpFlow.setStatus(prpResult);

		// For a recognized product the name under "identification" becomes the identified word;
		// optString yields an empty string when the name is absent.
		if (prpResult.isV2StatusProductRecognized(PrpOperation.V2_STATUS)) {
			final JSONObject json = prpResult.getJsonResponse();
			final String keyWord = json.optJSONObject("identification").optString("name");
			prpFlow.setIdentifedWord(keyWord);
		}

		// The callback runs before stopTask, so the flow still has this task registered while it
		// is notified.
		callback.onFinished(prpFlow);
		prpFlow.stopTask(this);
	}
}
