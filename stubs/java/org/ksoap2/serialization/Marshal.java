/*
 * Stand-in for ksoap2's org.ksoap2.serialization.Marshal, written from the app's callers.
 * A Marshal registered with SoapSerializationEnvelope.addMapping writes request values of its class.
 */
package org.ksoap2.serialization;

import org.w3c.dom.Element;

/**
 * @brief writes one request value of a mapped class into its (already created) element
 */
public interface Marshal {
	/**
	 * ksoap2's Marshal writes to an XmlSerializer and also has readInstance and register; this one
	 * only writes into a DOM Element.
	 */
	void writeInstance(Element objElement, Object objValue, SoapSerializationEnvelope objEnvelope);
}
