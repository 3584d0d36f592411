/*
 * Holds an online flag and a timestamp cut from milliseconds to whole seconds by integer division,
 * e.g. 5,999 ms becomes 5.
 */
package no.melmeren.apps.jtr.oppdrag.sync;

public class ChangeUserStatusMutation extends Mutation {
    public boolean isOnline;
    public int time;

    public ChangeUserStatusMutation(boolean isOnline, long timestampMilliseconds) {
        this.isOnline = isOnline;
        this.time = (int) (timestampMilliseconds / 1000);
    }
}
