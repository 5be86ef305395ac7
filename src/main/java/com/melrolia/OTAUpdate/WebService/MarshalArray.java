/*
 * Writes an object array as repeated child elements under the request element, naming every child
 * after the array's runtime type.
 */
package com.melrolia.OTAUpdate.WebService;

import org.ksoap2.serialization.Marshal;
import org.ksoap2.serialization.SoapSerializationEnvelope;
import org.w3c.dom.Element;

/**
 * @brief write a String[] or Long[] request value: one <string> or <long> child per item
 */
public class MarshalArray implements Marshal {
	@Override
	public void writeInstance(Element objElement, Object objValue, SoapSerializationEnvelope objEnvelope) {
		// Only Long[] gives "long"; every other Object[], such as Integer[], is written as
		// "string" items, and a primitive array fails the cast.
		String strItem = (objValue instanceof Long[]) ? "long" : "string";
		for (Object objItem : (Object[]) objValue)
			objEnvelope.writeProperty(objElement, strItem, objItem);
	}
}
