/*
 * Builds a request URL from composeSinapsiBaseUrl plus a permission flag written as true or false,
 * and passes it to contactSinapsi. getUserProfile returns whatever profile the inherited xmlReader
 * currently holds.
 */
package it.eng.sinapsi.pm.services.client;

import it.eng.sinapsi.pm.interfaces.beans.PMUserProfile;

import java.io.IOException;

public class HttpUserProfileReader extends SinapsiServerHttpConnector {

	public void readUserProfile(boolean readPermission) throws IOException {
		StringBuffer baseUrl = new StringBuffer();
		baseUrl.append(composeSinapsiBaseUrl());
		baseUrl.append("&permission=").append(readPermission);
		contactSinapsi(baseUrl.toString());
	}
	
	public PMUserProfile getUserProfile() {
		return xmlReader.getUserProfile();
	}
}
