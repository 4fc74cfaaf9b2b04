/*
 * Unit tests of PMFilter with Mockito mocks for the request, session, response and chain,
 * configured through a FilterConfig backed by a map. They check three things: a request with no
 * CAS receipt in the session never reaches the chain; a permission handler class that cannot be
 * loaded makes init fail; and an unreachable SINAPSI server either propagates the IOException or
 * redirects to the error URL.
 */
package it.eng.sinapsi.pm.services.client.filter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;
import static org.mockito.ArgumentMatchers.any;
import static org.mockito.ArgumentMatchers.anyString;
import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.never;
import static org.mockito.Mockito.verify;
import static org.mockito.Mockito.when;

import edu.yale.its.tp.cas.client.CASReceipt;

import java.io.IOException;
import java.net.ServerSocket;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.Map;

import javax.servlet.FilterChain;
import javax.servlet.FilterConfig;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import org.junit.Test;

public class PMFilterTest {

	private final HttpSession session = mock(HttpSession.class);
	private final HttpServletRequest request = mock(HttpServletRequest.class);
	private final HttpServletResponse response = mock(HttpServletResponse.class);
	private final FilterChain chain = mock(FilterChain.class);

	/**
	 * Every request returns the same mocked session, whose attributes are null unless stubbed, so
	 * by default no receipt is present.
	 */
	public PMFilterTest() {
		when(request.getSession()).thenReturn(session);
	}

	@Test
	public void requestWithoutCasReceiptIsNotContinued() throws Exception {
		filter(new HashMap<>()).doFilter(request, response, chain);
		verify(chain, never()).doFilter(any(), any());
	}

	@Test
	public void handlerThatCannotBeLoadedStopsInit() {
		Map<String, String> params = new HashMap<>();
		params.put(PMFilter.APPLY_PERMISSIONS_PARAM, "true");
		params.put(PMFilter.APPLY_PERMISSION_HANDLER_PARAM, "it.eng.NoSuchHandler");
		assertThrows(ServletException.class, () -> filter(params));
	}

	@Test
	public void unreachableSinapsiGoesToErrorUrlOrComesOut() throws Exception {
		int closedPort;
		// Binds a free port and closes it at once, so the profile URL points at a port that almost
		// surely refuses connections.
		try (ServerSocket socket = new ServerSocket(0)) {
			closedPort = socket.getLocalPort();
		}
		CASReceipt receipt = new CASReceipt();
		receipt.setUserName("mrossi");
		receipt.setPgtIou("PGTIOU-none");
		when(session.getAttribute("edu.yale.its.tp.cas.client.filter.receipt")).thenReturn(receipt);
		Map<String, String> params = new HashMap<>();
		params.put(PMFilter.SINAPSI_USERPROFILE_PARAM, "https://localhost:" + closedPort + "/profile");

		// Without an error URL, the connection failure comes out of doFilter; its message is
		// reused below to build the expected redirect.
		IOException e = assertThrows(IOException.class, () -> filter(params).doFilter(request, response, chain));

		params.put(PMFilter.ERROR_URL_PARAM, "http://app/error.html");
		filter(params).doFilter(request, response, chain);
		// With an error URL set, the same failure becomes a redirect carrying the UTF-8-encoded
		// message as exceptionmsg, and the chain is still not continued.
		verify(response).sendRedirect("http://app/error.html?exceptionmsg=" + URLEncoder.encode(e.getMessage(), "UTF-8"));
		verify(chain, never()).doFilter(any(), any());
	}

	private static PMFilter filter(Map<String, String> params) throws ServletException {
		FilterConfig config = mock(FilterConfig.class);
		// Parameters missing from the map read as null, as FilterConfig gives for an init
		// parameter that is not set.
		when(config.getInitParameter(anyString())).thenAnswer(call -> params.get(call.getArgument(0)));
		PMFilter filter = new PMFilter();
		filter.init(config);
		return filter;
	}
}
