package it.eng.sinapsi.pm.services.client.filter;

import it.eng.sinapsi.pm.interfaces.beans.PMUserProfile;

import javax.servlet.http.HttpServletRequest;

/**
 * Decides, for each request, whether the profile loaded by PMFilter may reach the service. Any
 * error must give false, not an exception.
 */
public interface IPermissionHandler {
	/**
	 * 
	 * @param request la request di servizio
	 * @param profilo il profilo dell'utente che sta navigando
	 * 
	 * @return true se l'utente può accedere al servizio; 
	 * 			false in tutti gli altri casi (se l'utente non può accedere al servizio, o se si è
	 * 			verificato qualunque tipo di errore).
	 */
	public boolean isAuthorized(HttpServletRequest request, PMUserProfile profilo);

}
