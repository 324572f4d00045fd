package app.bike.sensor;

import app.data.records.Mesg;
import app.data.records.MessageListener;

/**
 * Decoder listener that feeds each message into the workout it was built with.
 */
public class RecordListener implements MessageListener {

    public final FitWorkout fitWorkout;

    /**
     * Constructor
     * @param fitWorkout fitWorkout object
     */
    public RecordListener(FitWorkout fitWorkout) {
        this.fitWorkout = fitWorkout;
    }

    /**
     * On message receive, process message
     * @param mesg     Mesg - fit mesg
     */
    @Override
    public void onMessage(Mesg mesg) {
        try{
            FitWorkout.processMessage(fitWorkout, mesg);
        }catch(NullPointerException e){
            e.printStackTrace();
        }
    }


}
