/*
 * Adds nothing to RemoteFileControl; its protected constructor limits creation to this package and
 * subclasses.
 */
package com.melrolia.OTAUpdate.Remote;

public class RemoteFileControl_Huawei extends RemoteFileControl
{
	protected RemoteFileControl_Huawei()
	{
	    
	}

}
