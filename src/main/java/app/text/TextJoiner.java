/*
 * Plain concatenation with no null handling: a null part becomes the text "null".
 */
package app.text;

/**
 * Joins the headline row's date and author around a separator:
 * join("5 minutes ago", " \u2022 ", "Ann") gives "5 minutes ago \u2022 Ann".
 */
public final class TextJoiner {

    public static String join(String first, String separator, String second) {
        return first + separator + second;
    }
}
