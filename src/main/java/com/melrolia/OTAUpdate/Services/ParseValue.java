/*
 * Turns service replies into DictionaryEntry arrays, string arrays, Long arrays and two-level
 * DictionaryEntry arrays. Each parser sizes its result from the top object's property count and
 * fills it by index. On any failure the catch block replaces the whole array, so a failed element
 * never leaves a shortened result.
 */
package com.melrolia.OTAUpdate.Services;

import org.ksoap2.serialization.PropertyInfo;
import org.ksoap2.serialization.SoapObject;
import org.ksoap2.serialization.SoapPrimitive;

/**
 * Converts ksoap2 response objects into arrays. Null input, or a plain value in place of an
 * object, gives an empty array, and if any element throws, everything parsed so far is dropped
 * and an empty array is returned.
 */
public class ParseValue {
	@SuppressWarnings("unchecked")
	public static <T1, T2> DictionaryEntry<T1, T2> [] ParseDictionaryEntryArray(Object objValue) {
		SoapObject objSoap = (objValue instanceof SoapObject) ? (SoapObject)objValue : null;
		int iCount = (objSoap != null) ? objSoap.getPropertyCount() : 0;
		DictionaryEntry<T1, T2> [] objResult = new DictionaryEntry[iCount];
		try {
			SoapObject objCurrent = null;
			for (int i = 0; i < iCount; i ++) {
				// Each element must itself be a SoapObject; a plain value throws
				// ClassCastException and empties the result.
				objCurrent = (SoapObject)objSoap.getProperty(i);
				objResult[i] = new DictionaryEntry<T1, T2>();
				for (int j = 0; j < objCurrent.getPropertyCount(); j ++) {
					PropertyInfo objInfo = new PropertyInfo();
					objCurrent.getPropertyInfo(j, objInfo);
					// Names are matched exactly and case-sensitively, and other properties are
					// ignored. If Key or Value repeats, the later one wins, and a missing one
					// stays null; e.g. {Key: "Url", Value: "x", Extra: 1} gives the pair Url/x.
					if (objInfo.name.compareTo("Key") == 0) {
						// The cast is unchecked and erased, so no type check happens here; a
						// mismatch only shows up where the caller reads the entry.
						objResult[i].SetKey((T1)objCurrent.getProperty(j));
					}
					else if (objInfo.name.compareTo("Value") == 0) {
						objResult[i].SetValue((T2)objCurrent.getProperty(j));
					}
				}
			}
		}
		catch (Exception ex) {
			ex.printStackTrace();
			objResult = new DictionaryEntry[0];
		}
		return objResult;
	}

	public static String [] ParseStringArray(Object objValue) {
		SoapObject objSoap = (objValue instanceof SoapObject) ? (SoapObject)objValue : null;
		int iCount = (objSoap != null) ? objSoap.getPropertyCount() : 0;
		String [] objResult = new String[iCount];
		try {
			for (int i = 0; i < iCount; i ++) {
				objResult[i] = ((SoapPrimitive)objSoap.getProperty(i)).toString();
			}
		}
		catch (Exception ex) {
			ex.printStackTrace();
			objResult = new String[0];
		}
		return objResult;
	}
	
	public static Long [] ParseLongArray(Object objValue) {
		SoapObject objSoap = (objValue instanceof SoapObject) ? (SoapObject)objValue : null;
		int iCount = (objSoap != null) ? objSoap.getPropertyCount() : 0;
		Long [] objResult = new Long[iCount];
		try {
			for (int i = 0; i < iCount; i ++) {
				// Parses each value's text as a decimal long, e.g. "42" gives 42; text such as
				// "4.2" or "abc" throws NumberFormatException and empties the result.
				objResult[i] = Long.parseLong(((SoapPrimitive)objSoap.getProperty(i)).toString());
			}
		}
		catch (Exception ex) {
			ex.printStackTrace();
			objResult = new Long[0];
		}
		return objResult;
	}

	@SuppressWarnings("unchecked")
	public static <T1, T2> DictionaryEntry<T1, T2> [][] ParseDictionaryEntryArrayArray(Object objValue) {
		SoapObject objSoap = (objValue instanceof SoapObject) ? (SoapObject)objValue : null;
		int iCount = (objSoap != null) ? objSoap.getPropertyCount() : 0;
		// Rows stay null until filled, and each row's length comes from its own property count, so
		// rows can differ in length.
		DictionaryEntry<T1, T2> [][] objResult = new DictionaryEntry[iCount][];
		try {
			SoapObject objCurrent = null;
			for (int i = 0; i < iCount; i ++) {
				objCurrent = (SoapObject)objSoap.getProperty(i);
				int iFieldCount = objCurrent.getPropertyCount();
				objResult[i] = new DictionaryEntry[iFieldCount];
				
				SoapObject objField = null;
				for (int j = 0; j < iFieldCount; j ++) {
					// Each field in a row must be a Key/Value object, matched as in
					// ParseDictionaryEntryArray; e.g. two rows of three fields give a 2 by 3
					// result.
					objField = (SoapObject)objCurrent.getProperty(j);
					objResult[i][j] = new DictionaryEntry<T1, T2>();
					for (int k = 0; k < objField.getPropertyCount(); k ++) {
						PropertyInfo objInfo = new PropertyInfo();
						objField.getPropertyInfo(k, objInfo);
						if (objInfo.name.compareTo("Key") == 0) {
							objResult[i][j].SetKey((T1)objField.getProperty(k));
						}
						else if (objInfo.name.compareTo("Value") == 0) {
							objResult[i][j].SetValue((T2)objField.getProperty(k));
						}
					}
				}
			}
		}
		catch (Exception ex) {
			ex.printStackTrace();
			objResult = new DictionaryEntry[0][];
		}
		return objResult;
	}
}
