/*
 * Runs a gate-check screen: a card number typed or scanned, or an invitation scanned as a barcode,
 * is posted to the server, and the reply is shown as a toast and a short color flash. A scan goes
 * through barcodeView's single decode into callback, which sets the shared cartao field and calls
 * verificaCartao. The OK button and the Enter key do the same from the text field. A card cleared
 * for entry is then opened through abreCartao. When the server parameter PARCARTMESA is "M", the
 * typed-card controls are hidden and the scan button is relabelled for invitations.
 */
package me.gallanex.mmrest10;

import android.app.Activity;
import android.content.pm.ActivityInfo;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.google.zxing.ResultPoint;
import com.journeyapps.barcodescanner.BarcodeCallback;
import com.journeyapps.barcodescanner.BarcodeResult;
import com.journeyapps.barcodescanner.CompoundBarcodeView;
import com.loopj.android.http.JsonHttpResponseHandler;
import com.loopj.android.http.RequestParams;

import cz.msebera.android.httpclient.Header;

import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Portaria extends Activity {
    /**
     * The card or invitation last entered, shared by every listener. verificaCartao keeps the
     * value it sends, so a new entry before the reply changes neither the toast nor what
     * abreCartao opens. It is reset to empty on each onCreate.
     */
    private static String cartao;
    /**
     * Camera preview, kept GONE and paused except while reading. Its visibility is what the scan
     * button and onResume test to decide whether the camera should run.
     */
    private CompoundBarcodeView barcodeView;
    private TextView tvCartao;
    private RelativeLayout layoutTela;
    EditText edCartao;
    /**
     * Shown when verificaCartao posts a request and hidden again when that request ends.
     */
    private ProgressBar pbPortaria;

    /**
     * Armed through decodeSingle in triggerScan, so it handles one code per press of the scan
     * button. After a read the camera is stopped, and the next code needs another press.
     */
    private BarcodeCallback callback = new BarcodeCallback() {
        @Override
        public void barcodeResult(BarcodeResult result) {
            // A result without text is ignored, and the camera keeps running.
            if(result.getText() != null) {
                boolean verificaEntrada = false;
                String codigo = result.getText();

                // Codes starting with 'C' and longer than the 8-char prefix are invitations; the
                // code follows that prefix. Shorter ones are read as cards.
                if(codigo.charAt(0) == 'C' && codigo.length() > 8){
                    // Keeps everything after the first eight characters. For example, an
                    // 11-character code starting with 'C' leaves a 3-character invitation code in
                    // cartao.
                    cartao = result.getText().substring(8);
                    verificaEntrada = true;
                } else{
                    cartao = result.getText();
                    // Card codes are echoed into the field, but verificaCartao clears it as soon
                    // as the request is posted.
                    edCartao.setText(cartao);
                    edCartao.selectAll();
                }
                // The camera is stopped and hidden before the request goes out, so a reply never
                // competes with a second read.
                pause(barcodeView);
                barcodeView.setVisibility(View.GONE);
                // verificaEntrada picks the endpoint: true posts to the invitation check, false
                // posts to the card check.
                verificaCartao(verificaEntrada);
            }
        }

        @Override
        public void possibleResultPoints(List<ResultPoint> resultPoints) {
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The window feature has to be requested before setContentView, or Android throws when the
        // content is already set.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager .LayoutParams.FLAG_FULLSCREEN);
        setContentView(R.layout.activity_portaria);

        // "S" turns the portrait screen upside down. Any other value, including an empty one,
        // keeps normal portrait.
        if(Ufunc_web.TELA_INVERTIDA.equals("S")){
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_REVERSE_PORTRAIT);
        } else{
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        }

        // cartao is static, so it is cleared here to stop a code left from a previous screen from
        // carrying over.
        cartao = "";

        layoutTela = (RelativeLayout) findViewById(R.id.telaPortaria);
        tvCartao = (TextView) findViewById(R.id.textViewCartao);
        edCartao = (EditText) findViewById(R.id.portariaEdCartao);
        pbPortaria = (ProgressBar) findViewById(R.id.pbPortaria);
        Button btnLeCodigo = (Button) findViewById(R.id.portariaBtnLeCodigo);
        Button btnOK = (Button) findViewById(R.id.portariaBtnOK);
        barcodeView = (CompoundBarcodeView) findViewById(R.id.barcode_scanner);
        // The camera starts paused and hidden. Only the scan button brings it up.
        pause(barcodeView);
        barcodeView.setVisibility(View.GONE);

        try {
            // Reads the first object of Ufunc_web.parametro. A missing key or object throws
            // JSONException, which is only logged, and the full card layout stays.
            String PARCARTMESA = Ufunc_web.parametro.getJSONObject(0).getString("PARCARTMESA");
            if(PARCARTMESA.equals("M")){
                btnOK.setVisibility(View.GONE);
                edCartao.setVisibility(View.GONE);
                tvCartao.setVisibility(View.GONE);
                btnLeCodigo.setText("Ler Convite");
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }

        btnOK.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The empty-field check is made only here. The Enter key path posts whatever the
                // field holds.
                cartao = edCartao.getText().toString();
                if(cartao.isEmpty()) {
                    Ufunc_geral.mostraToast(getApplicationContext(), "Informe um cartão", Toast.LENGTH_LONG);
                } else{
                    verificaCartao(false);
                }
            }
        });

        btnLeCodigo.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The button toggles. A press while the camera shows stops it and brings the
                // keyboard back for typing a card.
                if(barcodeView.getVisibility() == View.VISIBLE) {
                    barcodeView.pause();
                    barcodeView.setVisibility(View.GONE);
                    InputMethodManager inputMethodManager =
                            (InputMethodManager)getSystemService(Activity.INPUT_METHOD_SERVICE);
                    inputMethodManager.showSoftInput(edCartao, 0);
                    getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
                } else{
                    // The keyboard is hidden so it does not cover the preview. Then the camera is
                    // resumed before a single decode is armed.
                    InputMethodManager inputMgr =
                            (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
                    inputMgr.hideSoftInputFromWindow(edCartao.getWindowToken(), 0);
                    getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);
                    barcodeView.setVisibility(View.VISIBLE);
                    resume(barcodeView);
                    triggerScan(barcodeView);
                }
            }
        });

        edCartao.setOnKeyListener(new View.OnKeyListener() {
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                // Only key-down is acted on, so one Enter press sends one request instead of one
                // for the down and one for the up event.
                if (event.getAction() == KeyEvent.ACTION_DOWN) {
                    if (keyCode == KeyEvent.KEYCODE_ENTER) {
                        cartao = edCartao.getText().toString();
                        verificaCartao(false);
                    }
                }
                // Returning false leaves the key unconsumed, so the EditText still handles it
                // normally.
                return false;
            }
        });
    }

    /**
     * Shows the progress bar and posts the card or invitation held in cartao. The server reply is
     * read as an array of arrays, and only its first inner element carries the status, as in
     * [["liberadoE", ...]]. The progress bar is hidden when the request ends, and a failed one
     * shows the same error as an unknown reply.
     */
    public void verificaCartao(boolean verificaEntrada){
        pbPortaria.setVisibility(View.VISIBLE);
        // Snapshot taken before either request is posted.
        final String cartaoVerificado = cartao;

        if(verificaEntrada) {
            RequestParams params = new RequestParams();
            params.add("cartao", cartao);

            Ufunc_web.apost("portaria.php?acao=verificaConvite", params, 0, new
                    JsonHttpResponseHandler() {
                        @Override
                        public void onSuccess(int statusCode, Header[] headers, JSONArray jsonArray) {
                            try {
                                // The status is compared against each known value in turn. For
                                // example, [["bloqueado"]] shows the already-used message with a
                                // red background, and an unlisted status falls to the generic
                                // error.
                                if (jsonArray.getJSONArray(0).getString(0).equals("liberadoE")) {
                                    Ufunc_geral.mostraToast(getApplicationContext(),
                                            "Convite liberado para entrar.", Toast.LENGTH_SHORT);
                                    layoutTela.setBackgroundColor(Color.parseColor("#18CF00"));
                                } else if (jsonArray.getJSONArray(0).getString(0).equals("naoexiste")) {
                                    Ufunc_geral.mostraToast(getApplicationContext(),
                                            "Convite não encontrado.", Toast.LENGTH_LONG);
                                    layoutTela.setBackgroundColor(Color.parseColor("#CF0000"));
                                } else if (jsonArray.getJSONArray(0).getString(0).equals("bloqueado")) {
                                    Ufunc_geral.mostraToast(getApplicationContext(),
                                            "Convite já foi utilizado! Bloquear entrada.", Toast.LENGTH_LONG);
                                    layoutTela.setBackgroundColor(Color.parseColor("#CF0000"));
                                } else {
                                    Ufunc_geral.mostraToast(getApplicationContext(),
                                            "Erro ao consultar Convite. Tente novamente.", Toast.LENGTH_LONG);
                                    layoutTela.setBackgroundColor(Color.parseColor("#CF0000"));
                                }
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                            try {
                                // The background goes back to black 1500 ms after any readable or
                                // unreadable reply, ending the green or red flash.
                                Handler handler = new Handler();
                                handler.postDelayed(new Runnable() {
                                    public void run() {
                                        layoutTela.setBackgroundColor(Color.BLACK);
                                    }
                                }, 1500);
                            } catch (Exception ex) {}
                            // Also hidden in onFinish. Hiding it twice has no further effect.
                            pbPortaria.setVisibility(View.GONE);
                        }

                        @Override
                        public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
                            // Only a toast is shown here. The background is not flashed, and the
                            // progress bar is left to onFinish.
                            Ufunc_geral.mostraToast(getApplicationContext(),
                                    "Erro ao consultar Convite. Tente novamente.", Toast.LENGTH_LONG);
                        }

                        @Override
                        public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
                            // A failure whose body is plain text is routed to the JSON overload,
                            // so both kinds show the same message.
                            onFailure(statusCode, headers, throwable, (JSONObject) null);
                        }

                        @Override
                        public void onFinish() {
                            pbPortaria.setVisibility(View.GONE);
                        }
                    });
        } else{
            RequestParams params = new RequestParams();
            params.add("cartao", cartao);

            Ufunc_web.apost("portaria.php?acao=verificaCartao", params, 0, new
                    JsonHttpResponseHandler() {
                        @Override
                        public void onSuccess(int statusCode, Header[] headers, JSONArray jsonArray) {
                            // Used only for the toast text. A non-numeric card shows as 0, and a
                            // card sent as "00042" is shown as 42.
                            Integer numCartao = 0;
                            try {
                                numCartao = Integer.parseInt(cartaoVerificado);
                            } catch(Exception e){}

                            try {
                                // The order is liberadoE, liberadoS, emuso, naoexiste, bloqueado,
                                // then any other value as an error. Green marks the two cleared
                                // cases, and red marks the rest.
                                if (jsonArray.getJSONArray(0).getString(0).equals("liberadoE")) {
                                    Ufunc_geral.mostraToast(getApplicationContext(),
                                            "Cartão " + numCartao + "\nLiberado para entrar", Toast.LENGTH_SHORT);
                                    edCartao.setBackgroundColor(Color.parseColor("#18CF00"));
                                    // Only a card cleared to enter is opened. A card cleared to
                                    // leave just gets the message.
                                    abreCartao(cartaoVerificado);
                                } else if (jsonArray.getJSONArray(0).getString(0).equals("liberadoS")) {
                                    Ufunc_geral.mostraToast(getApplicationContext(),
                                            "Cartão " + numCartao + "\nLiberado para sair", Toast.LENGTH_SHORT);
                                    edCartao.setBackgroundColor(Color.parseColor("#18CF00"));
                                } else if (jsonArray.getJSONArray(0).getString(0).equals("emuso")) {
                                    Ufunc_geral.mostraToast(getApplicationContext(),
                                            "Cartão " + numCartao + " em uso, consultar caixa.", Toast.LENGTH_LONG);
                                    edCartao.setBackgroundColor(Color.parseColor("#CF0000"));
                                } else if (jsonArray.getJSONArray(0).getString(0).equals("naoexiste")) {
                                    Ufunc_geral.mostraToast(getApplicationContext(),
                                            "Cartão " + numCartao + " não encontrado.", Toast.LENGTH_LONG);
                                    edCartao.setBackgroundColor(Color.parseColor("#CF0000"));
                                } else if (jsonArray.getJSONArray(0).getString(0).equals("bloqueado")) {
                                    Ufunc_geral.mostraToast(getApplicationContext(),
                                            "Cartão " + numCartao + " bloqueado! Consultar caixa.", Toast.LENGTH_LONG);
                                    edCartao.setBackgroundColor(Color.parseColor("#CF0000"));
                                } else {
                                    Ufunc_geral.mostraToast(getApplicationContext(),
                                            "Erro ao consultar cartão.", Toast.LENGTH_LONG);
                                    edCartao.setBackgroundColor(Color.parseColor("#CF0000"));
                                }
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                            // Focus returns to the field after 100 ms, and the red or green color
                            // turns gray after 1500 ms, ready for the next card. This runs even
                            // when the reply could not be read.
                            setaFocus(edCartao);
                            setaCor(edCartao);
                            pbPortaria.setVisibility(View.GONE);
                        }

                        @Override
                        public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
                            // As in the invitation branch, the failure toast leaves the color
                            // untouched and the progress bar to onFinish.
                            Ufunc_geral.mostraToast(getApplicationContext(), "Erro ao consultar cartão.", Toast.LENGTH_LONG);
                        }

                        @Override
                        public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
                            onFailure(statusCode, headers, throwable, (JSONObject) null);
                        }

                        @Override
                        public void onFinish() {
                            pbPortaria.setVisibility(View.GONE);
                        }
                    });
        }
        // Cleared as soon as the request is posted, before any reply. The handlers work from the
        // card that was sent, not from this field.
        edCartao.setText("");
    }

    /**
     * Opens the given card with mesa fixed at "0", trimmed of spaces. A first reply element
     * of "true" stays silent. "false" or "[erroPedido]" asks for a retry, "mesa" reports the table
     * as not registered, and any other value is shown as it is.
     */
    public void abreCartao(String cartao){
        // Sends the current user and employee codes from Ufunc_web with the card.
        RequestParams params = new RequestParams();
        params.add("usuario", Ufunc_web.codigo_usuario);
        params.add("funcionario", Ufunc_web.codigo_funcionario);
        params.add("cartao", cartao.trim());
        params.add("mesa", "0");

        Ufunc_web.apost("grava_pedido.php?acao=abreMesa", params, 0, new
                JsonHttpResponseHandler() {
                    @Override
                    public void onSuccess(int statusCode, Header[] headers, JSONArray jsonArray) {
                        try {
                            // This reply is read as a flat array, unlike the nested one in
                            // verificaCartao. For example, ["true"] shows nothing, and ["mesa"]
                            // shows "Mesa não cadastrada" and then the raw value.
                            if(jsonArray.getString(0).equals("false") || jsonArray.getString(0).equals
                                    ("[erroPedido]")){
                                Ufunc_geral.mostraToast(getApplicationContext(), "Pedido não enviado, " +
                                        "tente novamente", Toast.LENGTH_SHORT);
                                // After the retry message, the raw reply is shown as well.
                                Ufunc_geral.mostraToast(getApplicationContext(), jsonArray.getString(0), Toast.LENGTH_LONG);
                            } else if(jsonArray.getString(0).equals("mesa")) {
                                Ufunc_geral.mostraToast(getApplicationContext(), "Mesa não cadastrada", Toast.LENGTH_SHORT);
                                Ufunc_geral.mostraToast(getApplicationContext(), jsonArray.getString(0), Toast.LENGTH_LONG);
                            } else if(!jsonArray.getString(0).equals("true")) {
                                Ufunc_geral.mostraToast(getApplicationContext(), jsonArray.getString(0), Toast.LENGTH_LONG);
                            }
                        } catch (JSONException e){
                            // A reply with no readable first element, such as an empty array, asks
                            // for a retry. Any other exception is dropped without a message.
                            Ufunc_geral.mostraToast(getApplicationContext(), "Pedido não enviado, tente novamente", Toast.LENGTH_SHORT);
                        } catch (Exception e) {}
                    }

                    @Override
                    public void onFailure(int statusCode, Header[] headers, String s, Throwable throwable) {
                        // Only the plain-text failure overload is overridden, and it shows the
                        // response text as it came.
                        Ufunc_geral.mostraToast(getApplicationContext(), s, Toast.LENGTH_LONG);
                    }
                });
    }

    /**
     * Waits 100 ms before moving focus to the view. The view must be an EditText, or the cast
     * fails inside the posted runnable.
     */
    private void setaFocus(final View ed) {
        try {
            Handler handler = new Handler();
            handler.postDelayed(new Runnable() {
                public void run() {
                    ((EditText) ed).requestFocus();
                }
            }, 100);
        } catch (Exception ex) {}
    }

    /**
     * Resets the field to the gray idle color after 1500 ms, the same delay the invitation branch
     * uses for its screen flash. As with setaFocus, the view must be an EditText.
     */
    private void setaCor(final View ed) {
        try {
            Handler handler = new Handler();
            handler.postDelayed(new Runnable() {
                public void run() {
                    ((EditText) ed).setBackgroundColor(Color.parseColor("#404040"));
                }
            }, 1500);
        } catch (Exception ex) {}
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.portaria, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        //noinspection SimplifiableIfStatement
        if (id == R.id.action_settings) {
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    // The camera is released while the screen is away and turned on again if it was reading.
    @Override
    protected void onPause() {
        super.onPause();
        // Paused even when hidden, so the camera is never held while the screen is away.
        barcodeView.pause();
    }

    @Override
    protected void onResume() {
        super.onResume();
        if (barcodeView.getVisibility() == View.VISIBLE) barcodeView.resume();
    }

    @Override
    public void onBackPressed(){
        // Back closes the screen directly.
        finish();
    }

    /**
     * The view argument is ignored, and the call always acts on barcodeView.
     */
    public void pause(View view) {
        barcodeView.pause();
    }

    /**
     * Like pause, it ignores its argument and resumes barcodeView.
     */
    public void resume(View view) {
        barcodeView.resume();
    }

    /**
     * Arms one decode. callback runs at most once per call.
     */
    public void triggerScan(View view) {
        barcodeView.decodeSingle(callback);
    }
}
