package br.com.ixrinia.prp.mobile.lib.prp.core;

import android.util.Log;

import java.io.IOException;

import org.apache.http.HttpResponse;
import org.apache.http.util.EntityUtils;

class ResponseUtil {

	/**
	 * Reads the whole body as UTF-8 text; null when there is no body or it cannot be read.
	 */
	static String resp2String(HttpResponse response) {
		try {
			// UTF-8 applies only when the response declares no charset of its own.
			return response.getEntity() == null ? null : EntityUtils.toString(response.getEntity(), "UTF-8");
		} catch (IOException e) {
			Log.d("PRPLIB", "Erro ao ler a resposta " + e.toString());
			// A read error gives the same null as a missing body, so callers cannot tell the two
			// apart.
			return null;
		}
	}
}
