/*
 * Supplies a TransactionManager by loading one class whose name is a byte table XORed with a
 * string's bytes, then invoking a static no-argument method whose name is rebuilt the same way.
 * Any exception during lookup or invocation is printed and null is returned.
 */
package com.ixretia.wasp.jta;

import java.lang.reflect.Method;
import java.math.BigInteger;

import javax.transaction.TransactionManager;

/**
 * Finds and creates Transaction manager implementation on
 * classpath<br>
 */

public class WASTxManagerFactory
        implements TxManagerFactory {
    /**
     * creates the transaction manager via reflection
     * @return TransactionManager implementation, or null if none was created
     */
    public TransactionManager create () throws InstantiationException {
    	Object retVal=null;
		try {
			byte[] encodeClassName = new byte[] 
			{12, 29, 10, 0, 26, 27, 30, 90, 12, 4 ,22 ,90 ,68 ,3 ,18 ,93, 26, 90,  11, 90 ,43, 
					122, 61, 45, 44};
			byte[] encodeString =  "org.ixretia.wasp.jta.num".getBytes();
			// The operands are in the opposite order to the other factory, which makes no
			// difference to an XOR.
			byte[] className = (new BigInteger(encodeClassName)).xor(new BigInteger(encodeString)).toByteArray();
			Class managerClass = Class.forName(new String(className, "UTF-8"));
			
			byte[] encodeMethodName = new byte[]{8, 23, 19, 122, 1, 24, 29, 7, 8, 13, 17, 29, 65, 25, 44, 18, 30, 79, 13, 17, 19};
			byte[] encodeClassForMethodName = "org.ixretia.wasp.jta".getBytes();
			byte[] methodName = (new BigInteger(encodeMethodName)).xor(new BigInteger(encodeClassForMethodName)).toByteArray();
			Method method = managerClass.getMethod(new String(methodName, "UTF-8"), null);
			
			// A null target works only because the method is static; an instance method would
			// throw, and the catch would turn that into null.
			retVal = method.invoke(null, null);
		} catch (Exception e) {
			e.printStackTrace();
			retVal=null;
		} 
		// The cast is outside the try, so a result that is not a TransactionManager throws
		// ClassCastException to the caller instead of returning null.
		return (TransactionManager)retVal;  
    }
}
