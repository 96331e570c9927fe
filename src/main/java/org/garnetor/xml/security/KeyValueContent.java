package org.garnetor.xml.security;

/**
 * The part or reference to a key.
 *
 */

public abstract class KeyValueContent extends KeyContent{
   
	
	/**
	 * Adds no members, so subclasses still implement every abstract method of KeyContent.
	 */
	public KeyValueContent() {
		
	} // end constructor

	
	
} // end KeyValueContent
