/*
 * Server call callbacks: a pre-execute hook, then completion with an integer status.
 */
package evlalix.idinstock.Listeners;

public interface ServerStatusListener {
    void onPreExecute();
    void onPostExecute(int status);
}
