/*
 * Start and end callbacks for a post request, the end carrying an integer result.
 */
package evlalix.idinstock.Listeners;

public interface PostRequestListener {
    void onPostRequestStarted();
    void onPostRequestEnded(final int b);
}
