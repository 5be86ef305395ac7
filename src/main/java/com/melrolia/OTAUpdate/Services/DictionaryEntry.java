/*
 * A mutable generic key/value pair that the services use for decoded reply items and for request
 * conditions; the no-argument constructor leaves both fields null.
 */
package com.melrolia.OTAUpdate.Services;

import java.io.Serializable;

public class DictionaryEntry<T1, T2> implements Serializable {
	private static final long serialVersionUID = 1L;
	private T1 m_objKey;
	private T2 m_objValue;

	public DictionaryEntry() {}
	
	public DictionaryEntry(T1 objKey, T2 objValue) {
		m_objKey = objKey;
		m_objValue = objValue;
	}

	public void SetKey(T1 objKey) {
		m_objKey = objKey;
	}
	
	public T1 GetKey() {
		return m_objKey;
	}
	
	public void SetValue(T2 objValue) {
		m_objValue = objValue;
	}
	
	public T2 GetValue() {
		return m_objValue;
	}
	
	@Override
	public String toString() {
		// Prints only the value, or an empty string when the value is null.
		return (m_objValue != null) ? m_objValue.toString() : "";
	}
}
