/*
 * Checks that the handler authorizes a request only when its codServ parameter exactly matches,
 * case included, one of the profile's permission codes. A null, blank or differently cased code,
 * or a profile without permissions, is refused.
 */
package it.eng.sinapsi.pm.services.client.filter.support;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.when;

import it.eng.sinapsi.pm.interfaces.beans.PMPermission;
import it.eng.sinapsi.pm.interfaces.beans.PMUserProfile;

import javax.servlet.http.HttpServletRequest;

import org.junit.Test;

public class EngFrameworkPermissionHandlerTest {

	private final EngFrameworkPermissionHandler handler = new EngFrameworkPermissionHandler();

	@Test
	public void onlyACodServAmongThePermissionCodesPasses() {
		PMUserProfile profile = new PMUserProfile();
		profile.setPermissions(new PMPermission[] { permission("SERV1"), permission("SERV2") });

		assertTrue(handler.isAuthorized(request("SERV2"), profile));
		assertFalse(handler.isAuthorized(request(null), profile));
		assertFalse(handler.isAuthorized(request("  "), profile));
		assertFalse(handler.isAuthorized(request("serv1"), profile));
		// A fresh PMUserProfile has no permissions set, and this must give false rather than
		// throw.
		assertFalse(handler.isAuthorized(request("SERV1"), new PMUserProfile()));
	}

	private static PMPermission permission(String code) {
		PMPermission permission = new PMPermission();
		permission.setFunctionCode(code);
		return permission;
	}

	private static HttpServletRequest request(String codServ) {
		HttpServletRequest request = mock(HttpServletRequest.class);
		// Only codServ is stubbed; any other parameter reads as null.
		when(request.getParameter("codServ")).thenReturn(codServ);
		return request;
	}
}
