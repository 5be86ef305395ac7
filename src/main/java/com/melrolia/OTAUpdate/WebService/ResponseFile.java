/*
 * Holds what a file download call returned: the open byte stream and the whole file's size. Until
 * SetFile runs, the stream is null and the size is -1.
 */
package com.melrolia.OTAUpdate.WebService;

import java.io.InputStream;

/**
 * @brief file attached to a web service response: the open stream of its bytes from the asked
 *        offset, and the whole file's size
 */
public class ResponseFile {
	/**
	 * Nothing in this class closes this stream; whoever reads it owns it.
	 */
	private InputStream m_streamFile = null;
	private long m_lTotalLength = -1;

	/**
	 * @brief keep the attachment; the response length (bytes in this reply) is not needed by callers
	 */
	public void SetFile(InputStream streamFile, long lResponseLength, long lTotalLength) {
		m_streamFile = streamFile;
		m_lTotalLength = lTotalLength;
	}

	public InputStream GetFileStream() {
		return m_streamFile;
	}

	/**
	 * @brief the whole file's size, compared with the absolute offset reached
	 */
	public long GetTotalLength() {
		return m_lTotalLength;
	}
}
