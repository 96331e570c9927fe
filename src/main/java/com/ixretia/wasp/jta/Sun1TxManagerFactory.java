/*
 * Obtains a TransactionManager by loading a class and calling one static no-argument method on it
 * through reflection. The class and method names are rebuilt at run time by XORing byte arrays
 * with the bytes of key strings as BigIntegers, then reading the result as UTF-8.
 */
package com.ixretia.wasp.jta;

import java.lang.reflect.Method;
import java.math.BigInteger;

import javax.transaction.TransactionManager;

public class Sun1TxManagerFactory implements TxManagerFactory {

    public TransactionManager create() throws InstantiationException {
        Object retVal = null;

        try {
            //step 1
            Class clazz = Class.forName(new String((new BigInteger(new byte[] {12, 29, 90, 3, 26, 22, 90, 68, 30, 21, 79, 122, 20, 0, 13, 7, 14, 17, 13, 71, 41, 15, 46, 21, 1, 19, 30, 44, 31, 57, 1, 68, 89})
                                               ).xor(new BigInteger("com.ixretia.jta.factory.FactoryImpl45".getBytes())).toByteArray(), "UTF-8")
                                        );

            //step 2
            Method m = clazz.getMethod(new String((new BigInteger(new byte[] {8, 23, 19, 122, 1, 24, 29, 7, 8, 13, 17, 29, 65, 4, 57, 0, 64, 40, 35, 0, 20, 40, 24, 28, 24})
                                               ).xor(new BigInteger("org.ixretia.jta.IDefault".getBytes())).toByteArray(), "UTF-8"), (Class[])null);
            retVal = m.invoke(null, (Object[])null);
        } catch (Exception e) {
            // Failures are printed and give a null manager instead of an InstantiationException.
            e.printStackTrace();
            retVal = null;
        }

        return (TransactionManager)retVal;
    }

}
