/*
 * Holds six Sample slots, power through time, each created in the constructor so readFrom can fill
 * them without null checks.
 */
package app.motion.device;

public class Summary {
    public Sample power;
    public Sample speed;
    public Sample cadence;
    public Sample distance;
    public Sample calories;
    public Sample time;

    public Summary() {
        power = new Sample();
        speed = new Sample();
        cadence = new Sample();
        distance = new Sample();
        calories = new Sample();
        time = new Sample();
    }
}
