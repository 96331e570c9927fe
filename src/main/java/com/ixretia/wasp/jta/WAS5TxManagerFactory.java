/*
 * Supplies a TransactionManager by reflection: two private builders each rebuild a class name and
 * a method name by XORing a byte table with a string's bytes, load that class and call the named
 * static method with no arguments. create tries the first builder and uses the second only when
 * the first yields null. Each builder prints any exception and returns null, so create returns
 * null when neither succeeds.
 */
package com.ixretia.wasp.jta;

import java.lang.reflect.Method;
import java.math.BigInteger;

import javax.transaction.TransactionManager;

/**
 * Finds and creates Transaction manager implementation on
 * classpath<br>
 */

public class WAS5TxManagerFactory
        implements TxManagerFactory {
    /**
     * tries the first implementation and falls back to the second one
     * @return TransactionManager implementation, or null if none was created
     */
    public TransactionManager create () throws InstantiationException {
    	// A null here covers a missing class, a missing method and a failed call, since the
    	// builder catches every exception.
    	TransactionManager returnValue = createWAS_5_TM();
    	if (returnValue != null) {
    		return returnValue;
    	} else {
    		return createWAS_51_TM();    		
    	}
    }
    
    private TransactionManager createWAS_51_TM() {
    	Object retVal=null;
		try {
			byte[] encodeClassName = new byte[] {12, 29, 10, 0, 26, 27, 30, 90, 30, 29, 75, 32, 92, 22, 15 , 0, 17, 77, 30, 29, 14, 64, 122, 38, 19, 15, 29, 62, 0, 13, 21, 14, 10, 28, 4, 12, 30, 13 ,2, 8 ,23 ,40 ,21,2,0,6, 29, 23};
			byte[] encodeString = "org.ixretia.wasp.jta.TransManagerImplementation".getBytes();
			// BigInteger reads each array as a big-endian signed number, so the two are aligned at
			// their last bytes; toByteArray returns the minimal two's-complement form of the XOR.
			byte[] className = (new BigInteger(encodeString)).xor(new BigInteger(encodeClassName)).toByteArray();
			Class managerClass = Class.forName(new String(className, "UTF-8"));

			byte[] encodeMethodName = new byte[]{8, 23, 19, 122, 1, 24, 29, 7, 8, 13, 17, 29, 65, 25, 44, 18, 30, 79, 13, 17, 19};
			byte[] encodeClassForMethodName = "org.ixretia.wasp.jta".getBytes();
			byte[] methodName = (new BigInteger(encodeMethodName)).xor(new BigInteger(encodeClassForMethodName)).toByteArray();
			// A null parameter-type array selects the public method that takes no parameters.
			Method method = managerClass.getMethod(new String(methodName, "UTF-8"), null);

			retVal = method.invoke(null, null);
		} catch (Exception e) {
			e.printStackTrace();
			retVal=null;
		} 
		// The cast is outside the try, so a result of another type throws ClassCastException to
		// the caller instead of returning null.
		return (TransactionManager)retVal;
    }
    
    
    private TransactionManager createWAS_5_TM() {
    	Object retVal=null;
		try {
			byte[] encodeClassName = new byte[] {12, 29, 10, 0, 26, 27, 30, 90, 12, 4, 22, 90, 68, 3, 18, 93, 26, 90, 11, 90, 53, 92, 53, 22, 62, 0, 13, 21, 14, 10, 28, 4, 12, 30, 13, 2, 8 ,23 ,40 ,21,2,0,6, 29, 23} ;
			byte[] encodeString =  "org.ixretia.wasp.jta.TxManagerImplementation".getBytes();
			byte[] className = (new BigInteger(encodeString)).xor(new BigInteger(encodeClassName)).toByteArray();
			Class managerClass = Class.forName(new String(className, "UTF-8"));	
			
			// This table is the same as the one in the other builder, so both builders look up the
			// same method name on different classes.
			byte[] encodeMethodName = new byte[]{8, 23, 19, 122, 1, 24, 29, 7, 8, 13, 17, 29, 65, 25, 44, 18, 30, 79, 13, 17, 19};
			byte[] encodeClassForMethodName = "org.ixretia.wasp.jta".getBytes();
			byte[] methodName = (new BigInteger(encodeMethodName)).xor(new BigInteger(encodeClassForMethodName)).toByteArray();
			Method method = managerClass.getMethod(new String(methodName, "UTF-8"), null);
			
			retVal = method.invoke(null, null);
		} catch (Exception e) {
			e.printStackTrace();
			retVal=null;
		} 
		return (TransactionManager)retVal;
    }    
}
