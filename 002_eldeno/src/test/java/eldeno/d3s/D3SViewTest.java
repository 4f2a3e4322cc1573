/*
 * Drives a D3SView through one 3-D Secure authorization under Robolectric, calling the view's own
 * chrome client, web client and JavaScript bridge in place of the web engine. A single listener
 * records every callback into one list, so the index of each entry checks both which events fired
 * and in what order.
 */
package eldeno.d3s;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.webkit.WebViewClient;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowWebView;

/** The web engine's part is played through the view's own clients and JavaScript bridge. */
@RunWith(RobolectricTestRunner.class)
public class D3SViewTest {

    @Test
    public void authorizationReportsStartProgressErrorsAndCompletion() throws Exception {
        // Entries arrive as the view, then the progress value, then the error text, then "result
        // md".
        List<Object> heard = new ArrayList<>();
        D3SView view = new D3SView(RuntimeEnvironment.getApplication());
        view.setAuthorizationListener(new D3SSViewAuthorizationListener() {
            public void onAuthorizationStarted(D3SView d3sView) {
                heard.add(d3sView);
            }

            public void onAuthorizationCompleted(String result, String md) {
                heard.add(result + " " + md);
            }

            public void onAuthorizationWebPageLoadingError(int errorCode, String description, String failingUrl) {
                heard.add(errorCode + " " + description + " " + failingUrl);
            }

            public void onAuthorizationWebPageLoadingProgressChanged(int currentProgress) {
                heard.add(currentProgress);
            }
        });
        ShadowWebView web = shadowOf(view);

        // The PaReq holds <, & and >, so the form check below proves they are HTML-escaped inside
        // the posted value attribute.
        view.authorize("https://acs.example/pa", "MD-1", "PAREQ<&>", "https://shop.example/return");
        // authorize reports the start synchronously, before any page event.
        assertEquals(view, heard.get(0));
        String form = web.getLastLoadDataWithBaseURL().data;
        assertTrue(form, form.contains("action=\"https://acs.example/pa\""));
        assertTrue(form, form.contains("name=\"PaReq\" value=\"PAREQ&lt;&amp;&gt;\""));
        assertTrue(form, form.contains("name=\"TermUrl\" value=\"https://shop.example/return\""));

        web.getWebChromeClient().onProgressChanged(view, 40);
        WebViewClient client = web.getWebViewClient();
        client.onReceivedError(view, -2, "net::ERR_NAME_NOT_RESOLVED", "https://acs.example/pa");
        // A page on the ACS host is not the TermUrl, so no script is injected and the
        // evaluated-script record stays null.
        client.onPageStarted(view, "https://acs.example/challenge", null);
        assertNull("an ACS page is left to load", web.getLastEvaluatedJavascript());

        // Reaching the TermUrl makes the view inject a script that hands the form's PaRes, and MD
        // when present, to the D3SJS bridge.
        client.onPageStarted(view, "https://shop.example/return", null);
        assertTrue(web.getLastEvaluatedJavascript().contains("D3SJS.completed(e.PaRes.value,e.MD?e.MD.value:'')"));
        Object bridge = web.getJavascriptInterface("D3SJS");
        Method completed = bridge.getClass().getMethod("completed", String.class, String.class);
        completed.setAccessible(true);
        completed.invoke(bridge, "PARES-1", "MD-1");
        // Completion reaches the listener only after the main looper is idled.
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals(40, heard.get(1));
        assertEquals("-2 net::ERR_NAME_NOT_RESOLVED https://acs.example/pa", heard.get(2));
        assertEquals("PARES-1 MD-1", heard.get(3));
        // Exactly four entries show that no callback fired twice.
        assertEquals(4, heard.size());
    }
}
