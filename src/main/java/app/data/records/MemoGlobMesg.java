/*
 * Builds, in a static initializer, the shared template for message number 145, "memo_glob", with
 * four field definitions, which MesgRegistry.MESGS lists so lookups by that number can copy it.
 */
package app.data.records;

public class MemoGlobMesg extends Mesg {

    public static final Mesg MEMO_GLOB = new Mesg("memo_glob", 145);

    static {
        Field memoGlob = new Field("part_index", 250, 0x86, 1, 0, "", false);
        MEMO_GLOB.fields.add(memoGlob);

        memoGlob = new Field("memo", 0, 0x0d, 1, 0, "", false);
        MEMO_GLOB.fields.add(memoGlob);

        memoGlob = new Field("message_number", 1, 0x84, 1, 0, "", false);
        MEMO_GLOB.fields.add(memoGlob);

        memoGlob = new Field("message_index", 2, 0x84, 1, 0, "", false);
        MEMO_GLOB.fields.add(memoGlob);
    }

    /**
     * Passing null makes an instance an "unknown" message with MesgNum.INVALID and no fields, not
     * a copy of MEMO_GLOB.
     */
    protected MemoGlobMesg() {
        super(null);
    }
}
