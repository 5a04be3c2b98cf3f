/*
 * Serves WebView requests for an ArticleFragment. Favicon requests get an empty answer, and the
 * article's featured image is served from the image pipeline's main disk cache when present.
 * Everything else falls through to default loading. Link clicks go to the fragment's
 * ArticleLinkListener when one is attached, and the old and new overloads of each callback share
 * the same logic.
 */
package app.article;

import android.os.Build;
import android.webkit.MimeTypeMap;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import app.ui.Logger;

import com.facebook.cache.common.CacheKey;

import com.belvadex.newsplus.database.dao.ItemDAO;

import com.facebook.binaryresource.BinaryResource;
import com.facebook.imagepipeline.cache.DefaultCacheKeyFactory;
import com.facebook.imagepipeline.core.ImagePipelineFactory;
import com.facebook.binaryresource.FileBinaryResource;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URI;
import java.net.URISyntaxException;

public final class ArticleWebViewClient extends WebViewClient {
	public final ArticleFragment fragment;

	public ArticleWebViewClient(ArticleFragment articleFragment) {
		this.fragment = articleFragment;
	}

	public final WebResourceResponse resolveResource(String url) {
		ItemDAO item;
		if (url.endsWith("favicon.ico")) {
			// From Lollipop on the answer is 204 No Content with no body; before that only the
			// three-argument constructor exists, which gives a null stream.
			return Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP
					? new WebResourceResponse(null, null, HttpURLConnection.HTTP_NO_CONTENT,
					"No Content", null, null)
					: new WebResourceResponse(null, null, null);
		}

		// Фильтруем изображения, показываем только значения для ItemID
		item = fragment.item;
		// Only an exact match with featuredImageUrl is served from cache; all other images load
		// normally.
		if (item != null && url.equals(item.featuredImageUrl)) {
			com.facebook.imagepipeline.request.ImageRequest imageRequest = com.facebook.imagepipeline.request.ImageRequest.fromUri(url);
			if (imageRequest != null) {
				// Look the image up in the disk cache
				CacheKey cacheKey = DefaultCacheKeyFactory.getInstance().getEncodedCacheKey(imageRequest, null);
				BinaryResource resource;
				try {
					resource = ImagePipelineFactory.getInstance().getMainFileCache().getResource(cacheKey);
					// A cache miss or any lookup error returns null, and the WebView then fetches
					// the image over the network.
					if (resource == null) {
						return null;
					}
				} catch (Exception ex) {
					return null;
				}
				FileInputStream imageStream;
				try {
					// Assumes the cached resource is file-backed; the open stream is handed to the
					// WebView in the response.
					File file = ((FileBinaryResource) resource).getFile();
					imageStream = new FileInputStream(file);
				} catch (IOException e) {
					e.printStackTrace();
					return null;
				}
				String mimeType = null;
				// When no extension is found, the URL is rebuilt without its query and tried
				// again.
				String fileExtension = MimeTypeMap.getFileExtensionFromUrl(url);
				if (fileExtension == null || fileExtension.length() == 0) {
					// Retry with the query removed
					URI uri;
					try {
						uri = new URI(url);
						URI uri2 = new URI(
								uri.getScheme(), uri.getAuthority(),
								uri.getPath(), /* no query: */ null,
								uri.getFragment());
						fileExtension = MimeTypeMap.getFileExtensionFromUrl(uri2.toString());
					} catch (URISyntaxException e) {
						// Ignore
					}
				}
				if (fileExtension != null && fileExtension.length() != 0) {
					// With no extension mimeType stays null, and the encoding is always null.
					mimeType = MimeTypeMap.getSingleton().getMimeTypeFromExtension(fileExtension);
				}

				return new WebResourceResponse(mimeType, null, imageStream);
			}
		}

		return null;
	}

	@Override
	public final WebResourceResponse shouldInterceptRequest(WebView webView, WebResourceRequest request) {
		// The newer overload passes the URL as a string to the same resolver as the older one.
		WebResourceResponse response = resolveResource(request.getUrl().toString());
		if (response != null) {
			return response;
		} else {
			return super.shouldInterceptRequest(webView, request);
		}
	}

	@Override
	public final void onReceivedError(WebView webView, WebResourceRequest request, WebResourceError error) {
		super.onReceivedError(webView, request, error);
		Logger.error(ArticleFragment.TAG, String.format("WebView request: %s error: %s", request.getUrl(), error.getDescription()));
	}

	@Override
	public final boolean shouldOverrideUrlLoading(WebView webView, String url) {
		Logger.info(ArticleFragment.TAG, "shouldOverrideUrlLoading: " + url);

		// With a listener every navigation is consumed by returning true, so the WebView never
		// follows links itself.
		if (fragment.linkListener != null) {
			fragment.linkListener.onLinkClicked(url);
			return true;
		} else {
			return super.shouldOverrideUrlLoading(webView, url);
		}
	}

	@Override
	public final WebResourceResponse shouldInterceptRequest(WebView webView, String url) {
		WebResourceResponse response = resolveResource(url);
		if (response != null) {
			return response;
		} else {
			return super.shouldInterceptRequest(webView, url);
		}
	}

	@Override
	public final void onReceivedError(WebView webView, int errorCode, String description, String failedUrl) {
		super.onReceivedError(webView, errorCode, description, failedUrl);
		Logger.error(ArticleFragment.TAG, String.format("WebView request: %s error: %s", failedUrl, description));
	}
}
