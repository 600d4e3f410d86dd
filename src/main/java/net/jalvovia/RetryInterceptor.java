package net.jalvovia;

import c.b0;
import c.g0.f.f;
import c.t;
import c.y;

import java.io.IOException;

import javax.net.ssl.SSLException;

public class RetryInterceptor implements t {
    public int maxRetries;

    public RetryInterceptor(int maxRetries) {
        this.maxRetries = maxRetries;
    }

    @Override
    public b0 a(t.a_2 chain) throws IOException {
        y request = ((f) chain).f;
        b0 response = null;
        int retryNum;
        // Stops at the first response whose k() is true or after maxRetries attempts; with
        // maxRetries of 0 or less no call is made and the IOException below is thrown.
        for (retryNum = 0; ((response == null || !response.k()) && retryNum < this.maxRetries); retryNum++) {
            try {

                response = ((f) chain).a(request);
            } catch (SSLException e) {

                e.printStackTrace();
            } catch (Exception e) {

                e.printStackTrace();
            }
        }
        if (response != null && response.h != null) {
            return response;
        }
        throw new IOException("retry failed may be cause by SSLException");
    }
}
