package it.eng.sinapsi.pm.services.client;

import edu.yale.its.tp.cas.util.SecureURL;

import java.io.IOException;

/**
 * Base of the SINAPSI clients: calls a SINAPSI URL (https only) with a CAS proxy ticket and reads
 * the answer with an XMLProtocolReader.
 */
public class SinapsiServerHttpConnector {

	protected XMLProtocolReader xmlReader = new XMLProtocolReader();

	private String sinapsiUrl;
	private String proxyTicket;

	public void setSinapsiUrl(String sinapsiUrl) {
		this.sinapsiUrl = sinapsiUrl;
	}

	public void setProxyTicket(String proxyTicket) {
		this.proxyTicket = proxyTicket;
	}

	/**
	 * The SINAPSI URL with the proxy ticket as its "ticket" query parameter.
	 */
	protected String composeSinapsiBaseUrl() {
		return sinapsiUrl + (sinapsiUrl.indexOf('?') != -1 ? "&" : "?") + "ticket=" + proxyTicket;
	}

	/**
	 * Gets the URL over https and parses the whole body.
	 */
	protected void contactSinapsi(String url) throws IOException {
		xmlReader.parseResponse(SecureURL.retrieve(url));
	}

	public boolean isResponseSuccessful() {
		return xmlReader.isResponseSuccessful();
	}

	public String getErrorCode() {
		return xmlReader.getErrorCode();
	}

	public String getErrorMessage() {
		return xmlReader.getErrorMessage();
	}
}
