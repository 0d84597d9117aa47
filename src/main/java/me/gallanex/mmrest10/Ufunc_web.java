/*
 * Holds the app's connection settings in static fields and sends form POSTs to the configured
 * server with either an asynchronous or a blocking client. apost and spost build each URL from
 * IP_DO_SERVIDOR, PORTA_DO_SERVIDOR and PASTA_SERVIDOR. Each call sets its timeouts on the shared
 * client, so those settings also apply to later requests. cancel stops requests on both clients.
 * pegaValores and verificaConexao are small helpers for JSON names and network state.
 */
package me.gallanex.mmrest10;

import android.content.Context;
import android.net.ConnectivityManager;

import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.AsyncHttpRequest;
import com.loopj.android.http.JsonHttpResponseHandler;
import com.loopj.android.http.RequestParams;
import com.loopj.android.http.ResponseHandlerInterface;
import com.loopj.android.http.SyncHttpClient;

import cz.msebera.android.httpclient.client.methods.HttpUriRequest;
import cz.msebera.android.httpclient.impl.client.DefaultHttpClient;
import cz.msebera.android.httpclient.protocol.BasicHttpContext;
import cz.msebera.android.httpclient.protocol.HttpContext;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;

final public class Ufunc_web {

    static public String IP_DO_SERVIDOR = "";
    static public String PORTA_DO_SERVIDOR = "";
    static public String PASTA_SERVIDOR = "";
    static public String TELA_INVERTIDA = "N";
    /**
     * These flags are "S"/"N" strings that default to "N".
     */
    static public String QTDPORGRAMA = "N";
    static public String QTDDECIMAL = "N";
    /**
     * UfuncImpressao reads this value: text with a colon is a "host:port" TCP printer, and
     * anything else is a bonded Bluetooth device name.
     */
    static public String NOMEIMPRESSORA = "";
    static public String NAOMOSTRAMESA = "N";
    static public String ambiente = "";
    static public String codigo_funcionario = "";
    static public String codigo_usuario = "";
    static public JSONArray parametro = null;



    /**
     * Each request gets its own HttpContext over the client's shared one, so requests in flight at
     * the same time don't read each other's connection ("Connection has been shut down").
     */
    public static AsyncHttpClient aclient = new AsyncHttpClient() {
        @Override
        protected AsyncHttpRequest newAsyncHttpRequest(DefaultHttpClient client, HttpContext httpContext, HttpUriRequest uriRequest, String contentType, ResponseHandlerInterface responseHandler, Context context) {
            return super.newAsyncHttpRequest(client, new BasicHttpContext(httpContext), uriRequest, contentType, responseHandler, context);
        }
    };
    /**
     * SyncHttpClient runs the request on the calling thread and returns only after the handler has
     * run.
     */
    public static AsyncHttpClient sclient = new SyncHttpClient();

    public static int tentativasConexao = 0;

    private Ufunc_web() {

    }

    /**
     * A timeout of 0 or less falls back to 5000 ms; the response timeout is always 10000 ms and no
     * retries are made. For example, apost(url, p, 0, h) connects with a 5000 ms limit.
     */
    static public void apost(String URL, RequestParams rparams, int timeout, JsonHttpResponseHandler resposta) {


        if (timeout > 0) {

            aclient.setMaxRetriesAndTimeout(0, timeout);
            aclient.setTimeout(timeout);
            aclient.setConnectTimeout(timeout);
            aclient.setResponseTimeout(10000);

        } else {
            aclient.setMaxRetriesAndTimeout(0, 5000);
            aclient.setTimeout(5000);
            aclient.setConnectTimeout(5000);
            aclient.setResponseTimeout(10000);
        }

        // chamada ao servidor
        aclient.post("http://" + IP_DO_SERVIDOR + ":" + PORTA_DO_SERVIDOR + PASTA_SERVIDOR + URL, rparams, resposta);
    }

    static public void spost(String URL, RequestParams rparams, int timeout, JsonHttpResponseHandler resposta) {

        if (timeout > 0) {

            sclient.setMaxRetriesAndTimeout(0, timeout);
            sclient.setTimeout(timeout);
            sclient.setConnectTimeout(timeout);
            sclient.setResponseTimeout(10000);

        } else {

            sclient.setMaxRetriesAndTimeout(0, 5000);
            sclient.setTimeout(5000);
            sclient.setConnectTimeout(5000);
            sclient.setResponseTimeout(10000);

        }

        // chamada ao servidor
        sclient.post("http://" + IP_DO_SERVIDOR + ":" + PORTA_DO_SERVIDOR + PASTA_SERVIDOR + URL, rparams, resposta);

    }

    static public void cancel() {

        // true lets requests already running be interrupted.
        aclient.cancelAllRequests(true);
        sclient.cancelAllRequests(true);

    }

    /**
     * Returns each element's "nome" in array order. Elements without it are printed and skipped,
     * and a null array yields an empty list.
     */
    static public ArrayList<String> pegaValores(JSONArray jsonArray) {


        ArrayList<String> list = new ArrayList<>();

        try {

            for (int i = 0; i < jsonArray.length(); i++) {

                try {


                    list.add(jsonArray.getJSONObject(i).getString("nome"));

                } catch (JSONException e) {

                    e.printStackTrace();
                }

            }

        } catch (Exception e) {

        }

        return list;
    }

    /**
     * Returns true only when an active network exists, is available and is connected; any
     * exception, such as from a null context, gives false.
     */
    public static boolean verificaConexao(Context context) {


        boolean conectado = false;

        try {
            ConnectivityManager cm =
                    (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);

            if (cm.getActiveNetworkInfo() != null && cm.getActiveNetworkInfo().isAvailable()) {


                conectado = cm.getActiveNetworkInfo().isConnected();


            }

        } catch (Exception e) {

        }


        return conectado;
    }

}
