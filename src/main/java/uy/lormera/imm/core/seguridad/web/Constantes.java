/*
 * Holds the names of context init parameters that LoginMBean reads to find the secure login page,
 * the SSO login page and the provisional access page paths.
 */
package uy.lormera.imm.core.seguridad.web;

public class Constantes {

	/**
	 * @uml.property  name="NOMBRE_PARAM_LOGIN_SEGURO"
	 */
	public final static String NOMBRE_PARAM_LOGIN_SEGURO = "uy.lormera.imm.core.seguridad.paginaLoginSeguro";

	/**
	 * @uml.property  name="NOMBRE_PARAM_LOGIN_SSO"
	 */
	public final static String NOMBRE_PARAM_LOGIN_SSO = "uy.lormera.imm.core.seguridad.paginaLoginSSO";

	/**
	 * @uml.property  name="NOMBRE_PARAM_ACCESO_PROVISORIO"
	 */
	public final static String NOMBRE_PARAM_ACCESO_PROVISORIO = "uy.lormera.imm.core.seguridad.paginaAccesoProvisorio";

}
