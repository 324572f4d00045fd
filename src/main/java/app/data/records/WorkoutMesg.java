/*
 * Builds, in a static initializer, the shared template for message number 26, "workout", with
 * fields numbered 4, 5, 6 and 8, which MesgRegistry.MESGS lists so lookups by that number can copy
 * it.
 */
package app.data.records;

public class WorkoutMesg extends Mesg {

    public static final Mesg WORKOUT = new Mesg("workout", 26);

    static {

        Field workout = new Field(
                "sport",
                4,
                0, 1, 0, "",
                false);

        WORKOUT.fields.add(workout);

        workout = new Field(
                "capabilities",
                5,
                0x8c, 1, 0, "",
                false);

        WORKOUT.fields.add(workout);

        workout = new Field(
                "num_valid_steps",
                6, // num_valid_steps
                0x84, 1, 0, "",
                false);

        WORKOUT.fields.add(workout);

        workout = new Field(
                "wkt_name",
                8,
                0x07, 1, 0, "",
                false);

        WORKOUT.fields.add(workout);
    }

    /**
     * Passing null makes an instance an "unknown" message with MesgNum.INVALID and no fields, not
     * a copy of WORKOUT.
     */
    protected WorkoutMesg() {
        super(null);
    }

}
