/*
 * Unchecked exception for a missing node on an XMLHead body path. hasBodyNodeList catches it.
 */
package com.telnevex.iorder.model;

public class XMLHeadException extends RuntimeException {

	public XMLHeadException(String detailMessage) {
		super(detailMessage);
	}

}
