/*
 * Fixed server host, address and the API and web port numbers.
 */
package evlalix.idinstock.utility;

public class Constants {
    public final static String API_HOST = "server.example";
    public final static String API_IP = "192.168.1.183";
    public final static int API_PORT = 8088;
    public final static int WEB_PORT = 8080;
}
