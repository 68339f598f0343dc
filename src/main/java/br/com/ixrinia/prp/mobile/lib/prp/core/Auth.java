package br.com.ixrinia.prp.mobile.lib.prp.core;

import android.content.Context;
import android.provider.Settings;
import android.telephony.TelephonyManager;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.io.StringWriter;
import java.io.Writer;
import java.net.URI;
import java.net.URISyntaxException;
import java.security.Security;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

import org.apache.http.HttpResponse;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.bouncycastle.jce.provider.BouncyCastleProvider;

/**
 * This class handles authentication key creation
 * related to PRP's API
 */
class Auth {

	/**
	 * Single shared instance, created the first time instance() is called.
	 */
	private static Auth _instance;
	private Context context;

	private Auth() {
	}

	protected static Auth instance() {
		if (null == _instance) {
			_instance = new Auth();
		}
		return _instance;
	}

	/**
	 * The first context set is kept, and later calls with another context change nothing. Use
	 * forceInit to replace it.
	 */
	protected Auth init(final Context context) {
		if (this.context == null) {
			setContext(context);
		}
		return this;
	}

	/**
	 * Clears the context while holding the instance lock, then re-runs init, so the given context
	 * always replaces the old one.
	 */
	protected static Auth forceInit(final Context context) {
		final Auth auth = instance();
		synchronized (auth) {
			auth.context = null;
			return auth.init(context);
		}
	}

	protected void setContext(final Context context) {
		this.context = context;
	}

	/**
	 * Encrypts the given string using Advanced Encryption Standard
	 * with Electronic Code Book and returns it as hex.
	 *
	 * @return encoded string, or an empty string on failure
	 */

	protected String getAes(final String toEncrypt) {
		String result = "";
		// The cipher below is requested from the "BC" provider, so it must be registered. Adding a
		// provider that is already installed does not add it twice. getBytes uses the platform
		// default charset.
		Security.addProvider(new BouncyCastleProvider());
		// The data to encrypt.
		final byte[] input = toEncrypt.getBytes();
		// Placeholder key
		final byte[] keyBytes = new byte[] {
				0, 0, 0, 0, 0, 0, 0, 0,
				0, 0, 0, 0, 0, 0, 0, 0 };
		final SecretKeySpec key = new SecretKeySpec(keyBytes, "AES");
		try {
			// Get a cipher object.
			final Cipher cipher = Cipher.getInstance("AES/ECB/PKCS7Padding", "BC");
			// PKCS7 pads the input up to 16-byte blocks. A 20-byte input becomes 32 bytes, and an
			// exact 16-byte input also becomes 32 bytes because a full padding block is added.
			cipher.init(Cipher.ENCRYPT_MODE, key);
			// Create a buffer to hold the result, and encrypt
			// the input, placing the result in the buffer.
			final byte[] cipherText =
					new byte[cipher.getOutputSize(input.length)];
			int ctLength = cipher.update(input, 0, input.length, cipherText, 0);
			ctLength += cipher.doFinal(cipherText, ctLength);
			// Hex doubles the length, so 32 cipher bytes become 64 characters.
			result = bytArrayToHex(cipherText);

		} catch (final Exception e) {
			// Any failure yields "" instead of an exception.
			e.printStackTrace();
			result = "";
		}
		return result;
	}

	/**
	 * Receive a byte array and convert it to an String in hex
	 * representation
	 *
	 * @param bytes byte array to convert
	 * @return the hex string
	 */
	static String bytArrayToHex(final byte bytes[]) {
		final StringBuilder sb = new StringBuilder();
		for (final byte elementBt : bytes) {
			// Masking with 0xff maps the signed byte to 0..255, so -1 prints as "ff". %02x pads
			// single digits, so 10 prints as "0a".
			sb.append(String.format("%02x", elementBt & 0xff));
		}
		return sb.toString();
	}

	/**
	 * Gets the api key for prp api calls
	 *
	 * @return String containing the encoded key
	 * @throws URISyntaxException   an exception of URI format
	 * @throws ClientProtocolException httpClient exception
	 * @throws IOException          httpClient exception
	 */
	protected String getKey() throws URISyntaxException, ClientProtocolException, IOException {
		// Builds "deviceId+auth+seconds+counter" and returns it AES-encrypted as hex. The auth
		// value is fetched from the server only while the stored one is empty. A non-200 auth
		// reply throws an unchecked RuntimeException.
		final PrpCore pCore = PrpCore.instance();
		String authPrp = pCore.getAuthPrp();

		if (authPrp.isEmpty()) {
			authPrp = getAuth(pCore);
		}
		String result = "";

		if (authPrp != null) {
			long numberPrp = PrpCore.instance().getAuthNumberPrp();
			try {
				// init or forceInit must have set the context first. Otherwise this lookup throws
				// inside the try, and the key comes back as "".
				final TelephonyManager mTelephony = (TelephonyManager) this.context.getSystemService(Context.TELEPHONY_SERVICE);
				String deviceId;

				// Devices with no telephony id fall back to ANDROID_ID.
				if (mTelephony.getDeviceId() != null) {
					deviceId = mTelephony.getDeviceId();
				} else {
					deviceId = Settings.Secure.getString(this.context.getApplicationContext().getContentResolver(), Settings.Secure.ANDROID_ID);
				}

				final long timeStamp = System.currentTimeMillis() / 1000;
				// The counter is incremented and persisted before use. The value returned by
				// saveAuthNumberPrp is the one placed in the key.
				numberPrp++;
				numberPrp = pCore.saveAuthNumberPrp(numberPrp);

				// For example, device "d1", auth "a1", 1000 seconds and counter 5 give
				// "d1+a1+1000+5".
				final String tmpString = deviceId + "+" + authPrp + "+" + timeStamp + "+" + numberPrp;
				result = getAes(tmpString);
			} catch (final Exception e) {
				e.printStackTrace();
				result = "";
			}
		}
		return result;
	}

	/**
	 * Gets the auth to generate the auth key
	 *
	 * @param pCore PrpCore intance
	 * @return Auth string
	 * @throws URISyntaxException URISyntaxException
	 * @throws IOException        httpClient exception
	 * @throws ClientProtocolException ClientProtocolException
	 */
	private String getAuth(final PrpCore pCore) throws URISyntaxException, IOException, ClientProtocolException {
		final HttpClient httpClient = new DefaultHttpClient();
		final HttpGet request = new HttpGet();
		final String authUrl = pCore.getBaseServiceUrl();

		request.setURI(new URI(authUrl + "/auth"));
		final HttpResponse response = httpClient.execute(request);

		// The client is shut down before throwing, so no connection is left open on the error
		// path.
		if (response == null || response.getStatusLine().getStatusCode() != 200) {
			httpClient.getConnectionManager().shutdown();
			throw new RuntimeException("Error ao tentar recuperar auth para request");
		}

		final InputStream inputStream = response.getEntity().getContent();
		final String response_auth = convertStreamToString(inputStream);
		// The body is read fully before shutdown, because shutting down would close the stream
		// being read.
		httpClient.getConnectionManager().shutdown();
		// Store the authentication in the internal storage
		pCore.saveAuthPrp(response_auth);
		return response_auth;
	}

	/**
	 * To convert inputStream from HttpClient to String
	 * when retrieving files
	 *
	 * @param is Stream to convert
	 * @return String converted from Stream
	 * @throws IOException throws IOExceptio
	 */
	private static String convertStreamToString(final InputStream is) throws IOException {
		// A null stream gives "" rather than an error.
		if (is != null) {
			final Writer writer = new StringWriter();
			final char[] buffer = new char[1024];
			try {
				// Decoded as UTF-8 in 1024-char chunks. The source stream is closed even when
				// reading fails.
				final Reader reader = new BufferedReader(
						new InputStreamReader(is, "UTF-8"), 1024);
				int n;
				while ((n = reader.read(buffer)) != -1) {
					writer.write(buffer, 0, n);
				}
			} finally {
				is.close();
			}
			return writer.toString();
		} else {
			return "";
		}
	}

}
