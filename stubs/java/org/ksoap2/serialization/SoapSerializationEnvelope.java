/*
 * Stand-in for ksoap2's org.ksoap2.serialization.SoapSerializationEnvelope, written from the app's
 * callers (WebService and its SessionHttpTransport and Marshal classes), not from the library.
 *
 * Requests are written as SOAP 1.1: <soap:Envelope><soap:Body><Method xmlns=NS> with one child per
 * property, in the method's namespace. String, Integer, Long and Boolean values carry
 * xsi:type="xsd:string|int|long|boolean", null carries xsi:nil="true", SoapObject values become nested
 * elements, and values of a class registered by addMapping are written by that class's Marshal.
 *
 * Responses: getResponse() is the single child of the body's response element (null when it has
 * none). Each element becomes null (xsi:nil="true"), a java.lang.String (xsi:type of xsd:string), a
 * SoapObject (child elements, or no content at all: an empty array) or a SoapPrimitive (other text).
 * A SOAP Fault throws an IOException from parse.
 */
package org.ksoap2.serialization;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.HashMap;
import java.util.Map;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.ksoap2.SoapEnvelope;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

public class SoapSerializationEnvelope extends SoapEnvelope {
	private static final String ENV = "http://schemas.xmlsoap.org/soap/envelope/";
	private static final String XSI = "http://www.w3.org/2001/XMLSchema-instance";
	private static final String XMLNS = "http://www.w3.org/2000/xmlns/";

	/** Requests are always written .NET style (parameters in the method's namespace); kept for the callers. */
	public boolean dotNet;
	private final Map<Class<?>, Marshal> m_mapMarshal = new HashMap<Class<?>, Marshal>();
	private SoapObject m_objOutput;
	private Object m_objResponse;

	public SoapSerializationEnvelope(int iVersion) {
		super(iVersion);
	}

	public void addMapping(String strNamespace, String strName, Class<?> clazz, Marshal objMarshal) {
		// Only the class and its Marshal are kept; strNamespace and strName are ignored, so mapped
		// values get no xsi:type and responses are never read through the Marshal, unlike ksoap2,
		// which uses that pair for both.
		m_mapMarshal.put(clazz, objMarshal);
	}

	public void setOutputSoapObject(Object objOutput) {
		// Anything but a SoapObject throws ClassCastException here, where ksoap2 takes any Object
		// as the body.
		m_objOutput = (SoapObject) objOutput;
	}

	public Object getResponse() {
		return m_objResponse;
	}

	/**
	 * @brief write the request envelope (used by the transport)
	 */
	public void write(OutputStream streamOutput) throws Exception {
		Document objDoc = DocumentBuilderFactory.newInstance().newDocumentBuilder().newDocument();
		Element objEnvelope = objDoc.createElementNS(ENV, "soap:Envelope");
		objEnvelope.setAttributeNS(XMLNS, "xmlns:soap", ENV);
		objEnvelope.setAttributeNS(XMLNS, "xmlns:xsi", XSI);
		objEnvelope.setAttributeNS(XMLNS, "xmlns:xsd", xsd);
		objDoc.appendChild(objEnvelope);
		Element objBody = objDoc.createElementNS(ENV, "soap:Body");
		objEnvelope.appendChild(objBody);
		Element objMethod = objDoc.createElementNS(m_objOutput.m_strNamespace, m_objOutput.m_strName);
		objMethod.setAttributeNS(XMLNS, "xmlns", m_objOutput.m_strNamespace);
		objBody.appendChild(objMethod);
		WriteChildren(objMethod, m_objOutput);
		TransformerFactory.newInstance().newTransformer().transform(new DOMSource(objDoc), new StreamResult(streamOutput));
	}

	/**
	 * @brief append one value as the child element strName of objParent (used by the Marshal classes)
	 */
	public void writeProperty(Element objParent, String strName, Object objValue) {
		Element objElement = objParent.getOwnerDocument().createElementNS(objParent.getNamespaceURI(), strName);
		objParent.appendChild(objElement);
		String strType = null;
		if (objValue == null)
			objElement.setAttributeNS(XSI, "xsi:nil", "true");
		else if (objValue instanceof SoapObject)
			WriteChildren(objElement, (SoapObject) objValue);
		else if (m_mapMarshal.containsKey(objValue.getClass()))
			m_mapMarshal.get(objValue.getClass()).writeInstance(objElement, objValue, this);
		else if (objValue instanceof String)
			strType = "string";
		else if (objValue instanceof Integer)
			strType = "int";
		else if (objValue instanceof Long)
			strType = "long";
		else if (objValue instanceof Boolean)
			strType = "boolean";
		else
			throw new IllegalArgumentException("Cannot serialize " + objValue.getClass().getName());
		if (strType != null) {
			objElement.setAttributeNS(XSI, "xsi:type", "xsd:" + strType);
			objElement.setTextContent(objValue.toString());
		}
	}

	private void WriteChildren(Element objElement, SoapObject objSoap) {
		for (int i = 0; i < objSoap.getPropertyCount(); i++)
			writeProperty(objElement, objSoap.m_lsName.get(i), objSoap.m_lsValue.get(i));
	}

	/**
	 * @brief read a response envelope (used by the transport); getResponse() then gives its result
	 */
	public void parse(InputStream streamInput) throws Exception {
		m_objResponse = null;
		DocumentBuilderFactory objFactory = DocumentBuilderFactory.newInstance();
		objFactory.setNamespaceAware(true);
		Element objBody = null;
		for (Element e = FirstElement(objFactory.newDocumentBuilder().parse(streamInput).getDocumentElement()); e != null; e = NextElement(e))
			if ("Body".equals(e.getLocalName()))
				objBody = e;
		Element objMethod = (objBody != null) ? FirstElement(objBody) : null;
		if (objMethod == null)
			throw new IOException("SOAP response without body");
		if ("Fault".equals(objMethod.getLocalName()))
			throw new IOException("SOAP fault: " + objMethod.getTextContent().trim());
		Element objResult = FirstElement(objMethod);
		m_objResponse = (objResult != null) ? Read(objResult) : null;
	}

	private static Object Read(Element objElement) {
		if ("true".equals(objElement.getAttributeNS(XSI, "nil")))
			return null;
		String strType = objElement.getAttributeNS(XSI, "type");
		if (strType.equals("string") || strType.endsWith(":string"))
			return objElement.getTextContent();
		Element objChild = FirstElement(objElement);
		String strText = objElement.getTextContent();
		// Text typed xsd:int, xsd:long or xsd:boolean also ends up here as a SoapPrimitive, where
		// ksoap2 reads those as Integer, Long and Boolean.
		if (objChild == null && strText.length() > 0)
			return new SoapPrimitive(strText);
		SoapObject objResult = new SoapObject(objElement.getNamespaceURI(), objElement.getLocalName());
		for (; objChild != null; objChild = NextElement(objChild))
			objResult.addProperty(objChild.getLocalName(), Read(objChild));
		return objResult;
	}

	private static Element FirstElement(Node objParent) {
		Node n = objParent.getFirstChild();
		while (n != null && n.getNodeType() != Node.ELEMENT_NODE)
			n = n.getNextSibling();
		return (Element) n;
	}

	private static Element NextElement(Node objNode) {
		Node n = objNode.getNextSibling();
		while (n != null && n.getNodeType() != Node.ELEMENT_NODE)
			n = n.getNextSibling();
		return (Element) n;
	}
}
