/*
 * Exercises LoginMBean's three render-response phase listeners and its two getters against the
 * MyFaces mock JSF and servlet objects. Each test prepares session attributes, cookies, roles or
 * servlet init parameters, calls one listener with an event built by fase, and then checks the
 * session, the Location header or the cookies on the mock response. The request prepared in
 * configurar looks like a forward to /seguridad/index.jsf?x=1. The session attributes
 * RedirectLogin and ServerAndPortRedirectLogin carry the saved destination from the plain login
 * step to the SSO step.
 */
package uy.lormera.imm.core.seguridad.web.mbean;

import static org.junit.Assert.*;

import java.util.ArrayList;
import java.util.List;

import javax.faces.event.PhaseEvent;
import javax.faces.event.PhaseId;
import javax.security.auth.login.FailedLoginException;
import javax.servlet.http.Cookie;

import org.apache.log4j.AppenderSkeleton;
import org.apache.log4j.Level;
import org.apache.log4j.Logger;
import org.apache.log4j.spi.LoggingEvent;
import org.apache.myfaces.test.base.junit4.AbstractJsfTestCase;
import org.apache.myfaces.test.mock.MockHttpServletRequest;
import org.junit.Before;
import org.junit.Test;

import uy.lormera.imm.core.seguridad.web.Constantes;

public class LoginMBeanTest extends AbstractJsfTestCase {

	/**
	 * Expected full URL that the bean rebuilds from the forward attributes set in configurar
	 * together with the request's scheme, host and port.
	 */
	private static final String URL = "http://localhost:8080/seguridad/index.jsf?x=1";

	/**
	 * JUnit creates a new test instance per test method, so each test gets a fresh bean.
	 */
	private LoginMBean bean = new LoginMBean();

	@Before
	public void configurar() {
		// Every relative Location asserted below starts with this context path, for example
		// /seguridad plus /loginSeguro.jsf.
		request.setContextPath("/seguridad");
		request.setAttribute("javax.servlet.forward.request_uri", "/seguridad/index.jsf");
		request.setAttribute("javax.servlet.forward.query_string", "x=1");
	}

	private PhaseEvent fase(PhaseId phaseId) {
		return new PhaseEvent(facesContext, phaseId, lifecycle);
	}

	@Test
	public void loginPorHttpGuardaUrlYRedirigeAlLoginSeguro() {
		servletContext.addInitParameter(Constantes.NOMBRE_PARAM_LOGIN_SEGURO, "/loginSeguro.jsf");
		// Over plain http the bean stores the original URL and the host:port in the session, then
		// redirects to the secure-login parameter prefixed by the context path.
		bean.beforePhaseRenderResponseLogin(fase(PhaseId.RENDER_RESPONSE));
		assertEquals(URL, session.getAttribute("RedirectLogin"));
		assertEquals("localhost:8080", session.getAttribute("ServerAndPortRedirectLogin"));
		assertEquals("/seguridad/loginSeguro.jsf", response.getHeader("Location"));
	}

	@Test
	public void loginPorHttpsNoGuardaNiRedirige() {
		// Swaps in a request that reports https, so the bean must neither store the URL nor
		// redirect.
		externalContext.setRequest(new MockHttpServletRequest(session) {
			public String getScheme() {
				return "https";
			}
		});
		bean.beforePhaseRenderResponseLogin(fase(PhaseId.RENDER_RESPONSE));
		assertNull(session.getAttribute("RedirectLogin"));
		assertNull(response.getHeader("Location"));
	}

	@Test
	public void loginSeguroRedirigeAlLoginSSO() {
		servletContext.addInitParameter(Constantes.NOMBRE_PARAM_LOGIN_SSO, "/loginSSO.jsf");
		bean.beforePhaseRenderResponseLoginSeguro(fase(PhaseId.RENDER_RESPONSE));
		assertEquals("/seguridad/loginSSO.jsf", response.getHeader("Location"));
	}

	@Test
	public void loginSSOVuelveAlUrlGuardadoConLaCookieSSO() {
		session.setAttribute("RedirectLogin", URL);
		request.addCookie(new Cookie("JSESSIONID", "1"));
		request.addCookie(new Cookie("JSESSIONIDSSO", "2"));
		bean.beforePhaseRenderResponseLoginSSO(fase(PhaseId.RENDER_RESPONSE));
		assertEquals(URL, response.getHeader("Location"));
		// Only the SSO cookie is written back, and its path "/" makes it visible outside
		// /seguridad.
		assertEquals(1, response.getCookies().size());
		assertEquals("/", response.getCookie("JSESSIONIDSSO").getPath());
	}

	@Test
	public void loginSSOLlevaAlAccesoProvisorio() {
		servletContext.addInitParameter(Constantes.NOMBRE_PARAM_ACCESO_PROVISORIO, "/accesoProvisorio.jsf");
		session.setAttribute("ServerAndPortRedirectLogin", "servidor:80");
		request.addUserRole("AUX_ACCESOPROVISORIO");
		bean.beforePhaseRenderResponseLoginSSO(fase(PhaseId.RENDER_RESPONSE));
		assertEquals("http://servidor:80/seguridad/accesoProvisorio.jsf", response.getHeader("Location"));
	}

	@Test
	public void loginSSOSinUrlGuardadoVaAlInicio() {
		bean.beforePhaseRenderResponseLoginSSO(fase(PhaseId.RENDER_RESPONSE));
		// With nothing saved in the session, the fallback is the context root.
		assertEquals("/seguridad/", response.getHeader("Location"));
	}

	@Test
	public void loginSSOAccesoProvisorioSinServidorGuardado() {
		servletContext.addInitParameter(Constantes.NOMBRE_PARAM_ACCESO_PROVISORIO, "/accesoProvisorio.jsf");
		request.addUserRole("AUX_ACCESOPROVISORIO");
		bean.beforePhaseRenderResponseLoginSSO(fase(PhaseId.RENDER_RESPONSE));
		// Without a stored server and port, the provisional-access Location stays relative to the
		// context.
		assertEquals("/seguridad/accesoProvisorio.jsf", response.getHeader("Location"));
	}

	@Test
	public void mensajeErrorSegunLaExcepcionDelLogin() {
		// Without j_exception the message is empty; two known messages map to fixed texts, and any
		// other message is shown unchanged.
		assertEquals("", bean.getMensajeError());
		session.setAttribute("j_exception", new FailedLoginException("Password Incorrect/Password Required"));
		assertEquals("Usuario y/o contraseña invalido", bean.getMensajeError());
		session.setAttribute("j_exception", new FailedLoginException("No matching username found in Roles"));
		assertEquals("Ud. no tiene autorizacion para realizar esta operacion", bean.getMensajeError());
		session.setAttribute("j_exception", new FailedLoginException("Cuenta bloqueada"));
		assertEquals("Cuenta bloqueada", bean.getMensajeError());
	}

	@Test
	public void urlRedirectLoginSeDaUnaSolaVez() {
		session.setAttribute("RedirectLogin", URL);
		assertEquals(URL, bean.getUrlRedirectLogin());
		// The first read removes the attribute, so a second read returns null.
		assertNull(bean.getUrlRedirectLogin());
	}

	@Test
	public void otraFaseNoHaceNada() {
		session.setAttribute("RedirectLogin", URL);
		// Any phase other than RENDER_RESPONSE must leave both the session and the response
		// untouched.
		bean.beforePhaseRenderResponseLogin(fase(PhaseId.RESTORE_VIEW));
		bean.beforePhaseRenderResponseLoginSeguro(fase(PhaseId.RESTORE_VIEW));
		bean.beforePhaseRenderResponseLoginSSO(fase(PhaseId.RESTORE_VIEW));
		assertEquals(URL, session.getAttribute("RedirectLogin"));
		assertNull(response.getHeader("Location"));
	}

	@Test
	public void parametroFaltanteSeRegistraComoError() {
		final List<LoggingEvent> eventos = new ArrayList<LoggingEvent>();
		// Collects every event logged through LoginMBean's logger so the test can inspect the
		// first one.
		Logger.getLogger(LoginMBean.class).addAppender(new AppenderSkeleton() {
			protected void append(LoggingEvent evento) {
				eventos.add(evento);
			}

			public void close() {
			}

			public boolean requiresLayout() {
				return false;
			}
		});
		// The SSO parameter is not configured here, so an ERROR naming that parameter is expected.
		bean.beforePhaseRenderResponseLoginSeguro(fase(PhaseId.RENDER_RESPONSE));
		assertEquals(Level.ERROR, eventos.get(0).getLevel());
		assertTrue(eventos.get(0).getRenderedMessage().contains(Constantes.NOMBRE_PARAM_LOGIN_SSO));
	}
}
