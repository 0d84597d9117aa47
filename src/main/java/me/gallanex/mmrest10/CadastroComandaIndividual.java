/*
 * Manages the individual tabs (clients) of one table, identified by the "mesa" extra, through a
 * list loaded from the server. In normal mode the user adds a client by name and long-presses a
 * row to rename it; each success reloads the list with atualizaLista. When codigoIntent is
 * "selecao", the list becomes multi-select, and Confirmar returns the chosen ids and names to the
 * caller with result code 4000. jClientes holds the last array the list was built from, so list
 * positions index straight into it. All server calls go through Ufunc_web.apost, and the code acts
 * in the response callbacks.
 */
package me.gallanex.mmrest10;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.text.InputType;
import android.util.SparseBooleanArray;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.loopj.android.http.JsonHttpResponseHandler;
import com.loopj.android.http.RequestParams;

import cz.msebera.android.httpclient.Header;

import org.json.JSONArray;
import org.json.JSONException;

public class CadastroComandaIndividual extends Activity {
    ListView lvClientes;
    Button btnIncluir,btnVoltar, btnConfirma;
    ProgressBar pbComanda;
    /**
     * Stays null until atualizaLista accepts a response; replaced whole on each accepted reload,
     * never edited in place.
     */
    JSONArray jClientes ;
    EditText edNome ;
    /**
     * Filled from intent extras in onCreate; a field stays null when its extra is absent, except
     * esperaSelect, which defaults to "N".
     */
    String mesa, linha, nomeprod, intentcode, esperaSelect;
    TextView tvTitulo, tvNomeprod;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.activity_cadastro_comanda_individual);

        // A global "S" flag turns the screen upside down; any other value keeps normal portrait.
        if(Ufunc_web.TELA_INVERTIDA.equals("S"))
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_REVERSE_PORTRAIT);
        else
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);

        lvClientes          = (ListView)findViewById(R.id.cadastroCliIndividualListaClientes);
        btnIncluir            = (Button)findViewById(R.id.cadastroCliIndividualBtnIncluir);
        btnVoltar           = (Button)findViewById(R.id.cadastroCliIndividualbtnVoltar);
        btnConfirma         = (Button)findViewById(R.id.cadastroCliIndividualbtnConfirma);
        edNome              = (EditText)findViewById(R.id.cadastroCliIndividualEdNome);
        tvTitulo            = (TextView)findViewById(R.id.cadastroCliIndividualTv1);
        tvNomeprod          = (TextView)findViewById(R.id.cadastroCliIndividualTv2);
        pbComanda           = (ProgressBar)findViewById(R.id.pbComanda);
        // Each extra is read in its own try so one missing key does not skip the rest; a null
        // bundle or value throws inside trim and the exception is swallowed.
        try {
            mesa = getIntent().getExtras().getString("mesa").trim();
        }catch (Exception e){}
        try {
            linha = getIntent().getExtras().getString("linha").trim();
        }catch (Exception e){}
        try {
            nomeprod = getIntent().getExtras().getString("nomeprod").trim();
        }catch (Exception e){}
        try {
            intentcode = getIntent().getExtras().getString("codigoIntent").trim();
        }catch (Exception e){}
        try {
            // Set before the read so a missing extra still leaves "N", since the delayed-load
            // check calls equals on it.
            esperaSelect = "N";
            esperaSelect = getIntent().getExtras().getString("esperaSelect").trim();
        }catch (Exception e){}

        // Outside selection mode rows cannot be checked; the only row action is the rename on long
        // press.
        lvClientes.setChoiceMode(ListView.CHOICE_MODE_NONE);
        lvClientes.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
            @Override
            public boolean onItemLongClick(AdapterView<?> parent, View view, int position,long id) {
                alteraNomeCli(position);
                // Returning true consumes the long press so no ordinary click follows it.
                return true;
            }
        });
        btnVoltar.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        // Hidden by default and shown only in selection mode, where it takes the place of Voltar.
        btnConfirma.setVisibility(View.GONE);
        if(intentcode!=null && intentcode.trim().equals("selecao")) {
            btnVoltar.setVisibility(View.GONE);
            btnConfirma.setVisibility(View.VISIBLE);
            tvTitulo.setText("Selecione o cliente do produto");
            tvNomeprod.setText(nomeprod);
            tvNomeprod.setTextColor(Color.YELLOW);
            tvNomeprod.setTextSize(22);
            lvClientes.setChoiceMode(ListView.CHOICE_MODE_MULTIPLE);
            // In selection mode the user picks rows instead of typing, so the keyboard is kept
            // down.
            getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
        }
        btnIncluir.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                incluirCliente();
            }
        });
        btnConfirma.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Builds pipe-terminated ids and " / "-joined names; with rows 0 and 2 checked,
                // ids 5 and 7 and names ANA and BIA, codigos is "5|7|" and nomes "ANA / BIA".
                String codigos = "";
                String nomes = "";
                int nCnt            = lvClientes.getCount();
                // Positions map to jClientes indices because the adapter was built from that same
                // array.
                SparseBooleanArray checked = lvClientes.getCheckedItemPositions();
                for(int i=0; i<nCnt; ++i){
                    if( checked.get(i)){
                        // A row whose JSON lacks id or nome is skipped, with no message.
                        try {
                            codigos = codigos + jClientes.getJSONObject(i).getString("id")+"|";
                            if(nomes.isEmpty()) {
                                nomes = nomes + jClientes.getJSONObject(i).getString("nome");
                            }else{
                                nomes = nomes + " / " + jClientes.getJSONObject(i).getString("nome");
                            }
                        } catch (JSONException e) {
                        }

                    }
                }
                if(!codigos.isEmpty()) {
                    Intent it = new Intent();
                    it.putExtra("linha", linha);
                    it.putExtra("nomeprod", nomeprod);
                    it.putExtra("codcli", codigos);
                    it.putExtra("nomecli", nomes);
                    // linha and nomeprod go back unchanged so the caller can match the clients to
                    // the product line it asked about.
                    setResult(4000, it);
                    finish();
                }else{
                    // With nothing checked the screen stays open.
                    Ufunc_geral.mostraToast(getBaseContext(), "Selecione ao menos uma comanda!", Toast.LENGTH_SHORT);
                }
            }
        });
        edNome.setOnKeyListener(new View.OnKeyListener() {
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                // Acts only on key-down so one Enter press adds the client once; returning false
                // still lets the field handle the key.
                if ((event.getAction() == KeyEvent.ACTION_DOWN) &&
                        (keyCode == KeyEvent.KEYCODE_ENTER)) {
                    incluirCliente();
                }
                return false;
            }
        });
        // Devices older than Android 4.0 get explicit dark backgrounds.
        if(Build.VERSION.SDK_INT < Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
            btnIncluir.setBackgroundColor(Color.parseColor("#3D3D3D"));
            btnVoltar.setBackgroundColor(Color.parseColor("#3D3D3D"));
            edNome.setBackgroundColor(Color.DKGRAY);
        }

        // When esperaSelect is "S" the first load waits 1500 ms; otherwise it starts at once.
        if(esperaSelect.equals("S")) {
            Handler h = new Handler();
            h.postDelayed(new Runnable() {
                @Override
                public void run() {
                    atualizaLista();
                }
            }, 1500);
        }else{
            atualizaLista();
        }
    }
    /**
     * Sends mesa. The list is rebuilt, and jClientes replaced, only when the first row of the
     * response has a non-empty nome. An empty array or a missing key keeps both as they were.
     */
    public void atualizaLista(){
        pbComanda.setVisibility(View.VISIBLE);
        RequestParams rParams = new RequestParams();
        rParams.add("mesa", mesa);

        Ufunc_web.apost("geral.php?acao=listaClientesIndividual", rParams, 0, new JsonHttpResponseHandler() {
            public void onSuccess(int statusCode, Header[] headers, JSONArray response) {
                try {
                    if(!response.getJSONObject(0).getString("nome").isEmpty()) {
                        jClientes = response;
                        lvClientes.setAdapter(new ArrayAdapter(getApplicationContext(), R.layout.list_multiple_layout, Ufunc_web.pegaValores(jClientes)));
                    }
                } catch (JSONException e) {
                }
                pbComanda.setVisibility(View.GONE);
            }
        });
        Ufunc_web.apost("geral.php?acao=listaClientesIndividual", rParams, 0, new JsonHttpResponseHandler() {
            public void onSuccess(int statusCode, Header[] headers, JSONArray response) {
                try {
                    if(!response.getJSONObject(0).getString("nome").isEmpty()) {
                        jClientes = response;
                        lvClientes.setAdapter(new ArrayAdapter(getApplicationContext(), R.layout.list_multiple_layout, Ufunc_web.pegaValores(jClientes)));
                    }
                } catch (JSONException e) {
                }
                pbComanda.setVisibility(View.GONE);
            }
        });
    }
    /**
     * pos is a list position and so an index into jClientes. A client with id "0" is the table's
     * own tab and cannot be renamed; a JSON error in that check falls through to the dialog.
     */
    public void alteraNomeCli(final int pos){
        try {
            if (jClientes.getJSONObject(pos).getString("id").trim().equals("0")) {
                Ufunc_geral.mostraToast(getBaseContext(), "Comanda MESA n\u00e3o pode ser alterada!", Toast.LENGTH_SHORT);
                return;
            }
        }catch (JSONException e) {
        }
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle("Altera\u00e7\u00e3o de nome");
        builder.setMessage("Informe o nome do cliente");

        final EditText input = new EditText(this);

        input.setInputType(InputType.TYPE_CLASS_TEXT);
        input.setFocusable(true);
        input.setTextSize(TypedValue.COMPLEX_UNIT_SP, 30);
        input.setGravity(Gravity.LEFT);

        input.setCursorVisible(true);
        // Replaces the earlier input type, adding automatic capitals.
        input.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_CAP_CHARACTERS);

        try {
            // Pre-fills the current name so the user edits instead of retyping it.
            input.setText(jClientes.getJSONObject(pos).getString("nome"));
        } catch (JSONException e) {
        }
        builder.setView(input);

        builder.setPositiveButton("Alterar", new DialogInterface.OnClickListener() {
            public void onClick(final DialogInterface dialog, int which) {
                RequestParams rParams = new RequestParams();
                // The name is sent uppercased and trimmed, the same way incluirCliente sends it.
                rParams.add("nome", input.getText().toString().toUpperCase().trim());
                rParams.add("mesa", mesa);
                try {
                    rParams.add("codCliente", jClientes.getJSONObject(pos).getString("id"));
                } catch (JSONException e) {
                }

                Ufunc_web.apost("geral.php?acao=alteraNomeClienteComandaIndividual", rParams, 0, new JsonHttpResponseHandler() {

                    @Override
                    public void onSuccess(int statusCode, Header[] headers, JSONArray response) {
                        try {
                            // The reply is a nested array whose first inner string is "true" or
                            // "false"; any other value shows nothing and leaves the list as it is.
                            if (response.getJSONArray(0).getString(0).equals("true")) {
                                Ufunc_geral.mostraToast(getBaseContext(), "Cliente atualizado", Toast.LENGTH_SHORT);
                                atualizaLista();
                            } else if (response.getJSONArray(0).getString(0).equals("false")) {
                                Ufunc_geral.mostraToast(getBaseContext(), "Erro ao atualizar cliente, tente novamente", Toast.LENGTH_SHORT);
                                edNome.requestFocus();
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                });
            }
        });

        builder.setNeutralButton("Voltar", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                dialog.cancel();
            }
        });

        // The dialog must be showing before the field can take focus and the keyboard can be
        // raised for it.
        builder.show();

        input.requestFocus();

        mostraTeclado();
    }
    /**
     * Waits 200 ms so the dialog window exists, then asks for a visible soft-input state and
     * forces the keyboard open.
     */
    private void mostraTeclado(){
        Handler h = new Handler();
        h.postDelayed(new Runnable() {
            @Override
            public void run() {
                getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE);
                InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                imm.toggleSoftInput(InputMethodManager.SHOW_FORCED, 0);
            }
        },200);
    }

    /**
     * Posts the typed name, uppercased and trimmed, with the table; "true" clears the field and
     * reloads the list, "false" shows an error, and the progress bar is hidden after any parsed
     * reply.
     */
    public void incluirCliente(){
        pbComanda.setVisibility(View.VISIBLE);
        RequestParams rParams = new RequestParams();
        rParams.add("nome", edNome.getText().toString().toUpperCase().trim());
        rParams.add("mesa", mesa);
        Ufunc_web.apost("geral.php?acao=cadastraClienteComandaIndividual", rParams, 0, new JsonHttpResponseHandler() {

            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONArray response) {
                try {
                    // Clearing before the reload lets the next name be typed while the list
                    // refreshes.
                    if(response.getJSONArray(0).getString(0).equals("true")){
                        edNome.setText("");
                        Ufunc_geral.mostraToast(getBaseContext(), "Cliente cadastrado", Toast.LENGTH_SHORT);
                        atualizaLista();
                        edNome.requestFocus();
                    }
                    else if(response.getJSONArray(0).getString(0).equals("false")){
                        Ufunc_geral.mostraToast(getBaseContext(), "Erro ao cadastrar cliente, tente novamente", Toast.LENGTH_SHORT);
                        edNome.requestFocus();
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                pbComanda.setVisibility(View.GONE);
            }
        });
    }


    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.cadastro_comanda_individual, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle action bar item clicks here. The action bar will
        // automatically handle clicks on the Home/Up button, so long
        // as you specify a parent activity in AndroidManifest.xml.
        int id = item.getItemId();

        //noinspection SimplifiableIfStatement
        if (id == R.id.action_settings) {
            // The settings item is consumed with no action.
            return true;
        }

        return super.onOptionsItemSelected(item);
    }
}
