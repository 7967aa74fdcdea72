/*
 * Creates an Apache HttpClient with a 5000 ms connect timeout and the configured read timeout. For
 * https URLs it registers a TLS socket factory on port 443 with strict host name checking. Any
 * exception returns null, so callers must be ready for a null client.
 */
package com.elmerel.common.modules;

import javax.net.ssl.SSLContext;

import app.config.AppConfig;

import org.apache.http.client.HttpClient;
import org.apache.http.conn.ClientConnectionManager;
import org.apache.http.conn.scheme.Scheme;
import org.apache.http.conn.scheme.SchemeRegistry;
import org.apache.http.conn.ssl.SSLSocketFactory;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;

public class HttpClientFactory {
 	public static HttpClient createClient(RequestData requestData, HttpParams params) {
		try {
			HttpConnectionParams.setConnectionTimeout(params, 5000);
			HttpConnectionParams.setSoTimeout(params, AppConfig.timeoutMillis);

			HttpClient client = new DefaultHttpClient(params);
			
			// isSecure only looks for "https:" in the URL, so every other URL gets the plain
			// client with the timeouts set.
			if(!requestData.isSecure()) {
				return client;
			}
			
			SSLSocketFactory sf = null;
			SSLContext ctx = SSLContext.getInstance("TLS");

			// default trust managers, so the server's certificate chain is validated
			ctx.init(null, null, null);
			sf = new TlsSocketFactory(ctx);
			sf.setHostnameVerifier(SSLSocketFactory.STRICT_HOSTNAME_VERIFIER);
			ClientConnectionManager ccm = client.getConnectionManager();
			SchemeRegistry sr = ccm.getSchemeRegistry();
			sr.register(new Scheme("https", sf, 443));
			// The new client shares the connection manager whose scheme registry now holds the
			// https scheme, so that scheme applies to it.
			return new DefaultHttpClient(ccm, client.getParams());
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		}
	}
}
