/*
 * Implements the Apache HTTP client's layered socket factory on top of one TLS SSLContext, built
 * with a trust manager whose checks do nothing. Both createSocket methods draw their sockets from
 * that context. connectSocket uses createSocket when no socket is passed in, binds it when asked,
 * connects with the connection timeout from params, and then sets the read timeout from params.
 */
package com.caltavik.android.core.util;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.security.GeneralSecurityException;
import java.security.cert.X509Certificate;

import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.TrustManager;
import javax.net.ssl.X509TrustManager;

import org.apache.http.conn.scheme.LayeredSocketFactory;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;

/**
 * An HTTPS socket factory that accepts any server certificate, self-signed or expired ones
 * included. AsyncHttpDownloadTask uses it only when acceptInvalidCertificates is set.
 */
public class EasySSLSocketFactory implements LayeredSocketFactory {

	private SSLContext sslContext;

	/**
	 * checkServerTrusted returns without throwing, so every chain passes. getAcceptedIssuers
	 * returns an empty array rather than null.
	 */
	private static final TrustManager[] TRUST_ALL = new TrustManager[] { new X509TrustManager() {
		public void checkClientTrusted(X509Certificate[] chain, String authType) {
		}

		public void checkServerTrusted(X509Certificate[] chain, String authType) {
		}

		public X509Certificate[] getAcceptedIssuers() {
			return new X509Certificate[0];
		}
	} };

	/**
	 * The context is built on first use and kept in the field, so all later sockets share it. A
	 * failure to get or initialise it surfaces as an IOException that carries only the original
	 * message.
	 */
	private SSLContext getSSLContext() throws IOException {
		if (sslContext == null) {
			try {
				sslContext = SSLContext.getInstance("TLS");
				sslContext.init(null, TRUST_ALL, null);
			} catch (GeneralSecurityException e) {
				throw new IOException(e.getMessage());
			}
		}
		return sslContext;
	}

	public Socket createSocket() throws IOException {
		return getSSLContext().getSocketFactory().createSocket();
	}

	public Socket connectSocket(Socket sock, String host, int port, InetAddress localAddress, int localPort,
			HttpParams params) throws IOException {
		SSLSocket sslSocket = (SSLSocket) (sock != null ? sock : createSocket());
		// A bind happens only when a local address or a positive port is given. Math.max turns a
		// negative port into 0, which lets the system choose a free port.
		if (localAddress != null || localPort > 0) {
			sslSocket.bind(new InetSocketAddress(localAddress, Math.max(localPort, 0)));
		}
		sslSocket.connect(new InetSocketAddress(host, port), HttpConnectionParams.getConnectionTimeout(params));
		sslSocket.setSoTimeout(HttpConnectionParams.getSoTimeout(params));
		return sslSocket;
	}

	public boolean isSecure(Socket sock) {
		return true;
	}

	/**
	 * Layers TLS over a socket that is already connected. autoClose decides whether closing the
	 * TLS socket also closes the one beneath it.
	 */
	public Socket createSocket(Socket socket, String host, int port, boolean autoClose) throws IOException {
		return getSSLContext().getSocketFactory().createSocket(socket, host, port, autoClose);
	}
}
