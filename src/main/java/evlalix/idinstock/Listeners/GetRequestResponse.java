/*
 * Callback reporting only whether a request succeeded, as one boolean.
 */
package evlalix.idinstock.Listeners;

public interface GetRequestResponse {
    void getSuccessStatus(boolean status);
}
