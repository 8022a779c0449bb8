/*
 * Pairs a cloud failure with a status code, which CloudDevice.handleError tests for HTTP timeouts
 * and appends to its messages.
 */
package app.ble.gatt;

class CloudException extends Exception {
    private final int statusCode;

    int getStatusCode() {
        return statusCode;
    }

    CloudException(int statusCode, Throwable cause) {
        super(cause);
        this.statusCode = statusCode;
    }

    CloudException(int statusCode, String message) {
        super(message);
        this.statusCode = statusCode;
    }
}
