/*
 * Holds an error's type, which defaults to an empty string, and its message.
 */
package app.response;

public class ErrorInfo {
    public String type = "";
    public String message;

}
