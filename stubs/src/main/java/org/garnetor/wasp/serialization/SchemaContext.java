// Stand-in for the engine's serialization framework: where a serializer stands in the schema of the value it
// writes or reads. The current member is the element being written; enterCurrentMember() steps into its type's
// members, nextSchemaConstruct() moves to the next of them, leave(state) steps back out.
package org.garnetor.wasp.serialization;

import java.util.ArrayList;
import java.util.List;

import org.garnetor.xml.schema.Member;

public class SchemaContext {

    /** A construct of the schema a context stands on (the schema model's constructs are these). */
    public interface SchemaConstruct {
    }

    /** Where a context stood before enterCurrentMember(). */
    public static final class State {
        final int depth;
        final Member member;

        State(int depth, Member member) {
            this.depth = depth;
            this.member = member;
        }
    }

    /** The entered types: their members and the index of the current one. */
    private final List frames = new ArrayList();
    private Member current;

    private org.garnetor.xml.schema.Schema schema;

    /** The schema of the message's types (the flag, whether it is the message's own, chooses nothing here). */
    public void setSchema(org.garnetor.xml.schema.Schema schema, boolean own) {
        this.schema = schema;
    }

    public org.garnetor.xml.schema.Schema getSchema() {
        return schema;
    }

    /** Stands on the member; leave(state) returns to where the context stood. */
    public State putSchemaConstruct(Member member) {
        State state = new State(frames.size(), current);
        current = member;
        return state;
    }

    public SchemaConstruct getCurrentSchemaConstruct() {
        return current;
    }

    public Member getCurrentMember() {
        return current;
    }

    public void setCurrentMember(Member member) {
        current = member;
    }

    public State enterCurrentMember() {
        State state = new State(frames.size(), current);
        org.garnetor.xml.schema.SchemaConstruct[] members = current == null || current.getType() == null
                ? new org.garnetor.xml.schema.SchemaConstruct[0] : current.getType().getSubconstructs();
        frames.add(new Object[] {members, new int[] {-1}});
        return state;
    }

    /** Moves to the next member of the entered type; null past the last. */
    public SchemaConstruct nextSchemaConstruct() {
        if (frames.isEmpty()) return current = null;
        Object[] frame = (Object[]) frames.get(frames.size() - 1);
        org.garnetor.xml.schema.SchemaConstruct[] members = (org.garnetor.xml.schema.SchemaConstruct[]) frame[0];
        int index = ++((int[]) frame[1])[0];
        return current = index < members.length ? (Member) members[index] : null;
    }

    public Member nextMember() {
        return (Member) nextSchemaConstruct();
    }

    public void leave(State state) {
        while (frames.size() > state.depth) frames.remove(frames.size() - 1);
        current = state.member;
    }
}
