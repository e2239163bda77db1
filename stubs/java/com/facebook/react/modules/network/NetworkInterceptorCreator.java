// Stand-in for React Native's NetworkInterceptorCreator: makes an OkHttp interceptor for React Native's network client.
package com.facebook.react.modules.network;

import okhttp3.Interceptor;

public interface NetworkInterceptorCreator {
    Interceptor create();
}
