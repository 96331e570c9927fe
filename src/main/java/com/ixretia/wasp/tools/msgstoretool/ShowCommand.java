/*
 * Prints the sequences chosen by the parsed options, one line each prefixed "* ", followed, when
 * message options were given, by that sequence's messages prefixed "- ". The sequence store
 * management selects the sequences. Messages come from the source store for output sequences and
 * from the destination store for input sequences. All output goes to System.out, and store
 * failures reach the caller as MsgStoreToolException.
 */
package com.ixretia.wasp.tools.msgstoretool;

import java.io.PrintStream;
import java.util.Collection;
import java.util.Date;
import java.util.Iterator;

import org.ixretia.wasp.wsrm.sequence.OneWaySequence;
import org.ixretia.wasp.wsrm.store.InputSequenceStore;
import org.ixretia.wasp.wsrm.store.OutputSequenceStore;
import org.ixretia.wasp.wsrm.store.PersistentStoreException;
import org.ixretia.wasp.wsrm.store.SequenceMetaData;
import org.ixretia.wasp.wsrm.store.SequenceStore;
import org.ixretia.wasp.wsrm.store.management.MessageStoreManagement;
import org.ixretia.wasp.wsrm.store.management.SequenceStoreManagement;

class ShowCommand implements Main.CommandImplementation {

    private MsgStoreToolOptions options;
    private SequenceStoreManagement sequenceMgmt;  
    private MessageStoreManagement sourceMsgMgmt;
    private MessageStoreManagement destinationMsgMgmt;

    ShowCommand(MsgStoreToolOptions options, SequenceStoreManagement sequenceMgmt, MessageStoreManagement sourceMsgMgmt, MessageStoreManagement destinationMsgMgmt) {
        this.options = options;
        this.sequenceMgmt = sequenceMgmt;
        this.sourceMsgMgmt = sourceMsgMgmt;
        this.destinationMsgMgmt = destinationMsgMgmt;
    }

    /**
     * Wraps store failures so Main only has to handle the tool's own exception, keeping the
     * original as the cause.
     */
    public void execute() throws MsgStoreToolException {
        try {
            executeShow();
        } catch (PersistentStoreException e) {
            throw new MsgStoreToolException("Problem in the persistent store", e);
        }
    }

    /**
     * Messages are printed right after their sequence, so each message list sits under the
     * sequence line it belongs to.
     */
    private void executeShow() throws PersistentStoreException {
        Collection sequences = findSequences();

        Iterator si = sequences.iterator();
        while (si.hasNext()) {
            SequenceStore.SequenceData curSeq = (SequenceStore.SequenceData) si.next();
            System.out.print("* ");
            printSequence(curSeq, System.out);
            System.out.println();

            if (options.workWithMessages()) {
                printMessages(curSeq);
            }            
        }
    }

    /**
     * The "Messages:" header appears only when the sequence has at least one matching message.
     */
    private void printMessages(SequenceStore.SequenceData seq) throws PersistentStoreException {
        Iterator mi = findMessages(seq).iterator();
        if (mi.hasNext()) {
            System.out.println("Messages:");
        }
        while (mi.hasNext()) {
            MessageStoreManagement.PersistentMessageData cmsg = (MessageStoreManagement.PersistentMessageData) mi.next();
            System.out.print("- ");
            printMessage(cmsg, System.out);
            System.out.println();
        }
    }

    /**
     * Prints one comma-separated line. Output versus input is decided by the OutputSequenceData
     * type, and every other sequence is cast to InputSequenceData, so the type-specific fields
     * follow the common ones. Expiry is read as epoch milliseconds through java.util.Date.
     */
    private void printSequence(SequenceStore.SequenceData seq, PrintStream out) {
        out.print(seq.getIdPK());
        boolean isOutput = seq instanceof OutputSequenceStore.OutputSequenceData;
        printCommaSpace(out);
        out.print((isOutput) ? "output" : "input");
        printCommaSpace(out);
        out.print("wireId: ");
        out.print(seq.getWireId());
        printCommaSpace(out);
        out.print(OneWaySequence.State.fromValue(seq.getState()));
        printCommaSpace(out);
        out.print("expires: ");
        out.print(new Date(seq.getExpires()));
        printCommaSpace(out);
        out.print("endpoint path: ");
        out.print(seq.getEndpointPath());
        printCommaSpace(out);
        out.print("lenght: ");
        out.print(seq.getLength());
        printCommaSpace(out);
        out.print("processing ID: ");
        out.print(seq.getProcessingId());

        if (isOutput) {
            OutputSequenceStore.OutputSequenceData outSeq = (OutputSequenceStore.OutputSequenceData) seq;
            printCommaSpace(out);
            out.print("current length: ");
            out.print(outSeq.getCurrentLength());
        } else {
            InputSequenceStore.InputSequenceData inSeq = (InputSequenceStore.InputSequenceData) seq;
            printCommaSpace(out);
            out.print("explicit confirmation ");
            if (inSeq.isExplicitConfirmation()) {
               out.print("on");
            } else {
                out.print("off");
            }

            printCommaSpace(out);
            out.print("acksTo: ");
            out.print(inSeq.getAcksTo());
        }
        SequenceMetaData sequenceMetaData = seq.getSequenceMetaData();
        if (sequenceMetaData != null) {
            printCommaSpace(out);
            out.print("sequence metadata: ");
            out.print(sequenceMetaData);
        }
    }

    /**
     * The blocked and active flags print as "blocked" or "not blocked", and likewise "active" or
     * "not active". Source and destination messages each add their own fields after these.
     */
    private void printMessage(MessageStoreManagement.PersistentMessageData msg, PrintStream out) {
        out.print("number: " + msg.getMessageNumber());
        printCommaSpace(out);
        if (!msg.isBlocked()) {
            out.print("not ");
        }
        out.print("blocked");
        printCommaSpace(out);
        if (!msg.isActive()) {
            out.print("not ");
        }
        out.print("active");
        if (msg instanceof MessageStoreManagement.PersistentSourceMessageData) {
            MessageStoreManagement.PersistentSourceMessageData smsg = (MessageStoreManagement.PersistentSourceMessageData) msg;
            printCommaSpace(out);
            out.print("time to reschedule: " + smsg.getTimeToReschedule());
        }

        if (msg instanceof MessageStoreManagement.PersistentDestinationMessageData) {
            MessageStoreManagement.PersistentDestinationMessageData dmsg = (MessageStoreManagement.PersistentDestinationMessageData) msg;
            printCommaSpace(out);
            if (!dmsg.isMarked()) {
                out.print("not ");
            }
            out.print("marked");
            printCommaSpace(out);
            out.print("time when received: "  + dmsg.getTimeWhenReceived());
        }
    }

    private void printCommaSpace(PrintStream out) {
        out.print(", ");
    }

    /**
     * Precedence is endpoint, then id, then prefix, then everything. The prefix is still applied
     * inside the endpoint branch, since the checks allow it there. Direction is passed only for
     * the id and prefix queries.
     */
    private Collection findSequences() throws PersistentStoreException {
        if (options.forEndpoint != null) {
            return sequenceMgmt.selectByEndpoint(options.forEndpoint, options.sequencePrefix, options.instanceName);
        } else if (options.sequenceId != null) {
            return sequenceMgmt.selectById(options.sequenceId, options.extractDirection(), options.instanceName);
        } else if (options.sequencePrefix != null ) {
            return sequenceMgmt.selectByPrefix(options.sequencePrefix, options.extractDirection(), options.instanceName);
        } else {
            return sequenceMgmt.selectAll(options.instanceName);
        }        
    }

    private Collection findMessages(SequenceStore.SequenceData forSequence) throws PersistentStoreException {
        // output sequences hold source messages, input sequences destination messages
        boolean isOutput = forSequence instanceof OutputSequenceStore.OutputSequenceData;
        MessageStoreManagement msgMgmt = (isOutput) ? sourceMsgMgmt : destinationMsgMgmt;
        // fixRange sets messageTo whenever messageFrom is positive, so this branch always has both
        // ends. Example: --message-to 7 gives from 1, to 7. With only --message, messageFrom stays
        // -1 and all messages are selected.
        if (options.messageFrom > 0) {
            return msgMgmt.select(forSequence.getIdPK(), options.messageFrom, options.messageTo, options.instanceName, null);
        } else {
            return msgMgmt.select(forSequence.getIdPK(), options.instanceName, null);
        }
    }
}
