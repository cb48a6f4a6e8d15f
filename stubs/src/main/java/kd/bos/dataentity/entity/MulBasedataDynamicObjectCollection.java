// Stand-in for the host platform's multi-reference collection: each row holds the referenced object under fbasedataid.
package kd.bos.dataentity.entity;

public class MulBasedataDynamicObjectCollection extends DynamicObjectCollection {

    /** Adds a row that references the given object. */
    public DynamicObject addRef(DynamicObject referenced) {
        DynamicObject row = addNew();
        row.set("fbasedataid", referenced);
        row.set("fbasedataid_id", referenced.getPkValue());
        return row;
    }
}
