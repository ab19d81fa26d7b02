/*
 * Drives a three-step login through JSF phase listeners, each acting only in the RENDER_RESPONSE
 * phase. A request arriving over plain http stores its target URL and server:port in the HTTP
 * session and is redirected to the secure login page. That page redirects to the SSO login page.
 * After SSO login, the JSESSIONIDSSO cookie is resent with path "/" and the user goes either to
 * the provisional access page or back to the stored URL. The stored session values are removed
 * when read, page paths come from context init parameters named in Constantes, and login error
 * text comes from the session's j_exception.
 */
package uy.lormera.imm.core.seguridad.web.mbean;

import java.io.IOException;
import java.util.Map;

import javax.faces.context.FacesContext;
import javax.faces.event.PhaseEvent;
import javax.faces.event.PhaseId;
import javax.servlet.http.Cookie;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.log4j.Logger;

import uy.lormera.imm.core.seguridad.web.Constantes;

public class LoginMBean {

	/** Nombre del key que se setea en la sesion */
	private static final String REDIRECT_LOGIN_KEY = "RedirectLogin";
	/**
	 * Session key for host:port alone, used only to build the absolute URL of the provisional
	 * access page.
	 */
	private static final String SERVER_AND_PORT_REDIRECT_LOGIN_KEY = "ServerAndPortRedirectLogin";
	
	/**
	 * Compared case-insensitively against incoming cookie names in setCookieSSO.
	 */
	private static final String JSESSIONIDSSO_COOKIE_NAME = "JSESSIONIDSSO";

	/**
	 * @uml.property  name="mensajeError"
	 */
	private String mensajeError = null;

	/**
	 * @uml.property  name="urlRedirectLogin"
	 */
	private String urlRedirectLogin;

	static Logger logger = Logger.getLogger(LoginMBean.class);

	/**
	 * Devuelve un mensaje de error en caso del produccion de una excepcion por
	 * login fallido
	 */
	private String obtenerMensajeError() {
		String msg = "";
		FacesContext fc = FacesContext.getCurrentInstance();
		Map<String, Object> sessionMap = fc.getExternalContext().getSessionMap();
		// The j_exception session attribute holds the exception of a failed login; when it is
		// absent the message stays empty, so the page shows no error.
		Exception ex = (Exception) sessionMap.get("j_exception");
		if (ex != null) {
			String msgException = ex.getMessage();
			// Two known login failure messages are mapped to Spanish texts; any other message is
			// shown as it comes.
			if (msgException.equalsIgnoreCase("Password Incorrect/Password Required"))
				msg = "Usuario y/o contraseña invalido";
			else if (msgException.equalsIgnoreCase("No matching username found in Roles"))
				msg = "Ud. no tiene autorizacion para realizar esta operacion";
			else
				msg = msgException;
		}
		return msg;
	}

	/**
	 * Permite guardar la URL en el caso que intenta ingresar sin estar logeado
	 */
	private void guardarUrlRedirectLogin() {
		FacesContext fc = FacesContext.getCurrentInstance();
		HttpServletRequest request = (HttpServletRequest) fc.getExternalContext().getRequest();
		// When the login page was reached by a forward, the forward attributes hold the URI and
		// query the user asked for; without a forwarded URI the target falls back to the context
		// root.
		Object requestUri = request.getAttribute("javax.servlet.forward.request_uri");
		String urlRedirectLoginSave = "http://" + request.getServerName() + ":" + Integer.toString(request.getServerPort()) + (requestUri != null ? requestUri : request.getContextPath() + "/");
		String queryString = (String) request.getAttribute("javax.servlet.forward.query_string");
		if (queryString != null && !queryString.equals("")) {
			urlRedirectLoginSave = urlRedirectLoginSave + "?" + queryString;
		}
		request.getSession().setAttribute(REDIRECT_LOGIN_KEY, urlRedirectLoginSave);
	}

	/**
	 * Devuelve el URL guardado en el caso que intenta ingresar sin estar logeado
	 */
	private String obtenerUrlRedirectLogin() {
		FacesContext fc = FacesContext.getCurrentInstance();
		Map<String, Object> sessionMap = fc.getExternalContext().getSessionMap();
		String url = (String) sessionMap.get(REDIRECT_LOGIN_KEY);
		// Removing the key makes the stored URL single-use: a second read in the same session
		// returns null.
		sessionMap.remove(REDIRECT_LOGIN_KEY);
		return url;
	}
	
	
	private void guardarServerAndPortRedirectLogin() {
		FacesContext fc = FacesContext.getCurrentInstance();
		HttpServletRequest request = (HttpServletRequest) fc.getExternalContext().getRequest();
		// Stored without scheme or path, for example srv:8080.
		String serverAndPortRedirectLoginSave = request.getServerName() + ":" + Integer.toString(request.getServerPort());
		request.getSession().setAttribute(SERVER_AND_PORT_REDIRECT_LOGIN_KEY, serverAndPortRedirectLoginSave);
	}

	/**
	 * Devuelve el servidor y puerto guardados en el caso que intenta ingresar sin estar logeado
	 */
	private String obtenerServerAndPortRedirectLogin() {
		FacesContext fc = FacesContext.getCurrentInstance();
		Map<String, Object> sessionMap = fc.getExternalContext().getSessionMap();
		String serverAndPort = (String) sessionMap.get(SERVER_AND_PORT_REDIRECT_LOGIN_KEY);
		sessionMap.remove(SERVER_AND_PORT_REDIRECT_LOGIN_KEY);
		return serverAndPort;
	}	
	
	private void setCookieSSO(){
		FacesContext fc = FacesContext.getCurrentInstance();
		HttpServletRequest request = (HttpServletRequest) fc.getExternalContext().getRequest();
		HttpServletResponse response = (HttpServletResponse)fc.getExternalContext().getResponse();
		Cookie[] cookies = request.getCookies();
		if (cookies != null) {
			for(int i=0; i < cookies.length; i++) {
				Cookie cookie = cookies[i];
				// Each JSESSIONIDSSO cookie sent by the browser is added back to the response with
				// path "/", so the browser sends it for every path on the host, not just this
				// application's.
				if (cookie.getName().equalsIgnoreCase(JSESSIONIDSSO_COOKIE_NAME)) {
					cookie.setPath("/");
					response.addCookie(cookie);
				}
			}
		} 
	}

	/**
	 * Redirecciona a la pagina de login seguro si el pedido llega por http
	 */
	public void beforePhaseRenderResponseLogin(PhaseEvent event) {
		if (event.getPhaseId() == PhaseId.RENDER_RESPONSE) {
			
			FacesContext fc = FacesContext.getCurrentInstance();
			HttpServletRequest request = (HttpServletRequest) fc.getExternalContext().getRequest();
			HttpServletResponse response = (HttpServletResponse)fc.getExternalContext().getResponse();
			
			// Guardo el URL al cual es redireccionado despues del login
			if (request.getScheme().equalsIgnoreCase("http")) {
				// Both values must be saved before the redirect, because the SSO step reads them
				// from the session on a later request.
				guardarUrlRedirectLogin();
				guardarServerAndPortRedirectLogin();
				try {
					String loginSeguroPageParam = fc.getExternalContext().getInitParameter(Constantes.NOMBRE_PARAM_LOGIN_SEGURO);
					if (loginSeguroPageParam == null) logger.error("Error parametro " + Constantes.NOMBRE_PARAM_LOGIN_SEGURO + " sin definir en el contexto de la aplicacion (web.xml)");
					String loginSeguroPage = request.getContextPath() + loginSeguroPageParam;
					response.sendRedirect(loginSeguroPage);
					// Stops JSF from rendering this view once the redirect has been sent.
					fc.responseComplete();
				} catch (IOException e) {
					logger.error("Error al hacer redirect para login", e);
				}
			}
		}
	}

	/**
	 * Redirecciona a la pagina de login por SSO
	 */
	public void beforePhaseRenderResponseLoginSeguro(PhaseEvent event) {
		if (event.getPhaseId() == PhaseId.RENDER_RESPONSE) {
						
			FacesContext fc = FacesContext.getCurrentInstance();
			HttpServletRequest request = (HttpServletRequest) fc.getExternalContext().getRequest();
			HttpServletResponse response = (HttpServletResponse)fc.getExternalContext().getResponse();
									
			// Aca ya estamos pasando por el canal seguro para el login. Vamos a loguear por SSO para dar acceso a la aplicacion
			try {
				// No scheme check here: any request rendering this page is sent on to the SSO
				// page.
				String loginSSOPageParam = fc.getExternalContext().getInitParameter(Constantes.NOMBRE_PARAM_LOGIN_SSO);
				if (loginSSOPageParam == null) logger.error("Error parametro " + Constantes.NOMBRE_PARAM_LOGIN_SSO + " sin definir en el contexto de la aplicacion (web.xml)");
				String loginSSOPage = request.getContextPath() + loginSSOPageParam;
				response.sendRedirect(loginSSOPage);
				fc.responseComplete();
			} catch (IOException e) {
				logger.error("Error al hacer redirect para RedirectLogin", e);
			}
		}
	}
	
	/**
	 * Redirecciona despues del logueo exitoso
	 */
	public void beforePhaseRenderResponseLoginSSO(PhaseEvent event) {
		if (event.getPhaseId() == PhaseId.RENDER_RESPONSE) {
						
			FacesContext fc = FacesContext.getCurrentInstance();
			HttpServletRequest request = (HttpServletRequest) fc.getExternalContext().getRequest();
			HttpServletResponse response = (HttpServletResponse)fc.getExternalContext().getResponse();
			
			// Runs before either redirect so the cookie header goes out with that response.
			setCookieSSO();
			
			// Los usuarios con acceso provisorio van a su pagina; el resto vuelve al URL guardado, o al inicio si no lo hay
			if (request.isUserInRole("AUX_ACCESOPROVISORIO")) {
				try {
					// The host:port saved on the http request sends the user back over http; if
					// none was saved, the redirect is relative and keeps the current host and
					// scheme.
					String serverAndPort = obtenerServerAndPortRedirectLogin();
					String accesoProvisorioPageParam = fc.getExternalContext().getInitParameter(Constantes.NOMBRE_PARAM_ACCESO_PROVISORIO);
					if (accesoProvisorioPageParam == null) logger.error("Error parametro " + Constantes.NOMBRE_PARAM_ACCESO_PROVISORIO + " sin definir en el contexto de la aplicacion (web.xml)");
					response.sendRedirect((serverAndPort != null ? "http://"+ serverAndPort : "") + request.getContextPath() + accesoProvisorioPageParam);
				} catch (IOException e) {
					logger.error("Error al hacer redirect para accesoProvisorio", e);
				}
			} else {
				try {	
					String urlRedirectLogin = obtenerUrlRedirectLogin();
					// Falls back to the context root when no URL was stored or it was already
					// consumed.
					response.sendRedirect(urlRedirectLogin != null ? urlRedirectLogin : request.getContextPath() + "/");
				} catch (IOException e) {
					logger.error("Error al hacer redirect para RedirectLogin", e);
				}
			}
			// Reached in both branches, including after a sendRedirect that threw.
			fc.responseComplete();
		}
	}

	/**
	 * @uml.property  name="mensajeError"
	 */
	public String getMensajeError() {
		// Recomputed on each call from the session, so the field only keeps the last result.
		mensajeError = obtenerMensajeError();
		return mensajeError;
	}

	/**
	 * @uml.property  name="mensajeError"
	 */
	public void setMensajeError(String mensajeError) {
	}

	/**
	 * @uml.property  name="urlRedirectLogin"
	 */
	public String getUrlRedirectLogin() {
		// Reading this property consumes the stored URL, so if a page reads it before the SSO
		// step, that step finds nothing and redirects to the context root.
		urlRedirectLogin = obtenerUrlRedirectLogin();
		return urlRedirectLogin;
	}

	/**
	 * Does nothing, like setMensajeError; both properties are derived from the session.
	 */
	public void setUrlRedirectLogin(String urlRedirectLogin) {
	}
}
