/*
 * Stand-in del form authenticator de JBoss, que el contenedor de esta prueba (Tomcat) no tiene:
 * guarda en la sesion, como j_exception, la excepcion de un login fallido, que LoginMBean muestra.
 */
import java.io.IOException;

import javax.security.auth.login.FailedLoginException;
import javax.servlet.Filter;
import javax.servlet.FilterChain;
import javax.servlet.FilterConfig;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServletRequest;

public class ExcepcionLoginFilter implements Filter {

	/**
	 * Si el forward a la pagina de login viene de un j_security_check fallido, guarda la excepcion en la sesion
	 */
	public void doFilter(ServletRequest req, ServletResponse resp, FilterChain chain) throws IOException, ServletException {
		String uri = (String) req.getAttribute("javax.servlet.forward.request_uri");
		// This always stores one fixed exception, while JBoss stores the exception the login
		// module threw.
		if (uri != null && uri.endsWith("/j_security_check")) {
			((HttpServletRequest) req).getSession().setAttribute("j_exception", new FailedLoginException("Password Incorrect/Password Required"));
		}
		chain.doFilter(req, resp);
	}

	public void init(FilterConfig config) {
	}

	public void destroy() {
	}
}
