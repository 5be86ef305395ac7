/*
 * Stand-in for ksoap2's org.ksoap2.serialization.SoapPrimitive, written from the app's callers:
 * the text of a response element that has no xsi:type and no child elements.
 */
package org.ksoap2.serialization;

import java.io.Serializable;

public class SoapPrimitive implements Serializable {
	private static final long serialVersionUID = 1L;
	private final String m_strValue;

	/**
	 * Package-private and value-only, unlike ksoap2's public (namespace, name, value) constructor.
	 */
	SoapPrimitive(String strValue) {
		m_strValue = strValue;
	}

	@Override
	public String toString() {
		return m_strValue;
	}
}
