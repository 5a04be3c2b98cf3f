/*
 * An immutable message carrying the new text size as an int.
 */
package events;

public final class TextSizeChangeEvent {
    public final int textSize;

    public TextSizeChangeEvent(int textSize) {
        this.textSize = textSize;
    }
}
