/*
 * Builds two Retrofit clients that share the same OkHttp settings, 30-second connect and read
 * timeouts plus a network interceptor that adds a bearer Authorization header, and differ only in
 * base URL, both read from string resources. One instance is created when the class loads, seeded
 * with the last saved user token. setUserAuthorizationToken replaces that token for every later
 * request through either client, because the interceptor reads the field each time a request is
 * sent.
 */
package com.melvato.movecoachlib;

import java.io.IOException;
import java.util.concurrent.TimeUnit;

import okhttp3.Interceptor;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import retrofit2.Retrofit;
import retrofit2.adapter.rxjava.RxJavaCallAdapterFactory;
import retrofit2.converter.gson.GsonConverterFactory;

public class RuncoachRestAdapter
{
    private static final String TAG = RuncoachRestAdapter.class.getSimpleName();
    /**
     * Resolved during class initialization through App.getContext(), so the application context
     * must be available before this class is first touched.
     */
    private static final String URL_PREFIX = App.getContext().getString( R.string.api_base_url );
    private static final String NEW_URL_PREFIX = App.getContext().getString( R.string.new_api_base_url );
    private static final String HEADER_KEY_AUTH = "Authorization";
    private static final String HEADER_KEY_BEARER = "Bearer ";

    /**
     * Created eagerly; static initializers run in textual order, so the URL fields above are
     * already set when this constructor reads them.
     */
    private static RuncoachRestAdapter instance = new RuncoachRestAdapter();
    private Retrofit oldApiRetrofit;
    private Retrofit newApiRetrofit;
    private boolean LOGS_ON = false;
    private String userAuthorizationToken;

    public RuncoachRestAdapter()
    {
        userAuthorizationToken = SharedPrefs.getLastUserToken();
        OkHttpClient.Builder clientBuilder = new OkHttpClient.Builder();
        clientBuilder.connectTimeout( 30, TimeUnit.SECONDS);
        clientBuilder.readTimeout( 30, TimeUnit.SECONDS );
        // Adds the bearer token to every request once a user token is known
        Interceptor authInterceptor = new Interceptor()
        {
            @Override
            public Response intercept( Chain chain ) throws IOException
            {
                Response response;
                // With no token the request passes through unchanged, so calls made before a token
                // is known carry no Authorization header.
                if ( userAuthorizationToken != null  )
                {
                    Request request = chain.request();
                    Request newRequest = request.newBuilder()
                        .addHeader( HEADER_KEY_AUTH, HEADER_KEY_BEARER + userAuthorizationToken )
                        .build();
                    response = chain.proceed( newRequest );
                }
                else
                {
                    response = chain.proceed( chain.request() );
                }
                return response;
            }
        };
        clientBuilder.addNetworkInterceptor( authInterceptor );

        oldApiRetrofit = new Retrofit.Builder()
                .client( clientBuilder.build() )
                .baseUrl( URL_PREFIX )
                .addCallAdapterFactory( RxJavaCallAdapterFactory.create() )
                .addConverterFactory( GsonConverterFactory.create() )
                .build();
        // build() is called a second time on the same builder, giving a separate client with the
        // same timeouts and interceptor.
        newApiRetrofit = new Retrofit.Builder()
            .client( clientBuilder.build() )
            .baseUrl( NEW_URL_PREFIX )
            .addCallAdapterFactory( RxJavaCallAdapterFactory.create() )
            .addConverterFactory( GsonConverterFactory.create() )
            .build();
    }

    public static RuncoachRestAdapter getInstance()
    {
        return instance;
    }

    /**
     * Expects the bare token; the interceptor adds the "Bearer " prefix itself, so a value that
     * already carries it would be sent with the prefix twice.
     */
    public void setUserAuthorizationToken( String bearerToken )
    {
        userAuthorizationToken = bearerToken;
    }

    public Retrofit getOldApiRetrofit()
    {
        return oldApiRetrofit;
    }

    public Retrofit getNewApiRetrofit()
    {
        return newApiRetrofit;
    }
}
