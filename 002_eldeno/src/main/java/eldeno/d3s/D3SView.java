package eldeno.d3s;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.webkit.JavascriptInterface;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;

/**
 * The web view in which a 3-D Secure authorization runs. It posts MD, PaReq and TermUrl to the
 * card issuer's ACS; when the ACS's page posts back to TermUrl, the view stops there, reads the
 * PaRes and MD of the posted form through its JavaScript bridge and reports them.
 */
public class D3SView extends WebView {
    private static final String READ_POSTED_FORM = "(function(){var f=document.forms;for(var i=0;i<f.length;i++){"
            + "var e=f[i].elements;if(e.PaRes){D3SJS.completed(e.PaRes.value,e.MD?e.MD.value:'');return;}}})()";

    private D3SSViewAuthorizationListener authorizationListener;
    private String postbackUrl;

    public D3SView(Context context) {
        super(context);
        getSettings().setJavaScriptEnabled(true);
        addJavascriptInterface(new Bridge(), "D3SJS");
        setWebViewClient(new WebViewClient() {
            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon) {
                if (postbackUrl != null && url.startsWith(postbackUrl)) {
                    view.stopLoading();
                    view.evaluateJavascript(READ_POSTED_FORM, null);
                }
            }

            @Override
            public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
                authorizationListener.onAuthorizationWebPageLoadingError(errorCode, description, failingUrl);
            }
        });
        setWebChromeClient(new WebChromeClient() {
            @Override
            public void onProgressChanged(WebView view, int newProgress) {
                authorizationListener.onAuthorizationWebPageLoadingProgressChanged(newProgress);
            }
        });
    }

    public void setAuthorizationListener(D3SSViewAuthorizationListener listener) {
        this.authorizationListener = listener;
    }

    /** Posts the authorization request to the ACS through a form that submits itself. */
    public void authorize(String acsUrl, String md, String paReq, String postbackUrl) {
        this.postbackUrl = postbackUrl;
        String form = "<html><body onload=\"document.forms[0].submit()\"><form method=\"post\" action=\""
                + TextUtils.htmlEncode(acsUrl) + "\">" + field("MD", md) + field("PaReq", paReq)
                + field("TermUrl", postbackUrl) + "</form></body></html>";
        loadDataWithBaseURL(null, form, "text/html", "utf-8", null);
        authorizationListener.onAuthorizationStarted(this);
    }

    private static String field(String name, String value) {
        return "<input type=\"hidden\" name=\"" + name + "\" value=\"" + TextUtils.htmlEncode(value) + "\"/>";
    }

    /** Called by the script on the web engine's thread; the listener hears it on the main thread. */
    private final class Bridge {
        @JavascriptInterface
        public void completed(final String paRes, final String md) {
            new Handler(Looper.getMainLooper()).post(new Runnable() {
                public void run() {
                    authorizationListener.onAuthorizationCompleted(paRes, md);
                }
            });
        }
    }
}
