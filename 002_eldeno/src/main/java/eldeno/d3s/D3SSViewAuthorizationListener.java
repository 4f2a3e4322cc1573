/*
 * Callbacks for an authorization run on a D3SView: its start, its completion with result and md
 * strings, page-load errors, and load progress.
 */
package eldeno.d3s;

public interface D3SSViewAuthorizationListener {

            void onAuthorizationStarted(D3SView d3sView);

            void onAuthorizationCompleted(String result, String md);

            void onAuthorizationWebPageLoadingError(int errorCode, String description, String failingUrl);

            void onAuthorizationWebPageLoadingProgressChanged(int currentProgress);
}
