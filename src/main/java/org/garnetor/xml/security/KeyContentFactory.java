/*
 * Static registry of KeyContent prototypes keyed by the QName each one reports. Lookups return the
 * result of newInstance on the registered prototype.
 */
package org.garnetor.xml.security;

import java.util.HashMap;
import java.util.Map;

import javax.xml.namespace.QName;

public class KeyContentFactory {
	
	private static Map keyContentMap = new HashMap();
	
	public static KeyContent getKeyContent(QName keyContentName) throws SignatureException{
		KeyContent keyContent = (KeyContent) keyContentMap.get(keyContentName);
		// An unregistered name fails with a SignatureException naming the requested QName.
		if (keyContent == null) 
			throw new SignatureException("There isn't KeyContent object associated with a given name: "+
					keyContentName.toString());
		return keyContent.newInstance();		
	} 
	
	public static void registerKeyContent(KeyContent keyContent){
		// The key is read from getName when this runs, so the prototype's name must already be
		// set. Registering a second prototype with the same name replaces the first.
		keyContentMap.put(keyContent.getName(),keyContent);
	}
	public static void unregisterKeyContent(QName qname){
		keyContentMap.remove(qname);
	}
}
