/*
 * Builds, for each key-value entry in array order, a SoapObject carrying Key and Value properties
 * and has the envelope write it as a DictionaryEntry child of the request element.
 */
package com.melrolia.OTAUpdate.WebService;

import com.melrolia.OTAUpdate.Services.DictionaryEntry;

import org.ksoap2.serialization.Marshal;
import org.ksoap2.serialization.SoapObject;
import org.ksoap2.serialization.SoapSerializationEnvelope;
import org.w3c.dom.Element;

/**
 * @brief write a DictionaryEntry[] request value: one <DictionaryEntry> child with <Key> and
 *        <Value> per item (a null item is written nil)
 */
public class MarshalDictionartEntry implements Marshal {
	@Override
	public void writeInstance(Element objElement, Object objValue, SoapSerializationEnvelope objEnvelope) {
		for (DictionaryEntry<?, ?> objEntry : (DictionaryEntry<?, ?>[]) objValue) {
			SoapObject objItem = null;
			if (objEntry != null)
				objItem = new SoapObject(objElement.getNamespaceURI(), "DictionaryEntry")
						.addProperty("Key", objEntry.GetKey()).addProperty("Value", objEntry.GetValue());
			objEnvelope.writeProperty(objElement, "DictionaryEntry", objItem);
		}
	}
}
