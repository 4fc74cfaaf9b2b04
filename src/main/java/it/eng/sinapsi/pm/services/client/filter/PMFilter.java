package it.eng.sinapsi.pm.services.client.filter;

import edu.yale.its.tp.cas.client.CASReceipt;
import edu.yale.its.tp.cas.client.Util;
import edu.yale.its.tp.cas.proxy.ProxyTicketReceptor;

import it.eng.sinapsi.pm.interfaces.beans.PMUserProfile;
import it.eng.sinapsi.pm.services.client.HttpUserProfileReader;

import java.io.IOException;
import java.net.URLEncoder;

import javax.servlet.Filter;
import javax.servlet.FilterChain;
import javax.servlet.FilterConfig;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * 
 * Filtro la cui implementazione utilizza quella del CASFilter, e si occupa di
 * far contattare a SINAPSI il profilo utente. 
 * 
 * NB: il PMFilter non può funzionare da solo, serve il CASFilter a monte che fa la redirect sul cas.
 * <br>NB: considerare di modificare il mapping nel web.xml del CASFilter per evitare mapping
 * troppo generici. 
 * <br>NB: è necessario configurare un ProxyTicketReceptor.
 * 
 * <br>
 * Da web.xml:
 * <br>
 * <code>
 * <!-- Filter CAS -->
 <filter>
    <filter-name>PMFilter</filter-name>
    <filter-class>it.eng.sinapsi.pm.services.client.filter.PMFilter</filter-class><br>
    <!-- url di autenticazione centralizzata trail SINAPSI -->
    <init-param>
        <param-name>edu.yale.its.tp.cas.client.filter.loginUrl</param-name>
    </init-param>
    <init-param> <param-name>edu.yale.its.tp.cas.client.filter.validateUrl</param-name>
    </init-param> 
    <init-param><param-name>edu.yale.its.tp.cas.client.filter.serverName</param-name>
    </init-param> 
    <!-- service path esterni --> 
    <init-param><param-name>it.eng.sinapsi.pm.services.client.filter.userProfileUrl</param-name>
    </init-param> 
    <init-param> <param-name>it.eng.sinapsi.pm.services.client.filter.activationUrl</param-name>
    </init-param> 
    <init-param><param-name>it.eng.sinapsi.pm.services.client.filter.noAuthorizationUrl</param-name>
    </init-param>
    <!--URL Pagina di errore -->
     <init-param><param-name>it.eng.sinapsi.pm.services.client.filter.errorUrl</param-name> <param-value>https://${trust.machines}${project.context}/secure/errorPage.jsp</param-value>
     </init-param>
     
	  <param-name>it.eng.sinapsi.pm.services.client.filter.getPermissions</param-name>
      <param-value>true</param-value>
      </init-param>
       <!-- INIT PARAM PER IL CONTROLLO DELL'ACCESSO --> 
       <init-param> 
       <param-name>it.eng.sinapsi.pm.services.client.filter.applyPermissions</param-name>
	   <param-value>true</param-value> 
	   </init-param> 
	   <!-- PermissionHandler --> 
	   <init-param> 
	   <param-name>it.eng.sinapsi.pm.services.client.filter.applyPermissionsHandler</param-name>
	   <param-value>it.eng.sinapsi.pm.services.client.filter.support.EngFrameworkPermissionHandler
	   </param-value> 
	   </init-param> 
  	</filter>
</code>
 * @see CASFilter
 */
public class PMFilter implements Filter {
	private static Log log = LogFactory.getLog(PMFilter.class);

	// constants for init parameters
	/** URL del servizio di lettura profilo utente di SINAPSI */
	public static final String SINAPSI_USERPROFILE_PARAM = "it.eng.sinapsi.pm.services.client.filter.userProfileUrl";

	/** URL del servizio di redirect server-to-server per l'attivazione utente (SINAPSI) */
	public static final String SINAPSI_ACTIVATION_URL_PARAM = "it.eng.sinapsi.pm.services.client.filter.activationUrl";
	
	/** URL nel caso di utenza non autorizzata (alla chiamata applicativa) */
	public static final String NO_AUTHORIZATION_URL_PARAM = "it.eng.sinapsi.pm.services.client.filter.noAuthorizationUrl";
	
	/** URL di redirect nel caso in cui si verifichi qualche problema all'ottenimento del profilo utente (per qualunque motivo) */
	public static final String ERROR_URL_PARAM = "it.eng.sinapsi.pm.services.client.filter.errorUrl";
	
	/** Indica se eseguire il controllo di autorizzazione (per la richiesta corrente) */
	public static final String APPLY_PERMISSIONS_PARAM = "it.eng.sinapsi.pm.services.client.filter.applyPermissions";
	
	/** Indica se mandare o meno il flag di getPermissions alla chiamata  di SINAPSI */
	public static final String GET_PERMISSIONS_PARAM = "it.eng.sinapsi.pm.services.client.filter.getPermissions";
	
	/** Il permissionHanlder (classe full name) */
	public static final String APPLY_PERMISSION_HANDLER_PARAM = "it.eng.sinapsi.pm.services.client.filter.applyPermissionsHandler";
	/** Server name per la costruzione dei parametri RedirectUrl */
	public static final String SERVERNAME_INIT_PARAM = "edu.yale.its.tp.cas.client.filter.serverName";
	
	/**
	 * Session attribute that caches the profile read from SINAPSI. While it is present, later
	 * requests skip the remote read.
	 */
	public static final String USER_PROFILE = "it.eng.sinapsi.pm.services.client.filter.userProfile";
	
	private String userProfileUrl = null;
	private String activationUrl = null;
	private String noAuthUrl = null;
	private String errorUrl = null;
	private String applyPermissionsHandler = null;
	private String serverName = null;
	
	private boolean applyPermissions = false;
	/**
	 * Forced to true whenever applyPermissions is on, because the handler needs the permissions
	 * inside the profile.
	 */
	private boolean getPermissions = false;
	
	/**
	 * Stays null when applyPermissions is off or no handler class is configured. In both cases
	 * every request passes through.
	 */
	private IPermissionHandler ph = null;
	
	// responsabile del tracking del gateway
	private static final String CAS_FILTER_GATEWAYED = "edu.yale.its.tp.cas.client.filter.didGateway";

	/**
	 * default constructor.
	 */
	public PMFilter() {
		super();
	}
	
	/**
	 * A missing flag, or any value other than "true", reads as false. A handler class that cannot
	 * be loaded, cast or instantiated stops the filter with a ServletException.
	 */
	public void init(FilterConfig config) throws ServletException {
		String applyPerm;
		String getPerm;
		
		userProfileUrl = config.getInitParameter(SINAPSI_USERPROFILE_PARAM);
		activationUrl = config.getInitParameter(SINAPSI_ACTIVATION_URL_PARAM);
		noAuthUrl = config.getInitParameter(NO_AUTHORIZATION_URL_PARAM);
		errorUrl = config.getInitParameter(ERROR_URL_PARAM);
		serverName = config.getInitParameter(SERVERNAME_INIT_PARAM);
		applyPermissionsHandler = config.getInitParameter(APPLY_PERMISSION_HANDLER_PARAM);
		applyPerm = config.getInitParameter(APPLY_PERMISSIONS_PARAM);
		// Boolean.valueOf ignores case, so "TRUE" also enables the check.
		applyPermissions = applyPerm != null && Boolean.valueOf(applyPerm).booleanValue();
		
		if(applyPermissions){
			// vuol dire che per la chiamata corrente applicherò anche il CH, e quindi 
			// bisogna mandare i permessi.
			getPermissions = true;
		
			try {
				// With no handler class name, ph stays null and the check is skipped at request
				// time even though applyPermissions is on.
				if(applyPermissionsHandler != null)
					ph = (IPermissionHandler) Class.forName(applyPermissionsHandler).newInstance();
			} catch (Exception e) {
				String error = "Impossibile istanziare il PermissionHandler: " + applyPermissionsHandler;
				log.fatal(error, e);
				throw new ServletException(error, e);
			}
		}else{
			// in questo caso considero l'altro parametro (se specificato)
			getPerm = config.getInitParameter(GET_PERMISSIONS_PARAM);
			// The getPermissions parameter is honoured only when applyPermissions is off.
			getPermissions = getPerm != null && Boolean.valueOf(getPerm).booleanValue();
		}
		
		log.info("PM Filter inizializzato correttamente.");
	}
	
	
	/**
	 * Performs filtering task for this filter.
	 * @param request servlet request
	 * @param response servlet response
	 * @param chain filter chain
	 *
	 * @exception IOException if an input/output error occurs
	 * @exception ServletException if a servlet error occurs
	 */
	public void doFilter(ServletRequest request, ServletResponse response, FilterChain chain)
			throws IOException, ServletException {
		// Any Throwable goes to the error page when errorUrl is set. Otherwise IOException and
		// ServletException are rethrown as they are, and anything else is wrapped.
		try{
			internalDoFilter(request, response, chain);
		}catch(Throwable t){
			log.fatal("ERRORE GRAVE NELL'ESECUZIONE DEL PM-FILTER", t);
			
			if(errorUrl == null){
				if(t instanceof IOException)
					throw (IOException)t;
				if(t instanceof ServletException)
					throw (ServletException)t;
				
				throw new ServletException("ERRORE GRAVE NELL'ESECUZIONE DEL PM-FILTER", t);
			}else{
				log.info("Redirezione alla pagina di errore: " + errorUrl);
				// No reader is passed here, so only the exception message goes into the query.
				redirectToErrorPage((HttpServletResponse)response, null, t);
			}
		}
	}

	private void internalDoFilter(ServletRequest request, ServletResponse response, FilterChain chain)
			throws IOException, ServletException {
		log.trace("In PMFilter.doFilter()...");
		
		if(!(request instanceof HttpServletRequest) || !(response instanceof HttpServletResponse)){
			log.fatal("PMFilter protegge solo risorse di tipo HTTP! Nessuna operazione!");
			throw new ServletException("PMFilter protegge solo risorse di tipo HTTP!");
		}
		
		// getSession() creates a session if none exists. The CAS receipt is expected there, stored
		// by the CASFilter running earlier in the chain.
		HttpSession session = ((HttpServletRequest) request).getSession();		
		CASReceipt cr = (CASReceipt) session.getAttribute("edu.yale.its.tp.cas.client.filter.receipt");
		
		// Without a receipt, nothing is written to the response and the chain is not continued.
		if(cr == null){
			// impossibile continuare!!!
			log.fatal("Autenticazione non avvenuta! Chiamata bloccata!");
			return;
		}
		
		// The profile is read from SINAPSI once per session; later requests reuse the cached copy.
		PMUserProfile user = (PMUserProfile) session.getAttribute(USER_PROFILE);
		
		if(user == null){
			log.info("Lettura da SINAPSI del profilo utente: " + cr.getUserName() + " ...");
			
			HttpUserProfileReader upr = readUserProfile((HttpServletRequest) request, cr);
			// On a SINAPSI error the request stops. It is redirected to the error page with the
			// code and message, or fails with a ServletException when errorUrl is unset.
			if(!upr.isResponseSuccessful()){
				String error = 
					"Errore durante la lettura del profilo utente.\n" +
					" SINAPSI ha restituito il seguente errore:\n" 
						+ upr.getErrorCode() + " - " + upr.getErrorMessage();
				log.error(error);
				
				if(errorUrl != null){
					// lascio fare a lui...
					log.info("Redirezione alla pagina di errore: " + errorUrl);
					redirectToErrorPage((HttpServletResponse)response, upr, null);
					return;
				}else{
					throw new ServletException(error);
				}
							
			}else{
				user = upr.getUserProfile();
				log.trace("Lettura del profilo utente avvenuta con successo.");					
			}
			
			// An inactive account's profile is not cached, so each request reads it again until
			// activation has happened.
			if(activationUrl != null && !user.isAccountActivated()){
				// redirect server-to-server per l'autenticazione e l'attivazione...
				log.info("Utente: " + cr.getUserName() + " non attivato. Redirigo a: " + activationUrl);
				redirectToActivation((HttpServletResponse) response, cr.getUserName(), (HttpServletRequest)request);				
				
				return;
			}
			
			session.setAttribute(USER_PROFILE, user);
			log.info("Profilo utente: " + cr.getUserName() + " inserito in sessione.");
		}
		
		// At this point user comes either from the session or from a successful, activated read.
		if(applyPermissions && ph != null){
			// se mi hanno richiesto l'applicazione dei permessi ...
			if(ph.isAuthorized((HttpServletRequest)request, user)){
				log.trace("Utente autorizzato. Lascio passare.");
				chain.doFilter(request, response);
				return;
			}else{
				// utente non autorizzato: rispondo in base alla configurazione	...
				log.info("Utente NON autorizzato. Chiamata bloccata!");
				
				// With no noAuthUrl, the request is blocked with whatever empty response the
				// container sends.
				if(noAuthUrl != null){
					log.info("Redirigo a: " + noAuthUrl);
					
					redirectToNoAuthorization((HttpServletResponse) response);
				}
				
				return;
			}
		}else{
			log.trace("Applicazione dei permessi disattiva: lascio passare.");
			
			chain.doFilter(request, response);			
		}		
	}


	public void destroy() {		
	}
	
	private void redirectToActivation(HttpServletResponse response, String username, HttpServletRequest request) throws IOException, ServletException{
		// redirigo al servizio di autenticazione di SINAPSI...
		String url = 
			normalizeUrl(activationUrl) +  
					"REDIRECT_SERVICE=" + 
					Util.getService(request, serverName);
		
		response.sendRedirect(url);
	}
	
	private void redirectToNoAuthorization(HttpServletResponse response) throws IOException { 
		if (noAuthUrl != null) {
			String url = normalizeUrl(noAuthUrl);
			response.sendRedirect(url);
		}
	}
	
	/**
	 * upr and t may each be null. Parameters are UTF-8 encoded, and "&" is added only after the
	 * first one. String.valueOf turns a null message into "null".
	 */
	private void redirectToErrorPage(HttpServletResponse response, HttpUserProfileReader upr, Throwable t) throws IOException { 
		String url = normalizeUrl(errorUrl);
		
		boolean first = true;
		
		if(upr != null){
			url += "errocode=" + URLEncoder.encode(String.valueOf(upr.getErrorCode()), "UTF-8") + 
				"&errormessage=" + URLEncoder.encode(String.valueOf(upr.getErrorMessage()), "UTF-8");
			first = false;
		}
		if(t != null){
			if(!first)
				url += "&";
			url += "exceptionmsg=" + URLEncoder.encode(String.valueOf(t.getMessage()), "UTF-8");
		}
		
		response.sendRedirect(url);
	}
	
	/**
	 * Obtains a proxy ticket for userProfileUrl from the receipt's PGT IOU, then asks for the
	 * permissions too when getPermissions is set.
	 */
	private HttpUserProfileReader readUserProfile(HttpServletRequest request, CASReceipt cr) throws IOException {
		HttpUserProfileReader upr = new HttpUserProfileReader();
		
		upr.setSinapsiUrl(userProfileUrl);
		String proxyTicket = ProxyTicketReceptor.getProxyTicket(cr.getPgtIou(), userProfileUrl);
		upr.setProxyTicket(proxyTicket);
		upr.readUserProfile(getPermissions);		
	
		return upr;		
	}
	
	/**
	 * Readies a URL for one more parameter: "a/b" becomes "a/b?", and "a/b?x=1" becomes
	 * "a/b?x=1&". A null url throws NullPointerException.
	 */
	private String normalizeUrl(String url){
		if(url.indexOf('?') != -1){
			// se lo posso trovare, vuol dire che dovrò mettere un &
			return url + "&";
		}else{
			// altrimenti lo posso supporre come se fosse la prima occorrenza
			return url + "?";
		}
	}

}
