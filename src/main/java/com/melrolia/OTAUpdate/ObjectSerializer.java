/*
 * Turns a Serializable into one line of Base64 text with Java object serialization, and turns such
 * text back into an object, so a value can be stored as a string and read back later.
 */
package com.melrolia.OTAUpdate;

import android.util.Base64;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;

/**
 * @brief keeps serializable objects (lists and arrays of DictionaryEntry) as text in
 *        SharedPreferences
 */
public class ObjectSerializer {
	/**
	 * @brief serialize an object to text
	 * 
	 * @return Base64 text of the object's serialized form, or null for null
	 */
	public static String serialize(Serializable obj) throws IOException {
		if (obj == null)
			return null;
		ByteArrayOutputStream objBytes = new ByteArrayOutputStream();
		ObjectOutputStream objOutput = new ObjectOutputStream(objBytes);
		objOutput.writeObject(obj);
		// Closing flushes the object stream's buffered data into the byte array; calling
		// toByteArray before this could give a truncated stream.
		objOutput.close();
		// deserialize decodes with the same NO_WRAP flag, so the text carries no line breaks.
		return Base64.encodeToString(objBytes.toByteArray(), Base64.NO_WRAP);
	}

	/**
	 * @brief read back an object that serialize wrote
	 * 
	 * @return the object, or null for null or empty text
	 */
	public static Object deserialize(String str) throws IOException, ClassNotFoundException {
		if (str == null || str.length() == 0)
			return null;
		// Text that is not Base64 or not an object stream throws here instead of giving null; a
		// class absent at runtime gives ClassNotFoundException.
		ObjectInputStream objInput = new ObjectInputStream(new ByteArrayInputStream(Base64.decode(str, Base64.NO_WRAP)));
		try {
			return objInput.readObject();
		} finally {
			objInput.close();
		}
	}
}
