/*
 * Writes a two-level table: each row of the outer array becomes one ArrayOfDictionaryEntry child,
 * and the envelope writes each row according to its type.
 */
package com.melrolia.OTAUpdate.WebService;

import org.ksoap2.serialization.Marshal;
import org.ksoap2.serialization.SoapSerializationEnvelope;
import org.w3c.dom.Element;

/**
 * @brief write a DictionaryEntry[][] request value: one <ArrayOfDictionaryEntry> child per row,
 *        each written by MarshalDictionartEntry
 */
public class MarshalArrayDictionartEntry implements Marshal {
	@Override
	public void writeInstance(Element objElement, Object objValue, SoapSerializationEnvelope objEnvelope) {
		// An empty outer array writes no children.
		for (Object objRow : (Object[]) objValue)
			objEnvelope.writeProperty(objElement, "ArrayOfDictionaryEntry", objRow);
	}
}
