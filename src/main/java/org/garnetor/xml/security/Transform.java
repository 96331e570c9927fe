package org.garnetor.xml.security;

import java.util.HashMap;

/**
 * Base class for transform algorithms applied to referenced data.
 *
 */
public abstract class Transform {
	/**
	 * Registry of transforms keyed by algorithm URI. getInstance returns the registered object
	 * itself, so one instance serves every caller.
	 */
	private static HashMap transformsMap = new HashMap();
	private String algorithm;
	
	protected Transform(String algoritm){
		this.algorithm = algoritm;
	}
				
	/**
	 * Returns Transform instance registered for given algorithm.
	 */
	public static synchronized Transform getInstance(String algorithm) throws SignatureException {
		Transform transform = null;
		if (algorithm != null) {
			transform = (Transform)transformsMap.get(algorithm);
			if(transform != null) {
				return transform;
			}
		}

		// Reached both for a null algorithm and for an algorithm that was never registered.
		throw new SignatureException("Algoritm " + algorithm + " not implemented.");
	}
			
	public abstract ReferencedData transform(ReferencedData refData) throws SignatureException;
    
	/**
	 * Returns String representation of the Transform element
	 */
	public String toCanonicalXMLString(String signaturePrefix) throws SignatureException{
		StringBuffer sb = new StringBuffer();
		String startTag = "";
		String endTag = "";
		// An empty prefix gives unqualified tags. A null prefix throws NullPointerException. With
		// "ds" the result is <ds:Transform Algorithm="..."></ds:Transform>.
		if (!signaturePrefix.equals("")) {
			startTag = "<"+signaturePrefix+":";
			endTag = "</"+signaturePrefix+":";
		} else {
			startTag = "<";
			endTag = "</";
		}
		 
		sb.append(startTag).append("Transform Algorithm=\"").
			append(this.algorithm).append("\">").
			append(endTag).append("Transform>");
		return sb.toString();
	} // end toCanonicalXMLString
	
	/**
	 * Registering an algorithm a second time replaces the earlier transform.
	 */
	public static synchronized void addTransform(String algorithm, Transform transform){
		transformsMap.put(algorithm, transform);
	}
	
	/**
	 * Returns the algorithm URIs of registered transforms
	 */
	public static synchronized String[] getTransforms(){
		return (String[])transformsMap.keySet().toArray(new String[0]);
	}
	
} // end Transform
