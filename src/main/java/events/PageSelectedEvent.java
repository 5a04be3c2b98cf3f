/*
 * An immutable message carrying the index of the page just selected.
 */
package events;

public final class PageSelectedEvent {
    public final int position;

    public PageSelectedEvent(int position) {
        this.position = position;
    }
}
