/*
 * OkHttp interceptor that repeats chain.proceed until a successful response arrives or mMaxRetry
 * attempts are used.
 */
package com.dalrevex.hybrid.game.debugger.utils.dm.utils;

import com.dalrevex.hybrid.game.debugger.utils.AppUtils;

import java.io.IOException;

import javax.net.ssl.SSLException;

import okhttp3.Interceptor;
import okhttp3.Request;
import okhttp3.Response;

public class RetryIntercepter implements Interceptor {

    public int mMaxRetry;//最大重试次数

    public RetryIntercepter(int maxRetry) {
        mMaxRetry = maxRetry;
    }


    @Override
    public Response intercept(Chain chain) throws IOException {
        //获取请求参数
        Request mRequest = chain.request();
        Response mResponse = null;
        Exception mError = null;
        int retryNum = 0;//重试次数
        // Exceptions from proceed are printed and swallowed so the loop tries again; with
        // mMaxRetry 3 and three 500 replies, the third reaches the check below. A value of 0 or
        // less makes no attempt.
        while ((mResponse == null || !mResponse.isSuccessful()) && retryNum < mMaxRetry) {
            retryNum++;
            //失败后重新请求
            try {
                // The unsuccessful answer is closed first, so its connection is released.
                AppUtils.closeQuietly(mResponse);
                mResponse = chain.proceed(mRequest);
            } catch (SSLException e) {
                mError = e;
                e.printStackTrace();
            } catch (Exception ex) {
                mError = ex;
                ex.printStackTrace();
            }
        }

        //重试后依然没有响应，抛出异常
        //不抛异常，网络请求回调成功方法!(onResponse)中的response错误的~
        if (mResponse == null || mResponse.body() == null) {
            // Thrown when every attempt failed, so an enqueued call's onFailure runs instead of
            // onResponse. The last attempt's own IOException is passed on as it is.
            if (mError instanceof IOException) {
                throw (IOException) mError;
            }
            throw new IOException("retry failed may be cause by SSLException", mError);
        }
        return mResponse;
    }
}
