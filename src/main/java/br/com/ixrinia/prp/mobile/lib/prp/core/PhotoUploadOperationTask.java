/*
 * Uploads a flow's photo and stores the returned request id on the flow for the later status
 * query. A run compresses the photo and posts it as a multipart form with client, priority, os, a
 * fresh key and an optional push id. It turns the response or a network failure into a
 * PrpOperationResult set on the flow, then calls back. The request id is read only when the result
 * reports upload success.
 */
package br.com.ixrinia.prp.mobile.lib.prp.core;

import android.graphics.Bitmap;
import android.util.Log;

import java.io.File;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.SocketException;
import java.net.URISyntaxException;
import java.net.UnknownHostException;

import org.apache.http.HttpResponse;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.mime.HttpMultipartMode;
import org.apache.http.entity.mime.MultipartEntity;
import org.apache.http.entity.mime.content.FileBody;
import org.apache.http.entity.mime.content.StringBody;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.protocol.BasicHttpContext;
import org.apache.http.protocol.HttpContext;
import org.json.JSONException;

/**
 * Runable responsible for all prp operation
 * which requires uploading an image to prp's server
 *
 */
class PhotoUploadOperationTask implements Runnable {

    /**
     * Appended directly to the base service URL string, unlike the status task, which rebuilds the
     * host.
     */
    private String serviceUrl = "/v2/upload";

    private final String TAG = "PRPLIB";

    /**
     * Cleared only by host-lookup or socket failures, which select networkError instead of
     * translating the response.
     */
    private boolean hasInternet = true;

    private TaskOuterContext taskOuterContext;

    Bitmap thumbnail;

    /**
     * Fetched from PrpCore once, when the task is built, not on each run.
     */
    private PrpImageUtilLib prpImageUtil;

    PhotoUploadOperationTask(final SimpleOperationLib<PrpFlow, PrpFlow> callback, final PrpFlow prpFlow) {
        taskOuterContext = new TaskOuterContext(callback, prpFlow);
        prpImageUtil = PrpCore.instance().instancePrpImageUtil();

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
        prpFlow.newTask(this);

        final HttpClient httpClient = new DefaultHttpClient();
        final HttpContext localContext = new BasicHttpContext();
        // This task always posts to the base service URL; the flow type is not consulted here.
        final HttpPost httpPost = new HttpPost(PrpCore.instance().getBaseServiceUrl() + serviceUrl);
        HttpResponse response = null;

        try {
            final MultipartEntity entity = new MultipartEntity(HttpMultipartMode.BROWSER_COMPATIBLE);
            // The compressed copy, not the original photo, is what gets uploaded; a compression
            // failure falls to the catches below with response still null.
            final File newFile = prpImageUtil.compressImage(prpFlow.getPhotoUri(),
                    PrpImageUtilLib.ImageProperties.PRP_UPLOAD);
            entity.addPart("file", new FileBody(newFile));
            entity.addPart("client", new StringBody(PrpContants.CLIENT_NAME));
            entity.addPart("priority", new StringBody("high"));
            entity.addPart("os", new StringBody("android"));
            // A new key per upload; getKey may first fetch the auth string over the network, and
            // its URISyntaxException lands in the catch below.
            final String key = Auth.instance().getKey();
            entity.addPart("key", new StringBody(key));

            final String apid = PrpCore.instance().getPushNotificationId();

            // The pushNotificationId part is added only when an id exists; otherwise the form
            // carries no such field.
            if (apid != null) {
                entity.addPart("pushNotificationId", new StringBody(apid));
            }

            httpPost.setEntity(entity);
            response = httpClient.execute(httpPost, localContext);
        } catch (final UnsupportedEncodingException e) {
            Log.d(TAG, "Erro ao fazer Upload da imagem " + e.toString());
        } catch (final ClientProtocolException e) {
            Log.d(TAG, "Erro ao fazer Upload da imagem " + e.toString());
        } catch (final UnknownHostException e) {
            Log.d(TAG, "Erro ao fazer Upload da imagem " + e.toString());
            hasInternet = false;
        } catch (final SocketException e) {
            Log.d(TAG, "Erro ao fazer Upload da imagem " + e.toString());
            hasInternet = false;
        } catch (final URISyntaxException e) {
            // This and the remaining catches keep hasInternet true, so a null response is passed
            // as-is to translateFromResponse.
            Log.d(TAG, "Erro ao fazer Upload da imagem " + e.toString());
        } catch (final IOException e) {
            Log.d(TAG, "Erro ao fazer Upload da imagem " + e.toString());
        } catch (final Exception e) {
            Log.d(TAG, "Erro ao fazer Upload da imagem " + e.toString());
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
        // A missing request_id throws JSONException, and the flow's status is then replaced by a
        // generic error, overwriting the status set just above.
        if (prpResult.isUploadSuccess(PrpOperation.UPLOAD_FILE)) {
            try {
                /**
                 * response key to retrieve the searched product
                 */
                final String request_id = (String) prpResult.getJsonResponse().get("request_id");
                // CheckStatusTask later sends this value as its id query parameter.
                prpFlow.setFlowRequestId(request_id);
            } catch (final JSONException e) {
                Log.e(TAG, "Erro ao recupera request_id", e);
                prpFlow.setStatus(PrpOperationResult.genericError());

            }
        }

        // The callback runs before stopTask, so the flow still has this task registered while it
        // is notified.
        callback.onFinished(prpFlow);
        prpFlow.stopTask(this);
    }
}
