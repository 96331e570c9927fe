/*
 * Obtains a TransactionManager through reflection in two calls. A static no-argument method on a
 * loaded class returns an instance, and a no-argument method on that instance returns the manager.
 * The class and method names are rebuilt at run time by XORing a byte array with the bytes of a
 * key string as BigIntegers, then reading the result as UTF-8.
 */
package com.ixretia.wasp.jta;

import java.lang.reflect.Method;
import java.math.BigInteger;

import javax.transaction.TransactionManager;

public class J2EEServerTxManagerFactory implements TxManagerFactory {

    public TransactionManager create() throws InstantiationException {
        Object retVal = null;

        try {
            byte[] classNameBytes = new byte[] {12, 29, 90, 12, 0, 17, 17, 92, 7, 19, 26, 3, 75, 68, 39, 22, 71, 26, 22, 5};
                                               
            //step 1
            Class clazz = Class.forName(new String((new BigInteger(classNameBytes)).xor(new BigInteger("com.ixretia.wasp.jta.num".getBytes())).toByteArray(), "UTF-8"));
            byte[] firstMethodBytes = new byte[] {4, 10, 25, 125, 4, 16, 7, 23, 6};

            Method firstMethod = clazz.getMethod(new String((new BigInteger(firstMethodBytes)).xor(new BigInteger("com.systn".getBytes())).toByteArray(), "UTF-8"), (Class[])null);
            // Passing a null receiver works only because this method is static; otherwise invoke
            // throws and the catch below returns null.
            Object instance = firstMethod.invoke(null, (Object[])null);

            //step 2
            byte[] secondMethodBytes = new byte[] {8, 23, 19, 122, 1, 24, 29, 7, 8, 13, 17, 29, 65, 25, 44, 18, 30, 79, 13, 17, 19};
                                              
            Method secondMethod = clazz.getMethod(new String((new BigInteger(secondMethodBytes)).xor(new BigInteger("org.ixretia.wasp.jta".getBytes())).toByteArray(), "UTF-8"), (Class[])null);
            retVal = secondMethod.invoke(instance, (Object[])null);

        } catch (Exception e) {
            // Any failure, including a missing class or method, is printed and becomes a null
            // return rather than an InstantiationException, so callers must check for null.
            e.printStackTrace();
            retVal = null;
        }

        return (TransactionManager)retVal;
    }

}
