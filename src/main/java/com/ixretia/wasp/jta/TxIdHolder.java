/*
 * Per-thread storage for the transaction id and NoTxResume flag, filled from incoming headers and
 * read when outgoing headers are built.
 */
package com.ixretia.wasp.jta;

public class TxIdHolder {

    private static ThreadLocal txId = new ThreadLocal();

    private static ThreadLocal doNotResumeTx = new ThreadLocal();

    public static void setTxId(String sTxId) {
        txId.set(sTxId);
    }

    public static String getTxId() {
        return (String)txId.get();
    }

    /**
     * Returns TRUE when nothing was set on this thread, and also after setDoNotResumeTx(null).
     */
    public static Boolean getDoNotResumeTx() {
        Boolean flag = (Boolean)doNotResumeTx.get();
        if (flag == null) {
            return Boolean.TRUE;
        }
        return flag;
    }

    public static void setDoNotResumeTx(Boolean flag) {
        doNotResumeTx.set(flag);
    }

}
