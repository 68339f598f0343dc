/*
 * Looks up a product by barcode in a JSON object bundled as the raw resource bar_codes, whose
 * top-level keys are barcodes and whose values hold the fields "nome" and "codigo". The whole
 * resource is read and parsed on each call, and the result is a small immutable ProductInfo pair,
 * or null when nothing matches.
 */
package br.com.ixrinia.prp.mobile.prp.barcode;

import android.content.Context;

import br.com.ixrinia.prp.mobile.R;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;

import org.json.JSONException;
import org.json.JSONObject;

public class BarCodeUtil {

	/**
	 * Returns null when the barcode is not a key (getJSONObject throws and is caught), when either
	 * field is missing, or when reading fails and the buffer is incomplete JSON.
	 */
	public static ProductInfo getProductByBarCode(Context ctx, String barCode) {
		String productName = null;
		String productKey = null;

		StringBuffer buf = new StringBuffer();
		try {
			InputStream barCodeInputStream = ctx.getResources().openRawResource(R.raw.bar_codes);
			BufferedReader in = new BufferedReader(new InputStreamReader(barCodeInputStream));

			String str; 
			if (barCodeInputStream != null) {
				while ((str = in.readLine()) != null) {
					// Lines are joined without separators, which JSON parsing tolerates since
					// whitespace between tokens is optional.
					buf.append(str);
				}
			}
			barCodeInputStream.close();
			in.close();
		} catch (IOException e1) {
			e1.printStackTrace();
		}

		try {
			String barCodesAsString =buf.toString();
			if(barCodesAsString != null){
				JSONObject barCodesAsJson = new JSONObject(barCodesAsString);

				JSONObject barCodeProductAsJson =barCodesAsJson.getJSONObject(barCode);
				if(barCodeProductAsJson != null){
					productName = barCodeProductAsJson.getString("nome");
					productKey = barCodeProductAsJson.getString("codigo");
				}
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}

		// Only the key decides success; the name is set alongside it because both are read in the
		// same block.
		if(productKey != null){
			return new ProductInfo(productKey, productName);
		}

		return null;
	}
	
	
	public static class ProductInfo{
		private String key;
		private String name;

		public ProductInfo(String key,String name) {
			super();
			this.name =name;
			this.key = key;
		}

		public String name() {
			return name;
		}

		public String key() {
			return this.key;
		}
		
	}

}
