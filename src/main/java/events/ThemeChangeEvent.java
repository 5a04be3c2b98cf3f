/*
 * A marker event with no fields; receivers act on its type alone.
 */
package events;

public final class ThemeChangeEvent {
}
