/*
 * Grants access only when the request's codServ parameter exactly matches the function code of
 * some permission in the user's profile; a missing or blank codServ, or a null permission array,
 * denies.
 */
package it.eng.sinapsi.pm.services.client.filter.support;

import it.eng.sinapsi.pm.interfaces.beans.PMPermission;
import it.eng.sinapsi.pm.interfaces.beans.PMUserProfile;
import it.eng.sinapsi.pm.services.client.filter.IPermissionHandler;

import javax.servlet.http.HttpServletRequest;

public class EngFrameworkPermissionHandler implements IPermissionHandler {	
	public EngFrameworkPermissionHandler() {
		super();
	}
	
	public boolean isAuthorized(HttpServletRequest request, PMUserProfile profile) {
		boolean result = false;
		
		String codServ = request.getParameter("codServ");
		
		if(codServ != null && !codServ.trim().equals("")){
			PMPermission[] permessi = profile.getPermissions();
			
			if(permessi != null){
				for(int i = 0; i < permessi.length; i++){
					// The untrimmed parameter is compared case-sensitively, so " A1" does not
					// match "A1".
					if(permessi[i].getFunctionCode().equals(codServ)){
						result = true;
						break;
					}
				}
			}
		}
		
		return result;
	}
}
