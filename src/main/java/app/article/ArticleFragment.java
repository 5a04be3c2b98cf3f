/*
 * Shows one article in a WebView. onCreate reads the item id and orientation from the arguments
 * and saved state. onCreateView configures the WebView and calls loadArticle, which either reuses
 * cached HTML or resolves the item and hands it to ArticleHtmlLoader on a background thread. The
 * loader writes articleHtml back into this fragment and loads it on the main thread. EventBus
 * text-size and theme events change the zoom or force a rebuild; registration in onCreate is
 * undone in onDestroy.
 */
package app.article;

import android.content.Context;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import androidx.fragment.app.Fragment;

import app.ui.AppPreferences;
import app.ui.Logger;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;

import com.belvadex.newsplus.activities.MainActivity;
import com.belvadex.newsplus.database.dao.ItemDAO;
import com.belvadex.newsplus.ru.R;

import app.data.DefaultIds;
import events.TextSizeChangeEvent;
import events.ThemeChangeEvent;

import java.net.MalformedURLException;
import java.net.URL;

import org.greenrobot.eventbus.ThreadMode;

public class ArticleFragment extends Fragment {
	public static final String TAG = Logger.makeTag(ArticleFragment.class);

	public ItemDAO item;
	public long itemId;
	public String articleHtml;
	public String baseUrl;
	public WebView webView;
	public ArticleLinkListener linkListener;
	/**
	 * -1 means the orientation is not known yet; onCreate replaces it with the current
	 * configuration orientation.
	 */
	public int orientation = -1;

	@Override
	public final View onCreateView(
			LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState
	) {
		View view = inflater.inflate(R.layout.fragment_article_page, container, false);

		// Background color
		MainActivity activity = (MainActivity) this.getActivity();
		boolean isDarkTheme = activity != null && activity.darkTheme;
		// These RGB values match the background colors ArticleHtmlLoader writes into the page, so
		// the page and the view behind it look the same.
		int backgroundColor = isDarkTheme ? Color.rgb(50, 50, 50) : Color.rgb(240, 240, 240);
		view.setBackgroundColor(backgroundColor);

		// Web view
		webView = (WebView) view.findViewById(R.id.webView);
		if (webView != null) {
			Context context = this.getContext();
			if (context != null) {
				WebSettings settings = webView.getSettings();

				settings.setSupportZoom(false);

				// Enable JavaScript
				settings.setJavaScriptEnabled(true);

				// Enable DOM storage
				settings.setDomStorageEnabled(true);

				// Set default text encoding
				settings.setDefaultTextEncodingName("utf-8");

				// Mixed-content settings exist only from Lollipop on; this lets HTTP subresources
				// load whatever the base URL's scheme is.
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
					settings.setMixedContentMode(WebSettings.MIXED_CONTENT_ALWAYS_ALLOW);
				}

				// Set text size
				int textSize = AppPreferences.getTextSize(context);
				// Text zoom is a percentage from preferences; onTextSizeChangeEvent later updates
				// it live.
				settings.setTextZoom(textSize);

				// Client
				WebViewClient webViewClient = new ArticleWebViewClient(this);
				webView.setWebViewClient(webViewClient);
			}
		}

		// Runs after webView is assigned, so cached HTML can be shown at once; with no webView the
		// cached path just returns.
		this.loadArticle();

		return view;
	}

	@Override
	public final void onDestroy() {
		EventBus.getDefault().unregister(this);
		super.onDestroy();
		if (webView != null) {
			webView.destroy();
		}
	}

	@Override
	public final void onPause() {
		super.onPause();
		if (webView != null) {
			webView.onPause();
		}
	}

	@Override
	public final void onResume() {
		super.onResume();
		if (webView != null) {
			webView.onResume();
		}
	}

	@Override
	public final void onSaveInstanceState(Bundle outState) {
		if (articleHtml != null) {
			// Only keep the HTML if it is small enough
			int bytes = articleHtml.getBytes().length;
			Logger.debug(TAG, "Size of ARGUMENT_ARTICLE_HTML: " + bytes + " bytes");

			// HTML of 500 KiB (512000 bytes in the default charset) or more is left out of the
			// bundle, e.g. 600000 bytes is dropped. After a restore, loadArticle then sees no HTML
			// and rebuilds it from the item.
			if (bytes < 500 * 1024) {
				outState.putString("article_html", articleHtml);
			}
		}

		outState.putString("base_url", baseUrl);
		outState.putInt("orientation", orientation);
	}

	public final void loadArticle() {
		if (articleHtml != null) {
			if (webView == null || articleHtml == null) {
				return;
			}
			// Cached HTML is loaded against the stored baseUrl, so relative links and images
			// resolve on the article's site.
			webView.loadDataWithBaseURL(baseUrl, articleHtml, "text/html", "UTF-8", null);
			return;
		}

		// The DAO is only queried when no item is set yet and the id is real.
		if (item == null && itemId != DefaultIds.NO_ID) {
			// Load the item by its ID
			item = ItemDAO.getWithId(itemId);
		}

		if (item == null) {
			if (webView != null) {
				// With no item the view is cleared instead of keeping an older page.
				webView.loadUrl("about:blank");
			}
			return;
		}

		String link = item.link;
		if (link != null) {
			String baseLink = null;
			try {
				URL url = new URL(link);
				// Only the protocol, "://" and host are kept, so port, path and query are dropped.
				// A malformed link leaves baseUrl null.
				baseLink = url.getProtocol() + "://" + url.getHost();
			} catch (MalformedURLException e) {
				e.printStackTrace();
			}
			baseUrl = baseLink;
		}

		// The loader checks isAdded itself and posts the WebView load back to the main thread.
		new Thread(new ArticleHtmlLoader(this, item)).start();
	}

	@Subscribe(threadMode = ThreadMode.MAIN)
	public void onTextSizeChangeEvent(TextSizeChangeEvent event) {
		if (webView != null) {
			// Applied live to the settings without rebuilding the HTML.
			webView.getSettings().setTextZoom(event.textSize);
		}
	}

	@Subscribe(threadMode = ThreadMode.MAIN)
	public void onThemeChangeEvent(ThemeChangeEvent event) {
		// Clearing the cache makes loadArticle rebuild the HTML, and the loader reads the new
		// darkTheme flag from the activity.
		articleHtml = null;
		loadArticle();
	}

	@Override
	public final void onAttach(Context context) {
		super.onAttach(context);
		// Only a host that implements the interface receives link clicks; otherwise
		// ArticleWebViewClient falls back to default WebView navigation.
		if (context instanceof ArticleFragment.ArticleLinkListener) {
			linkListener = (ArticleFragment.ArticleLinkListener) context;
		}
	}

	@Override
	public final void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		EventBus.getDefault().register(this);

		Bundle args = getArguments();
		if (args != null) {
			itemId = args.getLong("item_id", DefaultIds.NO_ID);
			args.getInt("page_number");
			orientation = args.getInt("orientation");
		}

		// Restore state
		if (savedInstanceState != null) {
			// Saved state overrides the arguments; article_html may be absent if it was too large
			// to save.
			articleHtml = savedInstanceState.getString("article_html");
			baseUrl = savedInstanceState.getString("base_url");
			orientation = savedInstanceState.getInt("orientation", orientation);
		}

		// Drop the cached HTML when the orientation has changed
		int newOrientation = getResources().getConfiguration().orientation;
		// On first creation the current orientation is simply recorded. A change drops the cached
		// HTML, because the loader picks margins from the orientation.
		if (orientation == -1) {
			orientation = newOrientation;
		} else if (orientation != newOrientation) {
			orientation = newOrientation;
			articleHtml = null;
		}
	}

	public interface ArticleLinkListener {
		void onLinkClicked(String link);
	}
}
