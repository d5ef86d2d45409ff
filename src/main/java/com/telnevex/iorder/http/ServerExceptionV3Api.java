package com.telnevex.iorder.http;

/**
 * A non-2xx reply of a v3 API call whose body is JSON {title, status}: title is the server's
 * message, status its code (may be null), e.g. "400" when GetCustomer finds no customer.
 */
public class ServerExceptionV3Api extends ServerException {
    private final String title;
    private final String status;

    public ServerExceptionV3Api(ServerException cause, String title, String status) {
        super(cause.getResponseCode(), cause.getServerUrl(), cause.getRequest(), cause.getResponse(),
                title == null ? cause.getMessage() : title);
        initCause(cause);
        this.title = title;
        this.status = status;
    }

    public String getTitle() {
        return title;
    }

    public String getStatus() {
        return status;
    }
}
