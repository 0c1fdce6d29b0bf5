/*
 * Posts a vehicle JSON object to a fixed HTTPS endpoint and returns whether the server answered
 * with a 2xx status. The connection uses a socket factory from createSocketFactory, whose trust
 * store holds a single embedded certificate, so only server chains that this certificate validates
 * are accepted. upload throws nothing: every exception is logged and reported as false.
 */
package se.cydaza.fordonskoll;

import android.util.Base64;
import android.util.Log;

import java.io.BufferedOutputStream;
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.net.URL;
import java.security.KeyManagementException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.UnrecoverableKeyException;
import java.security.cert.Certificate;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManagerFactory;

import org.json.JSONObject;

import se.cydaza.fordonskoll.util.GzipUtil;

public class VehicleUploader {
	private final static String TAG = VehicleUploader.class.getSimpleName();

	/**
	 * Builds a new factory on each call. It parses the PEM text, stores the certificate under
	 * alias "fk" in an empty in-memory key store, and builds trust managers from that store. The
	 * key managers come from the same store, which holds no private key, so they have no client
	 * key to present.
	 */
	private static SSLSocketFactory createSocketFactory() throws IOException, KeyManagementException, KeyStoreException, NoSuchAlgorithmException, UnrecoverableKeyException, CertificateException {
		CertificateFactory factory = CertificateFactory.getInstance("X509");
		String cert = "-----BEGIN CERTIFICATE-----\n" +
				"MIIDoTCCAomgAwIBAgIJANgP9FffvhKnMA0GCSqGSIb3DQEBCwUAMGcxCzAJBgNV\n" +
				"BAYTAlNFMRMwEQYDVQQIDApTb21lLVN0YXRlMSEwHwYDVQQKDBhJbnRlcm5ldCBX\n" +
				"aWRnaXRzIFB0eSBMdGQxIDAeBgNVBAMMFyouZm9yZG9uc2tvbGwucm9vbHMubmV0\n" +
				"MB4XDTE2MDQxNzIzNDI1MVoXDTI2MDQxNTIzNDI1MVowZzELMAkGA1UEBhMCU0Ux\n" +
				"EzARBgNVBAgMClNvbWUtU3RhdGUxITAfBgNVBAoMGEludGVybmV0IFdpZGdpdHMg\n" +
				"UHR5IEx0ZDEgMB4GA1UEAwwXKi5mb3Jkb25za29sbC5yb29scy5uZXQwggEiMA0G\n" +
				"CSqGSIb3DQEBAQUAA4IBDwAwggEKAoIBAQDFrhQoZ/0y2GAzmvJCiqAEsJ2upM34\n" +
				"6nd6wjVdbaVwhElgZRGyjuQi/OIbrUu69TGQ66XPCoo2NaQAeJRLeBW4ZMKwrGUL\n" +
				"pTWAo9JBzCsEzgatY9cNaGbJ5u3cPs2f4y2AEFoik0Xop1AnJ3MwOjDR6QvtG1Tr\n" +
				"j8mOhD8kVHQf4xlJciKMLW4NxhdUXBjFFNbvSsD3/3ZGbxeSbCuFaM/6CFw1yPLb\n" +
				"4QAjZuzB9bLZX7Z+gbU5eQZqfTL/RuEhmQvO32cC0FEyLbuHojTU2t1+FZcRDBAY\n" +
				"Ej8eg9Kb9jDtdus1GIwf4HkMSyIwtAEBTK84IRPG7qeQB+0LbtIgtrNlAgMBAAGj\n" +
				"UDBOMB0GA1UdDgQWBBRMDVI56lzzi7EDbV3cvp7QfsvI6DAfBgNVHSMEGDAWgBRM\n" +
				"DVI56lzzi7EDbV3cvp7QfsvI6DAMBgNVHRMEBTADAQH/MA0GCSqGSIb3DQEBCwUA\n" +
				"A4IBAQA00x1leApRSerXhRtKuQlWhpsrtOwzOnjRJctKwGVUHA72ErlJxfCagymz\n" +
				"kivLbcZUskquNOKGXKP2lp3smkh1GaL0tL6gaNZPeqjPBZW+ml3MxxXiQqkxxlCy\n" +
				"yskjWNWuFRgwwk6xyqvw09oLuhoGzfqngekdu87Y522VIN9i0J3L/Yr4ySfICRhH\n" +
				"L0ztpBcjD5JvulwR59p9c7h5Aq6hZiiPK+2tnemAtImd5EECk3f/UjRjIhRl8kiY\n" +
				"iX2nrbkOq/VtYnHJc67yppxy4zo84NOFVVxDixNhmOc7MXD4qNb/xuN3i5X847qG\n" +
				"E/i4PzBFkznJnWM9ieogV3MjO+gm\n" +
				"-----END CERTIFICATE-----";
		Certificate c = factory.generateCertificate(new ByteArrayInputStream(cert.getBytes()));

		KeyStore ks = KeyStore.getInstance(KeyStore.getDefaultType());
		// load(null) initialises an empty store; setCertificateEntry throws KeyStoreException on a
		// store that was never loaded.
		ks.load(null);
		ks.setCertificateEntry("fk", c);

		KeyManagerFactory kmf = KeyManagerFactory.getInstance("X509");
		kmf.init(ks, null);
		TrustManagerFactory tmf = TrustManagerFactory.getInstance("X509");
		tmf.init(ks);

		SSLContext context = SSLContext.getInstance("TLS");
		context.init(kmf.getKeyManagers(), tmf.getTrustManagers(), null);
		return context.getSocketFactory();
	}

	/**
	 * Posts the object's JSON text once, with no retry, and returns true only for a 2xx response.
	 */
	public static boolean upload(JSONObject vehicle) {
		boolean result = false;
		BufferedOutputStream os = null;
		try {
			String url = new String(Base64.decode("aHR0cHM6Ly9kYXRhLmZvcmRvbnNrb2xsLnJvb2xzLm5ldC92ZWhpY2xlcy8=", 0));
			String data = vehicle.toString();
			// Content-Length must count encoded bytes, not characters: "å" is one char but two
			// UTF-8 bytes.
			byte[] dataBytes = data.getBytes("UTF-8");

			HttpsURLConnection connection = (HttpsURLConnection) new URL(url).openConnection();
			connection.setSSLSocketFactory(createSocketFactory());
			connection.setDoOutput(true);
			connection.setRequestMethod("POST");
			connection.setRequestProperty("Content-Type", "application/json");
			connection.setRequestProperty("Content-Length", String.valueOf(dataBytes.length));
			os = new BufferedOutputStream(connection.getOutputStream());
			os.write(dataBytes);
			os.flush();
			// Reading the response code completes the request, and the 2xx test is the only thing
			// that sets result to true.
			int responseCode = connection.getResponseCode();
			if ((responseCode / 100) == 2) {
				result = true;
			}
		} catch (Exception e) {
			Log.e(TAG, "Could not upload vehicle data", e);
		} finally {
			// Runs on both success and failure, so the output stream is closed on every path after
			// it was opened.
			GzipUtil.closeQuietly(os);
		}
		return result;
	}
}
