/*
 * Replaces every occurrence of a key in a StringBuilder, in place, in one left-to-right pass.
 */
package helpers;

/**
 * Fills a placeholder of the article template (assets/template.html) in place. Every occurrence
 * is replaced: replace(sb = "<h1>{{title}}</h1><title>{{title}}</title>", "{{title}}", "Rain")
 * leaves "<h1>Rain</h1><title>Rain</title>". The search resumes after the inserted value, so a
 * value that itself holds the key is not expanded again.
 */
public final class TemplateUtils {
    public static void replace(StringBuilder builder, String key, String value) {
        int index = builder.indexOf(key);
        while (index != -1) {
            builder.replace(index, index + key.length(), value);
            // With an empty value, the search resumes at index itself, which is right because the
            // text that followed the removed key now starts there.
            index = builder.indexOf(key, index + value.length());
        }
    }
}
