package app.data.records;

/**
 * A session message (number 18): the totals, averages and maxima of a workout, read by field
 * number.
 */
public class FitSessionMessage extends Mesg {

    public FitSessionMessage(Mesg mesg) {
        super(mesg);
    }
}
