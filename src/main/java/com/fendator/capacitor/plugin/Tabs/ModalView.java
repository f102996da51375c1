/*
 * Shows web content in a full-screen dialog for a Capacitor PluginCall. The dialog holds a thin
 * progress bar, a top bar (close button, title, optional right button) and a WebView that
 * WebViewProxy wraps. openModal builds this on the main thread, loads the URL, shows the dialog
 * and resolves the call with its callback id as tabId. The proxy then calls back into the on*
 * methods, which forward load, progress, download, upload and HTTP auth events to the call's
 * listeners. A URL matching the call's pattern, the close button or the back key leads to
 * closeModal, which cancels the dialog, destroys the WebView, fires CLOSED and removes the entry
 * under the call's callback id from the plugin's modal views.
 */
package com.fendator.capacitor.plugin.Tabs;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.Color;
import android.graphics.Rect;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Handler;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.webkit.HttpAuthHandler;
import android.webkit.MimeTypeMap;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.getcapacitor.Bridge;
import com.getcapacitor.JSObject;
import com.getcapacitor.Logger;
import com.getcapacitor.PluginCall;
import com.fendator.capacitor.R;
import com.fendator.capacitor.plugin.PdfViewer.PdfPresenter;
import com.fendator.capacitor.plugin.PdfViewer.PdfViewer;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;

public class ModalView {
    /**
     * Fixed view ids let findViewById find the title again later and let RelativeLayout rules
     * (RIGHT_OF, LEFT_OF) refer to the buttons.
     */
    static final int ID_TITLE = 10;
    static final int ID_BUTTON_LEFT = 11;
    static final int ID_BUTTON_RIGHT = 12;

    public int previousFailureCount = 0;
    /**
     * Set to the most recently constructed ModalView. openURIAsIntent reads it statically, and
     * WebViewProxy and LoginDialog are handed it. closeModal clears it only while it still points
     * at the closing view, so closing an older modal keeps a newer one reachable.
     */
    static ModalView instance = null;
    /**
     * When true, onReceivedHttpAuthRequest returns at once without using stored credentials or
     * showing the login dialog.
     */
    public boolean terminateBasicAuthHandling = false;

    /**
     * Pending chooser callbacks for single-file (vc) and multi-file (vcs) uploads. Each is held
     * until onFileUploadSelected delivers a result and is then nulled, so it is answered only
     * once.
     */
    private ValueCallback<Uri> vc = null;
    private ValueCallback<Uri[]> vcs = null;
    private WebViewProxy webViewProxy = null;
    /**
     * The call that opened this modal. Every event is notified on it, and its callback id is both
     * the returned tabId and the key removed on close. It is null until openModal runs.
     */
    private PluginCall call = null;
    private UrlMatcher urlMatcher = new UrlMatcher();
    /**
     * Root layout. It is null before openModal and again after closeModal, and closeModal and
     * checkMatchPattern use that as their "is open" test.
     */
    private LinearLayout view = null;
    private RelativeLayout topbar = null;
    private LinearLayout buttonLeft = null;
    private LinearLayout buttonRight = null;
    private ProgressBar progressBar = null;
    /**
     * Dialog hosting the root layout. addModalView sets it, and the cancel listener in
     * removeModalView nulls it.
     */
    private AlertDialog openedAlertDialog;

    private final Bridge capacitorBridge;
    private final FendatorTabs tabsPlugin;
    private final String fileUploadCallbackMethodName;
    /**
     * Captured in openModal before the first addButtonRight. setRightButton reads it too, so it
     * needs openModal's main-thread block to have run first.
     */
    private ButtonRightMetrics buttonRightMetrics;

    public ModalView(FendatorTabs tabsPlugin, String fileUploadCallbackMethodName) {
        // Registers itself as the static instance right away, before any view exists.
        instance = this;
        this.capacitorBridge = tabsPlugin.getBridge();
        this.tabsPlugin = tabsPlugin;
        this.fileUploadCallbackMethodName = fileUploadCallbackMethodName;
    }

    public final WebView getWebView() {
        // Throws NullPointerException before openModal has created webViewProxy, and so do close
        // and the other callers that go through it.
        return webViewProxy.getWebView();
    }

    /**
     * Answers whichever chooser callback is pending. The multi-file callback gets a one-element
     * array, or null when no file was picked (result null). Both fields are nulled afterwards, so
     * a second result reaches no one.
     */
    public void onFileUploadSelected(Uri result) {
        Logger.info("Handling File upload value callbacks");

        if (vc != null) {
            vc.onReceiveValue(result);
            vc = null;
        }
        if (vcs != null) {
            if(result != null) {
                vcs.onReceiveValue(new Uri[]{result});
            } else {
                vcs.onReceiveValue(null);
            }
            vcs = null;
        }
    }

    /**
     * A second call returns at once because view is already null. The CLOSED event is not sent
     * here directly; it runs from the runnable that removeModalView posts once the dialog is
     * cancelled.
     */
    public void closeModal(Activity activity, String url, boolean userCancelled) {

        if (view == null) return;

        JSObject info = new JSObject();
        info.put("url", url);
        // True for the close button and the back key; false for a pattern match and for close().
        info.put("userCancelled", userCancelled);

        removeModalView(activity, () -> {
            FendatorTabs
                    .Companion
                    .notifyListeners(call, FendatorTabs.Event.CLOSED, info);
        });

        if (instance == this) {
            instance = null;
        }

        view = null;
        // Needs call to be set. The key is the same callback id that openModal returned as tabId.
        FendatorTabs.Companion.getInstance().getModalViews().remove(call.getCallbackId());
    }

    public void close() {
        final Activity activity = capacitorBridge.getActivity();
        // Runs on the UI thread and reports the WebView's current URL with userCancelled false.
        activity.runOnUiThread(() -> closeModal(activity, getWebView().getUrl(), false));
    }

    public void setTitle(final String title) {
        // The title view is looked up on the calling thread, so topbar must already exist. Only
        // the text change is posted to the main thread.
        TextView titleView = topbar.findViewById(ID_TITLE);
        capacitorBridge.executeOnMainThread(() -> {
            titleView.setText(title);
        });
    }

    public void openModal(PluginCall call, String userAgent) {
        this.call = call;
        // The URL pattern is set synchronously. Everything else runs later on the main thread,
        // where the call is either rejected or resolved exactly once.
        this.urlMatcher.setPattern(call.getString("pattern"));

        final Activity activity = capacitorBridge.getActivity();
        capacitorBridge.executeOnMainThread(() -> {
            final String url = call.getString("url");
            // Absent options stay null. createTitle then shows an empty title and createButton
            // labels the button "Close".
            String title = call.hasOption("title") ? call.getString("title") : null;
            String closeButtonTitle = call.hasOption("closeButtonTitle") ? call.getString("closeButtonTitle") : null;
            if (!call.hasOption("theme")) {
                call.reject("`theme` is missing");
                return;
            }
            JSObject theme = call.getObject("theme");
            JSONArray bgColor = null;
            // has() passing while getJSONArray throws means the value is not an array, and the
            // call is rejected before any view is built.
            if (theme.has("bgColor")) {
                try {
                    bgColor = theme.getJSONArray("bgColor");
                } catch (JSONException e) {
                    e.printStackTrace();
                    // The call is rejected and no view is built, so it is answered only once.
                    call.reject("`theme.bgColor` is missing");
                    return;
                }
            }
            JSONArray fgColor = null;
            if (theme.has("fgColor")) {
                try {
                    fgColor = theme.getJSONArray("fgColor");
                } catch (JSONException e) {
                    e.printStackTrace();
                    call.reject("`theme.fgColor` is missing");
                    return;
                }
            }

            DisplayMetrics displayMetrics = new DisplayMetrics();

            Logger.info("Displaying modal view.");
            this.view = new LinearLayout(activity);
            this.view.setOrientation(LinearLayout.VERTICAL);
            this.view.setLayoutParams(
                    new ViewGroup.LayoutParams(
                            ViewGroup.LayoutParams.MATCH_PARENT,
                            ViewGroup.LayoutParams.MATCH_PARENT
                    )
            );
            // Color arrays are read as [r, g, b, a]: index 3 goes to the alpha argument. For
            // example, [255, 0, 0, 255] gives opaque red 0xffff0000. An array shorter than four
            // throws JSONException, and the opaque light grey default is kept.
            int bgColorAsInt = 0xffeeeeee;
            if (bgColor != null) {
                try {
                    bgColorAsInt = Color.argb(
                            bgColor.getInt(3),
                            bgColor.getInt(0),
                            bgColor.getInt(1),
                            bgColor.getInt(2)
                    );
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
            this.view.setBackgroundColor(bgColorAsInt);

            // Height 2 is raw pixels, not scaled by density. onProgressChanged hides the bar at
            // 100.
            progressBar = new ProgressBar(activity, null, android.R.attr.progressBarStyleHorizontal);
            progressBar.setMax(100);
            progressBar.setProgress(0);
            progressBar.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 2));
            progressBar.setBackgroundColor(Color.BLACK);
            this.view.addView(progressBar);

            // Fills displayMetrics. Every size below (bar heights, paddings, font size) is
            // density-based, so this must come before createTopBar and the create* calls.
            activity.getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);

            // add top bar
            topbar = createTopBar(displayMetrics, bgColorAsInt);

            // add close button
            buttonLeft = createButton(displayMetrics, closeButtonTitle, fgColor);
            buttonLeft.setId(ID_BUTTON_LEFT);
            // The close button is 32dp tall and pinned to the left edge of the top bar.
            RelativeLayout.LayoutParams buttonLeftLayout =
                    new RelativeLayout.LayoutParams(
                            ViewGroup.LayoutParams.WRAP_CONTENT,
                            Math.round(32 * displayMetrics.density)
                    );
            buttonLeftLayout.addRule(RelativeLayout.ALIGN_PARENT_LEFT, RelativeLayout.TRUE);
            topbar.addView(buttonLeft, buttonLeftLayout);

            // add title
            TextView titleView = createTitle(displayMetrics, title, fgColor);
            RelativeLayout.LayoutParams titleLayout = new RelativeLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT
            );
            // The title starts right of the close button; addButtonRight later adds a LEFT_OF rule
            // so it also ends before the right button.
            titleLayout.addRule(RelativeLayout.RIGHT_OF, buttonLeft.getId());
            topbar.addView(titleView, titleLayout);

            this.view.addView(topbar);

            // add WebView Proxy
            Logger.info("Adding WebView Proxy");
            // Passes the static instance, the most recently constructed ModalView, rather than
            // this.
            webViewProxy = new WebViewProxy(instance, activity);
            WebView webView = webViewProxy.register(userAgent);
            // Weight 1 with MATCH_PARENT lets the WebView take all height left below the progress
            // bar and the top bar.
            LinearLayout.LayoutParams layoutParams =
                    new LinearLayout.LayoutParams(
                            ViewGroup.LayoutParams.MATCH_PARENT,
                            ViewGroup.LayoutParams.MATCH_PARENT,
                            1.0F
                    );
            this.view.addView(webView, layoutParams);

            // set up WebView for URL to load
            webView.loadUrl(url);

            // Shows the dialog before the right button is added. topbar is already inside the
            // dialog's layout, so the later addView changes what is shown.
            addModalView(this.view, activity);
            webView.requestFocus(View.FOCUS_DOWN);

            buttonRightMetrics = new ButtonRightMetrics(
                displayMetrics,
                Math.round(32 * displayMetrics.density),
                fgColor
            );
            // buttonRightMetrics is stored first because addButtonRight and later setRightButton
            // calls read it. Without buttonRight an empty config adds no button.
            addButtonRight(call.getObject("buttonRight", new JSObject()));

            // The same callback id is the key closeModal removes from the plugin's modal views.
            JSObject result = new JSObject().put("tabId", call.getCallbackId());
            call.resolve(result);
        });
    }

    private String[] normaliseMimeTypes(String types) {
        if (types == null) {
            return new String[]{"*/*"};
        }
        String[] typesArray = types.split(",");
        List<String> results = new ArrayList<>();
        MimeTypeMap mimeTypeMap = MimeTypeMap.getSingleton();
        for (String currentType : typesArray) {
            if (currentType.startsWith(".")) {
                // This looks like an extension so we need to translate it into a mime type
                currentType = mimeTypeMap.getMimeTypeFromExtension(currentType.substring(1));
                if (currentType != null) {
                    results.add(currentType);
                }
            } else if (mimeTypeMap.hasMimeType(currentType)) {
                results.add(currentType);
            }
        }

        if (results.size() == 0) {
            return new String[]{"*/*"};
        }
        return results.toArray(new String[results.size()]);
    }

    // Open a URI in an external app, falling back to the PDF viewer.
    public static void openURIAsIntent(final Uri uri) {
        Logger.info("Trying to open URI as intent: " + uri.toString());

        Intent intent = new Intent(Intent.ACTION_VIEW, uri);
        Activity activity = FendatorTabs.Companion.getInstance().getBridge().getActivity();

        // Only activities matching the default category count. When none match, the URI is offered
        // to the PDF viewer, whose activity comes from the static instance, so a live instance is
        // required there.
        List<ResolveInfo> resInfos = activity.getPackageManager().queryIntentActivities(intent, PackageManager.MATCH_DEFAULT_ONLY);

        if (resInfos.size() > 0) {
            Logger.info("Allowing another Android app to handle URL: " + uri);
            activity.startActivity(intent);
        } else {
            PdfPresenter pdfPresenter = new PdfPresenter();
            if (pdfPresenter.isValidUrl(uri.toString()).getResponse()) {
                pdfPresenter.showPdf(uri.toString(), new PdfViewer(instance.capacitorBridge.getActivity()), null);
            } else {
                Logger.warn("Attempted to open a URL which could not be handled: " + uri);
            }
        }
    }

    /**
     * Only the URL is used; the user agent, content disposition, MIME type and length are ignored.
     */
    public void onDownloadStart(String url, String userAgent,
                                String contentDisposition, String mimetype,
                                long contentLength) {

        // stop loading and hand the file URL to an external app
        webViewProxy.getWebView().stopLoading();
        Logger.info("Received a file download response. Opening URL externally ");

        openURIAsIntent(Uri.parse(url));
    }

    /**
     * Stores the callback for onFileUploadSelected and opens a system chooser. The activity result
     * goes to the plugin method named by fileUploadCallbackMethodName, tied to this modal's call.
     */
    public void onFileUpload(ValueCallback<Uri> uploadMsg, String acceptType) {

        vc = uploadMsg;
        Logger.info("Received a file upload event. Opening native File Browser with mime type:" + acceptType);
        Intent i = new Intent(Intent.ACTION_GET_CONTENT);
        i.addCategory(Intent.CATEGORY_OPENABLE);

        String[] mimeTypes = normaliseMimeTypes(acceptType);
        i.putExtra(Intent.EXTRA_MIME_TYPES, mimeTypes);

        // With EXTRA_MIME_TYPES the intent type is set to the wildcard, and the list given above
        // limits what can be picked.
        i.setType("*/*");
        this.tabsPlugin.startActivityForResult(
            call,
            Intent.createChooser(i, "File Browser"),
            fileUploadCallbackMethodName
        );
    }

    /**
     * Same flow as onFileUpload for the multi-file callback. The accept types are joined with
     * commas first, so [".pdf"] becomes ".pdf" and then "application/pdf".
     */
    public void onFilesUpload(ValueCallback<Uri[]> filesUploadCallback, WebChromeClient.FileChooserParams fileChooserParams) {
        Logger.info("Received a file upload event. Opening native File Browser with MIME " +
                "Types:");

        this.vcs = filesUploadCallback;
        Intent i = new Intent(Intent.ACTION_GET_CONTENT);
        i.addCategory(Intent.CATEGORY_OPENABLE);

        String[] mimeTypes = normaliseMimeTypes(TextUtils.join(",", fileChooserParams.getAcceptTypes()));
        i.putExtra(Intent.EXTRA_MIME_TYPES, mimeTypes);

        i.setType("*/*");
        this.tabsPlugin.startActivityForResult(
            call,
            Intent.createChooser(i, "File Browser"),
            fileUploadCallbackMethodName
        );
    }

    /**
     * Expects 0 to 100. The bar is hidden only at exactly 100, so the next load, starting below
     * 100, makes it visible again.
     */
    public void onProgressChanged(int progress) {
        progressBar.setProgress(progress);
        if (progress == 100) {
            progressBar.setVisibility(View.INVISIBLE);
        } else {
            progressBar.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Subresource URLs are checked as well, so a matching image or script request closes the modal
     * too; the result is ignored here.
     */
    public void onLoadResource(String url) {
        checkMatchPattern(url);
    }

    /**
     * Returning true stops the WebView from loading the URL, which happens only when the pattern
     * matched and the modal is closing.
     */
    public boolean shouldOverrideUrlLoading(String url) {
        return checkMatchPattern(url);
    }

    public void onLoadStarted(String url) {
        JSObject args = new JSObject();
        args.put("url", url);
        FendatorTabs
                .Companion
                .notifyListeners(call, FendatorTabs.Event.LOAD_STARTED, args);
    }

    public void onLoadFinished(String url) {
        JSObject args = new JSObject();
        args.put("url", url);
        FendatorTabs
                .Companion
                .notifyListeners(call, FendatorTabs.Event.LOAD_FINISHED, args);
    }

    public void onLoadError(String errorMessage, String url) {
        // Logged, then sent to listeners as LOAD_ERROR with the failing URL and the message as
        // description.
        Logger.warn("[Forge modal WebView error] " + errorMessage);

        JSObject args = new JSObject();
        args.put("url", url);
        args.put("description", errorMessage);
        FendatorTabs
                .Companion
                .notifyListeners(call, FendatorTabs.Event.LOAD_ERROR, args);
    }

    /**
     * Matches only while the modal is open (view not null). The close is posted to the UI thread
     * and true is returned at once, before the dialog is gone.
     */
    private boolean checkMatchPattern(String url) {
        // Check for a user defined pattern
        if (url != null && this.view != null) {
            if (urlMatcher.matches(url)) {
                Logger.info("Match pattern hit in modal view, closing and returning current URL.");
                final Activity a = capacitorBridge.getActivity();
                capacitorBridge.getActivity().runOnUiThread(() -> closeModal(a, url, false));
                return true;
            }
        }
        return false;
    }

    /**
     * The view parameter is the WebView and hides the layout field of the same name. Returns true
     * in the three cases where the handler is left untouched (auth disabled or missing config,
     * handling terminated, page not https). Returns false when it proceeds with stored credentials
     * or shows the login dialog.
     */
    public boolean onReceivedHttpAuthRequest(WebView view, HttpAuthHandler handler, String host, String realm) {
        Logger.info("ModalView::onReceivedHttpAuthRequest");
        JSObject basicAuthConfig = this.call.getObject("basicAuthConfig");
        if (basicAuthConfig == null  || !basicAuthConfig.getBoolean("enabled", false)) {
            Logger.info("ModalView::onReceivedHttpAuthRequest basicAuth disabled.");
            return true;
        }
        if (terminateBasicAuthHandling) {
            return true;
        }

        if (!view.getUrl().startsWith("https:")) {
            Logger.warn("Basic Auth is only supported for sites served over https");
            return true;
        }
        final String[] credentials = view.getHttpAuthUsernamePassword(host, realm);

        // Uses the WebView's stored username and password (index 0 and 1) only when the handler
        // allows stored credentials and both are present.
        if (handler.useHttpAuthUsernamePassword() && credentials != null && credentials.length >= 2) {
            Logger.info("ModalView::onReceivedHttpAuthRequest useHttpAuthUsernamePassword is TRUE");
            Logger.info("\tStored credentials are available.");
            handler.proceed(credentials[0], credentials[1]);
            return false;
        }

        // Each label falls back to the LoginDialog.Text default when basicAuthConfig lacks its
        // key.
        capacitorBridge.executeOnMainThread(() -> {
            LoginDialog.Text text = new LoginDialog.Text();
            text.title = basicAuthConfig.getString("title", text.title);
            text.passwordHint = basicAuthConfig.getString("passwordLabel", text.passwordHint);
            text.usernameHint = basicAuthConfig.getString("usernameLabel", text.usernameHint);
            text.loginButton = basicAuthConfig.getString("loginButtonTitle", text.loginButton);
            text.cancelButton = basicAuthConfig.getString("cancelButtonTitle", text.cancelButton);

            LoginDialog loginDialog = new LoginDialog(
                    capacitorBridge.getActivity(),
                    instance,
                    view,
                    handler,
                    host,
                    realm,
                    text,
                    true,
                    true
            );

            loginDialog.show();
        });
        return false;
    }

    /**
     * Builds a 50dp top bar with 8dp side padding. Its touch listener consumes every touch the
     * child buttons leave unhandled, so those touches stop at the bar and reach no view below it.
     */
    private RelativeLayout createTopBar(DisplayMetrics displayMetrics, int bgColor) {
        RelativeLayout topbar = new RelativeLayout(capacitorBridge.getActivity());
        int height = Math.round(50 * displayMetrics.density);
        int margin = Math.round(8 * displayMetrics.density);
        topbar.setLayoutParams(
                new ViewGroup.LayoutParams(
                        ViewGroup.LayoutParams.MATCH_PARENT,
                        height
                )
        );
        topbar.setGravity(Gravity.CENTER);
        topbar.setBackgroundDrawable(new ColorDrawable(bgColor));
        topbar.setPadding(margin, 0, margin, 0);
        topbar.setOnTouchListener((view, motionEvent) -> {
            Logger.info("Handle onTouch() => will be ignored to prevent click events on underlying layers.");
            return true;
        });
        return topbar;
    }

    /**
     * Single-line title cut with an ellipsis at the end. The color defaults to black, or comes
     * from the same [r, g, b, a] array as the buttons.
     */
    private TextView createTitle(DisplayMetrics displayMetrics, String title, JSONArray fgColorJsonArray) {
        TextView titleTextView = new TextView(capacitorBridge.getActivity());
        titleTextView.setId(ID_TITLE);

        titleTextView.setText(title != null ? title : "");
        int fgColor = Color.BLACK;
        if (fgColorJsonArray != null) {
            try {
                fgColor = Color.argb(
                        fgColorJsonArray.getInt(3),
                        fgColorJsonArray.getInt(0),
                        fgColorJsonArray.getInt(1),
                        fgColorJsonArray.getInt(2)
                );
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        titleTextView.setTextColor(fgColor);
        titleTextView.setGravity(Gravity.START);
        titleTextView.setSingleLine();
        titleTextView.setEllipsize(TextUtils.TruncateAt.END);

        applyDefaultTextLayout(displayMetrics, titleTextView);

        return titleTextView;
    }

    /**
     * Vertical padding is 4dp and horizontal padding is twice that. At density 2 that is 8px top
     * and bottom and 16px left and right.
     */
    private void applyButtonPadding(DisplayMetrics displayMetrics, View view) {
        final int padding = Math.round(4 * displayMetrics.density);
        view.setPadding(padding*2, padding, padding*2, padding);
    }

    private void applyDefaultTextLayout(DisplayMetrics displayMetrics, TextView textView) {
        applyButtonPadding(displayMetrics, textView);
        // Density is used instead of scaled density, so the 18dp text (36px at density 2) does not
        // follow the user's font-size setting.
        final float fontSizePx = 18 * displayMetrics.density;
        textView.setTextSize(TypedValue.COMPLEX_UNIT_PX, fontSizePx);
    }

    /**
     * Close-button variant: with no call, a press closes the modal instead of sending
     * BUTTON_PRESSED.
     */
    private LinearLayout createButton(DisplayMetrics displayMetrics, String label, JSONArray fgColorJsonArray) {
        return createButton(displayMetrics, label, null, fgColorJsonArray, null);
    }

    private LinearLayout createButton(
        DisplayMetrics displayMetrics,
        String label,
        String icon,
        JSONArray fgColorJsonArray,
        PluginCall call
    ) {
        LinearLayout button = new LinearLayout(capacitorBridge.getActivity());
        // Being long-clickable makes the view's own touch handling consume ACTION_DOWN even though
        // the listener returns false, so ACTION_UP still reaches the listener.
        button.setLongClickable(true);
        button.setOnTouchListener((view, motionEvent) -> {
            // Dims the button to 30% while pressed and restores it on release. On release a right
            // button (call set) notifies BUTTON_PRESSED on that call; the close button closes the
            // modal with userCancelled true.
            if (motionEvent.getAction() == MotionEvent.ACTION_DOWN) {
                view.setAlpha(.3f);
            } else if (motionEvent.getAction() == MotionEvent.ACTION_UP) {
                view.setAlpha(1f);
                if (call != null) {
                    FendatorTabs
                            .Companion
                            .notifyListeners(call, FendatorTabs.Event.BUTTON_PRESSED, new JSObject());
                    return false;
                }

                Logger.info("Modal view close button pressed, returning to main webview.");
                Activity a = capacitorBridge.getActivity();
                capacitorBridge.getActivity().runOnUiThread(() -> closeModal(a, webViewProxy.getWebView().getUrl(), true));
            }
            return false;
        });

        // Default button color is an opaque blue; a theme fgColor array replaces it the same way
        // as the background.
        int fgColor = 0xff1c8dd9;
        if (fgColorJsonArray != null) {
            try {
                fgColor = Color.argb(
                    fgColorJsonArray.getInt(3),
                    fgColorJsonArray.getInt(0),
                    fgColorJsonArray.getInt(1),
                    fgColorJsonArray.getInt(2)
                );
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        button.setGravity(Gravity.CENTER);

        // Icons are read from the app assets under "public/" and tinted with the foreground color.
        // An unreadable file returns null, which addButtonRight treats as no button.
        if (icon != null) {
            ImageView imageView = new ImageView(capacitorBridge.getActivity());
            imageView.setScaleType(ImageView.ScaleType.FIT_CENTER);
            imageView.setMinimumHeight(100);
            imageView.setMinimumWidth(100);

            try (InputStream inputStream = capacitorBridge
                    .getActivity()
                    .getAssets()
                    .open("public/" + icon)) {
                Drawable d = Drawable.createFromStream(inputStream, null);
                d.setTint(fgColor);
                imageView.setImageDrawable(d);
            } catch (IOException io) {
                Logger.error("Could not create button from image file: " + "\'" + icon);
                return null;
            }

            button.addView(imageView);

        } else {
            TextView buttonTextView = new TextView(capacitorBridge.getActivity());
            buttonTextView.setText(label != null ? label : "Close");
            buttonTextView.setTextColor(fgColor);
            buttonTextView.setGravity(Gravity.CENTER);

            applyDefaultTextLayout(displayMetrics, buttonTextView);

            button.addView(buttonTextView);
        }

        return button;
    }

    /**
     * Holds the sizes and tint captured in openModal, so right buttons set later through
     * setRightButton look like the first one.
     */
    private static class ButtonRightMetrics {
        public ButtonRightMetrics(DisplayMetrics displayMetrics, int requiredSize, JSONArray fgColorJsonArray) {
            this.displayMetrics = displayMetrics;
            this.requiredSize = requiredSize;
            this.tint = fgColorJsonArray;
        }
        public DisplayMetrics displayMetrics;
        public int requiredSize;
        public JSONArray tint;
    }

    /**
     * Title wins over icon; with neither, or with an icon file that is missing, no button is added
     * and whichever button was there stays.
     */
    private void addButtonRight(JSObject buttonRightConf) {
        LinearLayout button;
        if (buttonRightConf.has("title")) {
            final String title = buttonRightConf.getString("title");
            button = createButton(buttonRightMetrics.displayMetrics, title, null, buttonRightMetrics.tint, call);
        } else if (buttonRightConf.has("icon")) {
            final String icon = buttonRightConf.getString("icon");
            button = createButton(buttonRightMetrics.displayMetrics, "", icon, buttonRightMetrics.tint, call);
            // A missing icon file gives no button, so none is added.
            if (button == null) {
                return;
            }
            applyButtonPadding(buttonRightMetrics.displayMetrics, button);
        } else {
            return;
        }

        button.setId(ID_BUTTON_RIGHT);
        // Changes the title's existing layout params in place so it ends left of ID_BUTTON_RIGHT.
        // Every right button reuses that id, so the rule keeps pointing at whichever button is
        // current.
        TextView title = topbar.findViewById(ID_TITLE);
        RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) title.getLayoutParams();
        params.addRule(RelativeLayout.LEFT_OF, button.getId());
        RelativeLayout.LayoutParams buttonTextViewRightLayout =
            new RelativeLayout.LayoutParams(
                    ViewGroup.LayoutParams.WRAP_CONTENT,
                    buttonRightMetrics.requiredSize
            );

        // Drops the previous right button before adding the new one, so at most one sits in the
        // top bar.
        if(this.buttonRight != null) {
            topbar.removeView(this.buttonRight);
            this.buttonRight = null;
        }

        buttonTextViewRightLayout.addRule(RelativeLayout.ALIGN_PARENT_RIGHT, RelativeLayout.TRUE);
        this.buttonRight = button;
        topbar.addView(button, buttonTextViewRightLayout);
    }

    /**
     * Unlike addButtonRight's fallback, this removes the current button first, so an empty config
     * or a missing icon leaves no right button. It changes views, so it has to run on the UI
     * thread.
     */
    public void setRightButton(JSObject buttonRightConf) {
        if(this.buttonRight != null) {
            topbar.removeView(this.buttonRight);
            this.buttonRight = null;
        }

        addButtonRight(buttonRightConf);
    }

    /**
     * Sizes the root layout to the visible display frame, shows it in a styled dialog and routes
     * the back key. That key moves back in the WebView's history when it can, and otherwise closes
     * the modal with userCancelled true.
     */
    private void addModalView(LinearLayout view, Activity activity) {

        Rect size = new Rect();
        View decorView = activity.getWindow().getDecorView();
        decorView.getWindowVisibleDisplayFrame(size);
        AlertDialog.Builder builder = new AlertDialog.Builder(activity, R.style.BrowserDialog);

        view.setMinimumWidth(size.width());
        view.setMinimumHeight(size.height());

        builder.setView(view);

        openedAlertDialog = builder.create();
        Window window = openedAlertDialog.getWindow();
        if (window != null) {
            window.setWindowAnimations(R.style.SlidingDialogAnimation);
            // The animation style is set again once the decor view has processed the posted
            // runnable.
            window.getDecorView().post(() -> window.setWindowAnimations(R.style.SlidingDialogAnimation));
        }
        openedAlertDialog.setOnKeyListener((dialogInterface, keyCode, event) -> {
            WebView mWebView = getWebView();

            // Only key-down is handled, so one back press gives one step. The key is consumed in
            // both cases, so the dialog does not cancel itself.
            if (event.getAction() == KeyEvent.ACTION_DOWN) {
                if (keyCode == KeyEvent.KEYCODE_BACK && mWebView != null) {
                    if (mWebView.canGoBack()) {
                        Logger.info("Back button pressed in modal view, navigating to previous URL.");
                        mWebView.goBack();
                    } else {
                        Logger.info("Back button pressed, closing modal view.");
                        closeModal(activity, mWebView.getUrl(), true);
                    }
                    return true;
                }
            }
            return false;
        });

        openedAlertDialog.setTitle(null);
        openedAlertDialog.show();
        if (window != null) {
            // Applied after show() so the dialog window fills the screen. Clearing both flags lets
            // the soft keyboard open for inputs in the WebView.
            window.setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
            window.clearFlags(WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE | WindowManager.LayoutParams.FLAG_ALT_FOCUSABLE_IM);
        }
    }

    /**
     * Without an open dialog nothing happens and the runnable, with its CLOSED event, never runs.
     * Otherwise the cancel listener posts the runnable to the main looper, drops the dialog
     * reference and destroys the WebView.
     */
    private void removeModalView(Activity activity, final Runnable runnable) {
        if (openedAlertDialog == null) {
            return;
        }
        Handler handler = new Handler(activity.getMainLooper());
        openedAlertDialog.setOnCancelListener(dialogInterface -> {
            handler.post(runnable);
            openedAlertDialog = null;
            getWebView().destroy();
        });
        openedAlertDialog.cancel();
    }

}
