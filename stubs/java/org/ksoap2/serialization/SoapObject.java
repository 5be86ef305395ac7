/*
 * Stand-in for ksoap2's org.ksoap2.serialization.SoapObject, written from the app's callers:
 * a request (method name and parameters) or a parsed response element with child elements.
 */
package org.ksoap2.serialization;

import java.util.ArrayList;
import java.util.List;

public class SoapObject {
	final String m_strNamespace;
	final String m_strName;
	final List<String> m_lsName = new ArrayList<String>();
	final List<Object> m_lsValue = new ArrayList<Object>();

	public SoapObject(String strNamespace, String strName) {
		m_strNamespace = strNamespace;
		m_strName = strName;
	}

	public String getName() {
		return m_strName;
	}

	public SoapObject addProperty(String strName, Object objValue) {
		m_lsName.add(strName);
		m_lsValue.add(objValue);
		return this;
	}

	/**
	 * @brief the first property of that name, or null when there is none
	 */
	public Object getProperty(String strName) {
		// A missing name gives null here, where ksoap2's getProperty(String) throws a
		// RuntimeException.
		int i = m_lsName.indexOf(strName);
		return (i < 0) ? null : m_lsValue.get(i);
	}

	public Object getProperty(int iIndex) {
		return m_lsValue.get(iIndex);
	}

	public int getPropertyCount() {
		return m_lsValue.size();
	}

	public void getPropertyInfo(int iIndex, PropertyInfo objInfo) {
		objInfo.name = m_lsName.get(iIndex);
	}
}
