/*
 * Walks an interceptor list one step per proceed call, in the manner of OkHttp's chain. Each
 * proceed builds a successor chain at index + 1 carrying the possibly rewritten request and passes
 * it to the interceptor at the current index, so the last interceptor must answer without
 * proceeding.
 */
package com.valdanor.pinduoduo.arch.quickcall.internal.chain;

import java.io.IOException;
import java.util.List;

import okhttp3.Call;
import okhttp3.Connection;
import okhttp3.Interceptor;
import okhttp3.Request;
import okhttp3.Response;

public class RealInterceptorChain implements Interceptor.Chain {
    private final List<Interceptor> interceptors;
    private final int index;
    private final Request request;

    public RealInterceptorChain(List<Interceptor> interceptors,int index,Request request){
        this.interceptors = interceptors;
        this.index = index;
        this.request = request;
    }

    @Override
    public Request request() {
        return request;
    }

    @Override
    public Response proceed(Request request) throws IOException {
        // Reaching the end means the last interceptor called proceed instead of producing a
        // response.
        if(index >= interceptors.size())
            throw new AssertionError();

        RealInterceptorChain newChain = new RealInterceptorChain(interceptors,index + 1,request);

        Interceptor interceptor = interceptors.get(index);

        Response response = interceptor.intercept(newChain);

        if(response == null)
            throw new NullPointerException("interceptor " + interceptor + " returned null");

        return response;
    }

    @Override
    public Call call() {
        return null;
    }

    @Override
    public Connection connection() {
        return null;
    }
}
