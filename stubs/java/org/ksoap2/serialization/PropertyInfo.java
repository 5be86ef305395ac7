/*
 * Stand-in for ksoap2's org.ksoap2.serialization.PropertyInfo, written from the app's callers:
 * filled by SoapObject.getPropertyInfo with the property's element name.
 */
package org.ksoap2.serialization;

public class PropertyInfo {
	/**
	 * Only the name exists here; ksoap2's PropertyInfo also carries namespace, type and value.
	 */
	public String name;
}
