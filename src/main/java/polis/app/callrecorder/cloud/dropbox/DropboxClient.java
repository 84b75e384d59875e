/*
 * Builds a Dropbox v2 client from the token in AppSettings and a request configuration named
 * CallRecorder. When the dropbox.server system property is set, the configuration gets a requestor
 * that rewrites the scheme and host of every request URL to that server. It then hands each GET,
 * POST and PUT on to the SDK's standard requestor.
 */
package polis.app.callrecorder.cloud.dropbox;

import android.content.Context;

import com.dropbox.core.DbxRequestConfig;
import com.dropbox.core.http.HttpRequestor;
import com.dropbox.core.http.StandardHttpRequestor;
import com.dropbox.core.v2.DbxClientV2;

import java.io.IOException;

import polis.app.callrecorder.storage2.AppSettings;

/**
 * The Dropbox API client for the stored token. The system property dropbox.server names another
 * server to take every Dropbox request in place of Dropbox's hosts (e.g. http://localhost:8080, a
 * replacement of the API on this machine).
 */
public class DropboxClient extends DbxClientV2 {

    public DropboxClient(Context context) {
        // Both helpers are static because Java allows no instance calls before the superclass
        // constructor; token() initialises AppSettings itself so the client can be built from any
        // context.
        super(requestConfig(), token(context));
    }

    private static String token(Context context) {
        AppSettings.getInstance().init(context);
        // null when no account is linked; the client is still built with it.
        return DropboxAuth.getAuth();
    }

    private static DbxRequestConfig requestConfig() {
        DbxRequestConfig.Builder builder = DbxRequestConfig.newBuilder("CallRecorder");
        String server = System.getProperty("dropbox.server");
        if (server != null)
            builder.withHttpRequestor(new RedirectingRequestor(server));
        return builder.build();
    }

    /**
     * The SDK's standard requestor, sending the requests the SDK makes for Dropbox's hosts to the
     * server instead.
     */
    private static class RedirectingRequestor extends HttpRequestor {

        private final HttpRequestor http = StandardHttpRequestor.INSTANCE;
        private final String server;

        RedirectingRequestor(String server) {
            this.server = server;
        }

        private String redirect(String url) {
            return url.replaceFirst("^https://[^/]+", server);
        }

        @Override
        public Response doGet(String url, Iterable<Header> headers) throws IOException {
            return http.doGet(redirect(url), headers);
        }

        @Override
        public Uploader startPost(String url, Iterable<Header> headers) throws IOException {
            return http.startPost(redirect(url), headers);
        }

        @Override
        public Uploader startPut(String url, Iterable<Header> headers) throws IOException {
            return http.startPut(redirect(url), headers);
        }
    }
}
