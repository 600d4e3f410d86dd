package net.jalvovia;

import com.dalrevex.hybrid.game.debugger.utils.AppUtils;

import okhttp3.Interceptor;
import okhttp3.Request;
import okhttp3.Response;

import java.io.IOException;

import javax.net.ssl.SSLException;

public class RetryInterceptor implements Interceptor {
    public int maxRetries;

    public RetryInterceptor(int maxRetries) {
        this.maxRetries = maxRetries;
    }

    @Override
    public Response intercept(Interceptor.Chain chain) throws IOException {
        Request request = chain.request();
        Response response = null;
        Exception error = null;
        int retryNum;
        // Stops at the first successful response or after maxRetries attempts; with
        // maxRetries of 0 or less no call is made and the IOException below is thrown.
        for (retryNum = 0; ((response == null || !response.isSuccessful()) && retryNum < this.maxRetries); retryNum++) {
            try {
                // The unsuccessful answer is closed first, so its connection is released.
                AppUtils.closeQuietly(response);
                response = chain.proceed(request);
            } catch (SSLException e) {
                error = e;
                e.printStackTrace();
            } catch (Exception e) {
                error = e;
                e.printStackTrace();
            }
        }
        if (response != null && response.body() != null) {
            return response;
        }
        if (error instanceof IOException) {
            throw (IOException) error;
        }
        throw new IOException("retry failed may be cause by SSLException", error);
    }
}
