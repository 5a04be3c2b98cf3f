/*
 * An immutable message carrying the new large-headlines setting.
 */
package events;

/** Posted when large headlines are switched on or off. */
public final class HeadlineSizeChangeEvent {
    public final boolean expanded;

    public HeadlineSizeChangeEvent(boolean expanded) {
        this.expanded = expanded;
    }
}
