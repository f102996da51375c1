/*
 * Builds an Android WebView for a modal view and forwards its browser events to the owning
 * ModalView. register must run before getWebView returns anything but null: it creates the
 * WebView, stores it, applies settings and the user agent, then attaches a chrome client and a web
 * view client whose callbacks call the matching ModalView methods. Pages that open popup windows
 * have them loaded back into the stored WebView, and links with a scheme other than http are
 * handed to ModalView to open as intents.
 */
package com.fendator.capacitor.plugin.Tabs;

import android.app.Activity;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Message;
import android.webkit.CookieManager;
import android.webkit.HttpAuthHandler;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.getcapacitor.Logger;

/**
 * Registers WebView and event listeners
 * */
public class WebViewProxy {

    private ModalView parentView;
    private Activity activity;
    /**
     * Null until register runs; each register call replaces it with a new instance.
     */
    private WebView webView = null;

    public WebViewProxy(ModalView parentView, Activity activity) {
        this.parentView = parentView;
        this.activity = activity;
    }

    /**
     * Initialize WebView, apply modifications and assign listeners
     * */
    public WebView register(String useragent) {
        WebView webView = new WebView(activity);
        // Stored before listeners are attached because the popup client in onCreateWindow loads
        // URLs into this field.
        this.webView = webView;
        CookieManager.getInstance().setAcceptThirdPartyCookies(webView, true);

        // set listener
        webView.setDownloadListener((url, userAgent, contentDisposition, cmimetype, contentLength) -> {
            this.parentView.onDownloadStart(url, userAgent, contentDisposition, cmimetype, contentLength);
        });

        // initialize settings
        WebSettings webSettings = webView.getSettings();
        webSettings.setAllowContentAccess(true);
        webSettings.setJavaScriptEnabled(true);
        webSettings.setDomStorageEnabled(true);
        webSettings.setGeolocationEnabled(true);
        webView.setInitialScale(1);
        webSettings.setUseWideViewPort(true);
        webSettings.setBuiltInZoomControls(true);
        // Pinch-to-zoom stays enabled while the on-screen zoom buttons are hidden.
        webSettings.setDisplayZoomControls(false);
        webSettings.setAllowFileAccessFromFileURLs(false);
        webSettings.setAllowUniversalAccessFromFileURLs(false);
        webSettings.setMediaPlaybackRequiresUserGesture(false);
        webSettings.setJavaScriptCanOpenWindowsAutomatically(true);
        webSettings.setUserAgentString(useragent);

        // initialize chrome client
        webView.setWebChromeClient(new WebChromeClient() {
            @Override
            public void onProgressChanged(WebView view, int newProgress) {
                WebViewProxy.this.parentView.onProgressChanged(newProgress);
                super.onProgressChanged(view, newProgress);
            }

            @Override
            public boolean onCreateWindow(final WebView view, boolean isDialog, boolean isUserGesture, final Message resultMsg) {
                // The popup gets a throwaway WebView whose only hook is onLoadResource, so the
                // first resource it requests is loaded in the main WebView instead and the popup
                // view is then destroyed, keeping navigation in one view.
                WebView newWebView = new WebView(WebViewProxy.this.activity);
                newWebView.setWebViewClient(new WebViewClient() {
                    @Override
                    public void onLoadResource(WebView childView, final String url) {
                        WebViewProxy.this.webView.loadUrl(url);
                        newWebView.removeAllViews();
                        newWebView.destroy();
                    }
                });
                // The transport in resultMsg.obj receives the new view, and sending the message
                // completes window creation; returning true tells WebView a window was made.
                WebView.WebViewTransport webViewTransport =
                        (WebView.WebViewTransport) resultMsg.obj;
                webViewTransport.setWebView(newWebView);
                resultMsg.sendToTarget();
                return true;
            }

            @Override
            public boolean onShowFileChooser(WebView webView, ValueCallback<Uri[]> filePathCallback, FileChooserParams fileChooserParams) {
                WebViewProxy.this.parentView.onFilesUpload(filePathCallback, fileChooserParams);
                // Returning true commits to calling filePathCallback later, which is left to
                // ModalView.onFilesUpload.
                super.onShowFileChooser(webView, filePathCallback, fileChooserParams);
                return true;
            }
        });
        // set web view client
        webView.setWebViewClient(new WebViewClient() {
            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon) {
                super.onPageStarted(view, url, favicon);
                WebViewProxy.this.parentView.onLoadStarted(url);
            }

            @Override
            public void onLoadResource(WebView view, String url) {
                super.onLoadResource(view, url);
                WebViewProxy.this.parentView.onLoadResource(url);
            }

            @Override
            public void onPageFinished(WebView view, String url) {
                super.onPageFinished(view, url);
                WebViewProxy.this.parentView.onLoadFinished(url);
            }

            @Override
            public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
                // Only the description and failing URL are passed on; the error code is dropped
                // and the default handling is not run.
                WebViewProxy.this.parentView.onLoadError(description, failingUrl);
            }

            @Override
            public void onReceivedHttpAuthRequest(WebView view, HttpAuthHandler handler, String host, String realm) {
                Logger.info("WebViewProxy::onReceivedHttpAuthRequest");
                // ModalView decides whether the default handler runs; when it returns false it is
                // expected to have proceeded or cancelled the handler itself.
                boolean callSuper = WebViewProxy.this.parentView.onReceivedHttpAuthRequest(view, handler, host, realm);
                if (callSuper){
                    super.onReceivedHttpAuthRequest(view, handler, host, realm);
                }
            }

            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                // Checks run in order: ModalView may claim the URL first, then about URLs are
                // swallowed, then other schemes are opened externally. For example "tel:123" fails
                // the http prefix test, so it is sent to openURIAsIntent and true stops the
                // WebView loading it.
                if (WebViewProxy.this.parentView.shouldOverrideUrlLoading(url)) {
                    return true;
                }
                if (url.startsWith("about")) {
                    return true;
                }

                if (!url.startsWith("http") && !url.startsWith("https")) {
                    ModalView.openURIAsIntent(Uri.parse(url));
                    return true;
                }

                // False lets the WebView load http and https URLs itself.
                return false;
            }
        });
        return webView;
    }

    /**
     * Getter for internal web view
     * */
    protected final WebView getWebView() {
        // Returns null if register has not been called yet.
        return this.webView;
    }

}
