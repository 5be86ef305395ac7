/*
 * Stand-in for ksoap2's org.ksoap2.SoapEnvelope (the library does not ship with this project).
 * Written from the app's callers: only the members the app uses. See SoapSerializationEnvelope.
 */
package org.ksoap2;

/**
 * @brief base of the SOAP envelope: the version constant and the XML Schema namespace
 */
public class SoapEnvelope {
	public static final int VER11 = 110;

	public String xsd = "http://www.w3.org/2001/XMLSchema";

	/**
	 * iVersion is ignored here, while ksoap2 picks its env, enc, xsi and xsd namespaces by
	 * version.
	 */
	public SoapEnvelope(int iVersion) {
	}
}
