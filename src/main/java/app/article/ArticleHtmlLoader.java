/*
 * Runs on the worker thread started by ArticleFragment.loadArticle. It fills the app-wide cached
 * HTML template with the item's content and with styling chosen from the theme, screen size and
 * orientation. It stores the result in the fragment's articleHtml, then posts to the main looper
 * to load it into the WebView. Both the background part and the posted part stop early when the
 * fragment is no longer added.
 */
package app.article;

import android.content.Context;
import android.content.res.Configuration;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.webkit.WebView;

import app.ui.LocaleUtils;
import app.ui.ThemeColors;

import com.belvadex.newsplus.NPApplication;
import com.belvadex.newsplus.activities.MainActivity;
import com.belvadex.newsplus.database.dao.ItemDAO;
import com.belvadex.newsplus.ru.R;

import java.io.IOException;
import java.text.Bidi;
import java.text.DateFormat;
import java.util.Date;

import app.util.AssetUtils;
import androidx.core.content.ContextCompat;
import helpers.TemplateUtils;

public final class ArticleHtmlLoader implements Runnable {
	public final ArticleFragment fragment;
	public final ItemDAO item;

	public ArticleHtmlLoader(ArticleFragment fragment, ItemDAO item) {
		this.fragment = fragment;
		this.item = item;
	}

	@Override
	public final void run() {
		ArticleFragment articleFragment = fragment;
		// The fragment may have been detached between thread start and run.
		if (!articleFragment.isAdded()) {
			return;
		}

		Context context = articleFragment.getContext();
		// Landscape widens the side margins chosen further down.
		boolean isLandscape = articleFragment.orientation == Configuration.ORIENTATION_LANDSCAPE;
		MainActivity activity = (MainActivity) articleFragment.getActivity();
		boolean darkTheme = activity != null && activity.darkTheme;
		String html;

		ItemDAO item = this.item;
		if (item != null && context != null) {
			String articleContent = item.articleContent();
			// Content of length 0 or 1 skips the rewriting.
			if (articleContent.length() > 1) {
				// Rewrites height, width attributes, CSS width and every <img so images scale to
				// the column, moving the old values under a "nil" name. The replacements run in
				// order over the whole string, so later ones also see text inserted by earlier
				// ones.
				articleContent = articleContent.replace("height=",
						"height" + '=' + "'auto' " + "nil" + '='
				).replace("width=",
						"style" + '=' + "'max-width:100%' " + "nil" + '='
				).replace(
						"width" + ':',
						"width" + ':' + "100%; " + "nil" + ':'
				).replace("height=",
						"height" + '=' + "'auto' " + "nil" + '='
				).replace("<img",
						"<img style" + '=' + "'max-width:100%' height" + '=' + "'auto'"
				);
			}

			// Load HTML template
			// Substitute variables
			NPApplication application = NPApplication.instance;
			String htmlTemplate;
			// The template is read once and kept on the application object. A read failure stores
			// "", so the read is not retried and later pages get no template content.
			if (application.templateHtml == null) {
				// memory cache for assets
				try {
					application.templateHtml = AssetUtils.readAsset(application.getApplicationContext(), "template.html");
				} catch (IOException e) {
					e.printStackTrace();
					application.templateHtml = "";
				}
			}
			htmlTemplate = application.templateHtml;
			StringBuilder htmlStringBuilder = new StringBuilder(htmlTemplate);
			String imagePlaceholder;

			if (item.featuredImageUrl != null && item.featuredImageUrl.length() > 0) {
				// When the content already contains the featured image URL, no extra image is
				// added. Otherwise a centered image is added that hides itself on load error; "%%"
				// in the format yields a literal percent sign.
				if (articleContent.contains(item.featuredImageUrl)) {
					imagePlaceholder = "";
				} else {
					imagePlaceholder = String.format(
							"<center><img " + "style" + '=' + '"' + "max-width:100%%" + '"' + " src=" + '"' + "%s" + '"'
									+ " onerror" + '=' + '"' + "this.style.display='none'" + '"' + ">"
									+ "</center>",
							TextUtils.htmlEncode(item.featuredImageUrl)
					);
				}
			} else {
				imagePlaceholder = "";
			}
			TemplateUtils.replace(htmlStringBuilder, "{{image_placeholder}}", imagePlaceholder);

			// Platform primary and secondary text colors for the current theme are turned into CSS
			// color strings by ThemeColors.
			int textColorId = darkTheme ? android.R.color.primary_text_dark : android.R.color.primary_text_light;
			String color = ThemeColors.toRgbaString(ContextCompat.getColor(context, textColorId));

			int subtitleColorId = darkTheme ? android.R.color.secondary_text_dark : android.R.color.secondary_text_light;
			String subtitleColor = ThemeColors.toRgbaString(ContextCompat.getColor(context, subtitleColorId));

			String fontName = "serif";
			TemplateUtils.replace(htmlStringBuilder, "{{font_family}}", fontName);

			// Large screens get a bigger base font and bigger margins, and their heading sizes are
			// left to the template (empty strings below).
			boolean isRelative = AssetUtils.isLargeScreen();
			TemplateUtils.replace(htmlStringBuilder, "{{font_size}}", isRelative ? "1.3em" : "1.05em");

			// Must match the background ArticleFragment sets on its view.
			String backgroundColor = darkTheme ? "rgb(50,50,50)" : "rgb(240,240,240)";
			TemplateUtils.replace(htmlStringBuilder, "{{background_color}}", backgroundColor);

			Bidi bidi = null;
			// Direction comes from the first non-empty of title, summary and content.
			if (item.title != null && item.title.length() > 0) {
				bidi = new Bidi(item.title, Bidi.DIRECTION_DEFAULT_LEFT_TO_RIGHT);
			}
			if (bidi == null && item.summary != null && item.summary.length() > 0) {
				bidi = new Bidi(item.summary, Bidi.DIRECTION_DEFAULT_LEFT_TO_RIGHT);
			}
			if (bidi == null && item.content != null && item.content.length() > 0) {
				bidi = new Bidi(item.content, Bidi.DIRECTION_DEFAULT_LEFT_TO_RIGHT);
			}

			String textDirection = "ltr";
			// Any right-to-left base or mixed text gives "rtl", e.g. a Latin title containing one
			// Hebrew word is mixed and so renders rtl.
			if (bidi != null && (!bidi.baseIsLeftToRight() || bidi.isMixed())) {
				textDirection = "rtl";
			}
			TemplateUtils.replace(htmlStringBuilder, "{{text_direction}}", textDirection);
			TemplateUtils.replace(htmlStringBuilder, "{{text_color}}", color);

			String marginSize;
			if (isRelative) {
				// CSS margin shorthand: e.g. large screen in landscape gives 45px top and bottom
				// and 145px left and right.
				marginSize = isLandscape ? "45px 145px 45px 145px" : "45px";
			} else {
				marginSize = isLandscape ? "25px 100px 25px 100px" : "25px";
			}
			TemplateUtils.replace(htmlStringBuilder, "{{margin_size}}", marginSize);
			TemplateUtils.replace(htmlStringBuilder, "{{subtitle_text_color}}", subtitleColor);
			TemplateUtils.replace(htmlStringBuilder, "{{h_font_family}}", "sans-serif");
			TemplateUtils.replace(htmlStringBuilder, "{{h1_font_size}}", isRelative ? "" : "font-size:1.4em;");
			TemplateUtils.replace(htmlStringBuilder, "{{h2_font_size}}", isRelative ? "" : "font-size:1.125em;");
			TemplateUtils.replace(htmlStringBuilder, "{{h3_font_size}}", isRelative ? "" : "font-size:0.8775em;");
			TemplateUtils.replace(htmlStringBuilder, "{{h4_font_size}}", isRelative ? "" : "font-size:0.81em;");
			TemplateUtils.replace(htmlStringBuilder, "{{h4_subtitle_font_size}}", isRelative ? "" : "font-size:0.86em;");
			TemplateUtils.replace(htmlStringBuilder, "{{h4_subtitle_margin}}", isRelative ? "-6px" : "-7px");
			TemplateUtils.replace(htmlStringBuilder, "{{h4_subtitle_line_height}}", isRelative ? "" : "line-height:130%;");
			TemplateUtils.replace(htmlStringBuilder, "{{h5_font_size}}", isRelative ? "" : "font-size:0.6225em;");
			TemplateUtils.replace(htmlStringBuilder, "{{h6_font_size}}", isRelative ? "" : "font-size:0.5em;");

			// No tags
			String tags = "";
			TemplateUtils.replace(htmlStringBuilder, "{{tags}}", tags);
			TemplateUtils.replace(htmlStringBuilder, "{{tags_float}}", "0");
			TemplateUtils.replace(htmlStringBuilder, "{{tags_background_color}}", "0");
			TemplateUtils.replace(htmlStringBuilder, "{{tags_text_color}}", "0");

			String title = "";
			if (item.title != null) {
				// Title, author and link are HTML-escaped, while the article content is inserted
				// as markup.
				title = TextUtils.htmlEncode(item.title);
			}
			TemplateUtils.replace(htmlStringBuilder, "{{title}}", title);

			// Date
			String date = "";
			if (item.date != null) {
				Date itemDate = item.date;
				Date now = new Date();
				// Dates in the future are clamped to now.
				if (itemDate.after(now)) {
					itemDate = now;
				}
				date = DateFormat.getDateTimeInstance(
						DateFormat.FULL, DateFormat.SHORT, LocaleUtils.getLocale(context)
				).format(itemDate);
				if (date.length() > 1) {
					// Uppercases the first character, since the full format in some locales begins
					// with a lowercase weekday.
					date = date.substring(0, 1).toUpperCase() + date.substring(1);
				}
			}
			if (date != null && !date.isEmpty()) {
				// Only a non-empty date gets the trailing <br>.
				date = date + "<br>";
			}
			TemplateUtils.replace(htmlStringBuilder, "{{date}}", date);

			// Author
			String authorName = "";
			if (item.author != null && !item.author.isEmpty()) {
				authorName = TextUtils.htmlEncode(item.author);
			}
			TemplateUtils.replace(htmlStringBuilder, "{{author}}", authorName);

			String link = "";
			if (item.link != null) {
				link = TextUtils.htmlEncode(item.link);
			}
			TemplateUtils.replace(htmlStringBuilder, "{{link}}", link);

			// Article
			TemplateUtils.replace(htmlStringBuilder, "{{read_on_web}}", context.getString(R.string.read_on_web));
			// The article is inserted last, so placeholder-like text inside it is not touched by
			// the earlier replacements.
			TemplateUtils.replace(htmlStringBuilder, "{{article}}", articleContent);

			html = htmlStringBuilder.toString();
		} else {
			html = "about:blank";
		}

		// Stored before posting, so the cached path in loadArticle and onSaveInstanceState can
		// reuse it.
		articleFragment.articleHtml = html;

		Looper looper = Looper.getMainLooper();
		Handler handler = new Handler(looper);
		// WebView calls must run on the main thread. The posted task checks isAdded again and
		// reads articleHtml from the fragment rather than the local html.
		handler.post(new Runnable() {
			@Override
			public final void run() {
				ArticleFragment articleFragment = ArticleHtmlLoader.this.fragment;
				if (!articleFragment.isAdded()) {
					return;
				}

				WebView webView = articleFragment.webView;
				if (webView != null && articleFragment.articleHtml != null) {
					webView.loadDataWithBaseURL(articleFragment.baseUrl, articleFragment.articleHtml,
							"text/html", "UTF-8", null);
				}
			}
		});
	}
}
