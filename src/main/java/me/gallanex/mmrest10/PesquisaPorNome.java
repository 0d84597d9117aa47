/*
 * Searches the server by name for either products or quota clients and returns the chosen row's
 * identifiers to the calling activity. The tipoBusca extra picks the mode: produto posts to the
 * product list endpoint, and any other value posts to the client list endpoint. A non-empty codigo
 * extra can start a query as soon as the screen opens; in client mode it also hides the name field
 * and both buttons. Each accepted response replaces jProdutos and the list adapter together.
 * Tapping a row returns its id, plus codCli for clients, under result 1000 or 1500, while back
 * returns an empty code instead.
 */
package me.gallanex.mmrest10;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.loopj.android.http.JsonHttpResponseHandler;
import com.loopj.android.http.RequestParams;

import cz.msebera.android.httpclient.Header;

import org.json.JSONArray;
import org.json.JSONException;

/*
Classe responsável por fazer a pesquisa em nome tanto de produtos quanto de clientes.
Existe um parâmero definido pelo nome tipoBusca. Caso tipoBusca seja produto, o sistema pesquisa os produtos, caso contrário pesquisa os clientes de cotas
 */
public class PesquisaPorNome extends Activity {

    /**
     * Holds the server response that the list shows. A tapped row's position is used as an index
     * into this array, so the rows must be in the same order as the array.
     */
    private JSONArray jProdutos;
    private EditText edNome;
    private ListView lvProdutos;
    private TextView tvTitulo;
    private Button btnVoltar, btnPesquisa;
    /**
     * tipoBusca and codigo are set once from the intent in onCreate and read by every listener and
     * by onBackPressed.
     */
    private String tipoBusca, codigo;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.activity_pesquisa_nome_produto);
        /*Orientação invertida quando configurado*/
        if (Ufunc_web.TELA_INVERTIDA.equals("S")){
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_REVERSE_PORTRAIT);
        } else{
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        }

        edNome       = (EditText) findViewById(R.id.pesquisaNomeProdEdNome);
        lvProdutos   = (ListView) findViewById(R.id.pesquisaNomeProdListaProdutos);
        tvTitulo     = (TextView)findViewById(R.id.pesquisaNomeProdTv1);
        btnPesquisa  = (Button) findViewById(R.id.pesquisaNomeProdBtnPesquisa);
        btnVoltar    = (Button) findViewById(R.id.pesquisaNomeProdbtnVoltar);

        // Both extras must be present and non-null, since trim is called on them directly. An
        // empty codigo opens the plain search screen.
        tipoBusca    = getIntent().getExtras().getString("tipoBusca").trim();
        codigo       = getIntent().getExtras().getString("codigo").trim();


        /*Ao abrir a tela com um código informado, já lista os itens dele*/
        if (tipoBusca.equals("produto")){
            tvTitulo.setText("Pesquisa de produto por nome");
            if (!codigo.equals("")){
                // In product mode the opening query is only sent when the code contains a dot. A
                // non-empty code without one leaves the list empty and does not focus the name
                // field.
                if (codigo.indexOf(".") >= 0){
                    RequestParams params = new RequestParams();
                    // Here the code, not a name, is posted to the same listaProdutos endpoint that
                    // the search button calls with a nome parameter.
                    params.add("codigo",codigo.trim());
                    Ufunc_web.apost("pedido.php?acao=listaProdutos", params, 0, new JsonHttpResponseHandler() {
                        @Override
                        public void onSuccess(int statusCode, Header[] headers, JSONArray response) {
                            try {
                                // The server reports no match with an array whose first element is
                                // "false". An empty array makes getString(0) throw; the exception
                                // is swallowed and the list and its rows stay as they were.
                                if (response != null && !response.getString(0).equals("false")){
                                    jProdutos = response;
                                    // Ufunc_web.pegaValores builds the row texts from the array;
                                    // each row uses list_layout and its rowTextView.
                                    lvProdutos.setAdapter(new ArrayAdapter<String>(getApplicationContext(), R.layout.list_layout, R.id.rowTextView, Ufunc_web.pegaValores(jProdutos)));
                                } else{
                                    // On a no-match answer the name field is cleared and focused,
                                    // so the user can switch to searching by name.
                                    edNome.setText("");
                                    edNome.requestFocus();
                                }
                            }catch (Exception e){

                            }
                        }
                    });
                }
            } else{
                edNome.requestFocus();
            }
        } else{
            /*Seleciona o cliente de uma cota*/
            if (!codigo.equals("")){
                // The code is shown in the title because the name field is hidden in this mode,
                // leaving a pick from the list as the only way forward.
                tvTitulo.setText("Selecione o cliente da cota: "+codigo);

                // With the search button, back button and name field gone, the list is the only
                // control left. The device back key still reaches onBackPressed.
                btnPesquisa.setVisibility(View.GONE);
                btnVoltar.setVisibility(View.GONE);
                edNome.setVisibility(View.GONE);

                RequestParams params = new RequestParams();
                params.add("codigo",codigo.trim());
                Ufunc_web.apost("geral.php?acao=listaClientesCotas", params, 0, new JsonHttpResponseHandler() {
                    @Override
                    public void onSuccess(int statusCode, Header[] headers, JSONArray response) {
                        try {
                            // This follows the same rule as the product query: a first element of
                            // false means no client matched.
                            if (response != null && !response.getString(0).equals("false")){
                                jProdutos = response;
                                lvProdutos.setAdapter(new ArrayAdapter<String>(getApplicationContext(), R.layout.list_layout, R.id.rowTextView, Ufunc_web.pegaValores(jProdutos)));
                            } else{
                                edNome.setText("");
                                edNome.requestFocus();
                            }
                        }catch (Exception e){

                        }
                    }
                });
            } else{
                // With no code, client mode opens as an empty search screen and waits for the user
                // to type a name.
                tvTitulo.setText("Pesquisa de cliente por nome");
            }
        }

        /*
        Clicou em pesquisar
         */
        btnPesquisa.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Blank or whitespace-only input is rejected before any request, so the server
                // only receives a trimmed, non-empty nome.
                if (edNome.getText().toString().trim().equals("")){
                    Ufunc_geral.mostraToast(getApplicationContext(), "Infome ao menos uma parte do nome para procurar.",Toast.LENGTH_SHORT);
                } else{
                    RequestParams params = new RequestParams();
                    params.add("nome",edNome.getText().toString().trim());
                    // The mode fixed at creation decides the endpoint. Both branches send the same
                    // nome parameter and handle the reply the same way, differing only in the
                    // toast text.
                    if (tipoBusca.equals("produto")){
                        Ufunc_web.apost("pedido.php?acao=listaProdutos", params, 0, new JsonHttpResponseHandler() {
                            @Override
                            public void onSuccess(int statusCode, Header[] headers, JSONArray response) {
                                try {
                                    if (response != null && !response.getString(0).equals("false")){
                                        jProdutos=response;
                                        lvProdutos.setAdapter(new ArrayAdapter<String>(getApplicationContext(), R.layout.list_layout, R.id.rowTextView, Ufunc_web.pegaValores(jProdutos)));
                                        /*Fechar o teclado*/
                                        InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
                                        // The keyboard is closed only after rows arrive, so it
                                        // does not cover the list; on no match the field is
                                        // refocused for another try instead.
                                        imm.hideSoftInputFromWindow(edNome.getWindowToken(), 0);
                                        // SOFT_INPUT_STATE_HIDDEN also keeps the keyboard from
                                        // reopening when the window regains focus.
                                        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);
                                    } else{
                                        Ufunc_geral.mostraToast(getApplicationContext(), "Nenhum produto encontrado, tente outro nome.",Toast.LENGTH_SHORT);
                                        edNome.setText("");
                                        edNome.requestFocus();
                                    }
                                }catch (Exception e){
                                }
                            }
                        });
                    } else{
                        Ufunc_web.apost("geral.php?acao=listaClientesCotas", params, 0, new JsonHttpResponseHandler() {
                            @Override
                            public void onSuccess(int statusCode, Header[] headers, JSONArray response) {
                                try {
                                    if (response != null && !response.getString(0).equals("false")){
                                        jProdutos=response;
                                        lvProdutos.setAdapter(new ArrayAdapter<String>(getApplicationContext(), R.layout.list_layout, R.id.rowTextView, Ufunc_web.pegaValores(jProdutos)));
                                        /*Fechar o teclado*/
                                        InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
                                        imm.hideSoftInputFromWindow(edNome.getWindowToken(), 0);
                                        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);
                                    } else{
                                        Ufunc_geral.mostraToast(getApplicationContext(), "Nenhum cliente encontrado, tente outro nome.",Toast.LENGTH_SHORT);
                                        edNome.setText("");
                                        edNome.requestFocus();
                                    }
                                }catch (Exception e){
                                }
                            }
                        });
                    }
                }
            }
        });

        btnVoltar.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The on-screen back button goes through onBackPressed, so it returns the same
                // empty selection as the device back key.
                onBackPressed();
            }
        });

        /*
        Fazer o click na lista de produtos
         */
        lvProdutos.setOnItemClickListener(new AdapterView.OnItemClickListener(){
            public void onItemClick(AdapterView<?> parent, View v, int position, long id){
                /*Pintar a linha*/
                v.setBackgroundColor(Color.parseColor("#FF9500"));
                try {
                    Intent returnIntent = new Intent();
                    /*Verifica pra quem vai o click da lista, se foi para produto ou cartao_id (CLientes)*/
                    if (tipoBusca.equals("produto")){
                        // position indexes jProdutos directly, and each object must carry an id
                        // field, plus codCli in client mode. If a field is missing, the
                        // JSONException path is taken and neither setResult nor finish runs.
                        returnIntent.putExtra("codproduto", jProdutos.getJSONObject(position).getString("id"));
                        setResult(1000, returnIntent);
                    } else{
                        // For clients, both the card id and the client code are returned under
                        // result 1500.
                        returnIntent.putExtra("codcartao", jProdutos.getJSONObject(position).getString("id"));
                        returnIntent.putExtra("codcliente",jProdutos.getJSONObject(position).getString("codCli"));
                        setResult(1500, returnIntent);
                    }
                    // finish runs only after setResult, so the caller receives the extras just
                    // filled in.
                    finish();
                }catch (JSONException e){
                    e.printStackTrace();
                }
            }
        });

        edNome.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                // Only the keyboard's search action is handled, by clicking the search button so
                // the same blank check and request run. Other actions return false and keep their
                // default handling.
                if (actionId == EditorInfo.IME_ACTION_SEARCH) {
                    //Fazer a pesquisa
                    btnPesquisa.performClick();
                    return true;
                }
                return false;
            }
        });
        // Pre-Ice Cream Sandwich devices get explicit dark backgrounds for both buttons and the
        // name field.
        if(Build.VERSION.SDK_INT < Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
            btnVoltar.setBackgroundColor(Color.parseColor("#3D3D3D"));
            btnPesquisa.setBackgroundColor(Color.parseColor("#3D3D3D"));
            edNome.setBackgroundColor(Color.DKGRAY);
        }
    }

    @Override
    public void onBackPressed() {
        // Back uses the same result code as a real pick, so an empty codproduto or codcartao is
        // what sets a cancel apart. In client mode no codcliente extra is sent.
        Intent returnIntent = new Intent();
        /*Informar que não foi feita nenhuma seleção*/
        if (tipoBusca.equals("produto")){
            returnIntent.putExtra("codproduto","");
            setResult(1000, returnIntent);
        } else{
            returnIntent.putExtra("codcartao","");
            setResult(1500, returnIntent);
        }
        // setResult is called before super.onBackPressed finishes the activity, because a result
        // set after finishing would not reach the caller.
        super.onBackPressed();
        finish();
    }
}
