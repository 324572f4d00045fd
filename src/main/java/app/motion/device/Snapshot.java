/*
 * Groups one instance each of the summary, counter, status, timing and totals holders, all created
 * in the constructor, so none starts null.
 */
package app.motion.device;

public class Snapshot {
    public Summary summary;
    public Counters counters;
    public ConfigRecord status;
    public Timing timing;
    public Totals stats;

    public Snapshot() {
        status = new ConfigRecord();
        summary = new Summary();
        timing = new Timing();
        counters = new Counters();
        stats = new Totals();
    }
}
