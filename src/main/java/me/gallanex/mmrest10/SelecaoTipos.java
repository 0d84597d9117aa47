/*
 * Lets the user pick, from a list the server returns for one product, either a single product type
 * (mode 0), a set of add-ons (mode 1) or the product of a combo (mode 2). The pick goes back to
 * the caller through setResult with code 2000, 3000 or 5000, and the screen then finishes.
 * onCreate reads the intent extras and posts a request through Ufunc_web.apost. The JSONArray that
 * comes back is kept in jTipos and fills the ListView, and each mode wires its own listeners. In
 * mode 1, each row's "grupo" value decides which rows a tap clears and which can be duplicated.
 * Duplication appends rows to both the adapter and jTipos, so list positions and array indexes
 * stay aligned.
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
import android.util.SparseBooleanArray;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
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
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import com.loopj.android.http.JsonHttpResponseHandler;
import com.loopj.android.http.RequestParams;

import cz.msebera.android.httpclient.Header;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SelecaoTipos extends Activity {

    private TextView tvTitulo,tvNomeprod;
    private ListView lvTipoProduto;
    private Button btnOK;
    private ProgressBar pbTipo;

    /**
     * Filled from intent extras, and qtdmaxdivisao falls back to "1" when it is missing or empty;
     * linha is handed back unchanged in every result so the caller can tell which line the choice
     * belongs to.
     */
    private String codigomenu, qtdmaxdivisao, linha , codigotipo;
    /**
     * Server response for the current mode; every listener reads it at the clicked list position,
     * so it must keep the same order and length as the adapter rows; it stays null until a request
     * succeeds, which onBackPressed checks.
     */
    private JSONArray jTipos;
    /**
     * Upper bound, checked by the OK button, on how many selected add-ons fall in groups A, @, $
     * or #.
     */
    private int maxselecao = 1;
    private Context mContext;
    /**
     * Selects the mode: 0 types, 1 add-ons, 2 combo products.
     */
    private int TipoSelecao;
    /**
     * Only set in mode 1; duplicaAdicionais appends copies to it.
     */
    private ArrayAdapter<String> arrayadd;
    /**
     * "P" makes every add-on start checked when the list loads; replaced only by a non-empty
     * extra.
     */
    private String addPadrao = "N";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Window features must be requested before setContentView, which follows.
        this.requestWindowFeature(Window.FEATURE_NO_TITLE);
        this.getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                                  WindowManager.LayoutParams.FLAG_FULLSCREEN);
        setContentView(R.layout.activity_selecao_tipos);
        // A global flag decides whether the screen is shown upside down.
        if(Ufunc_web.TELA_INVERTIDA.equals("S"))
            this.setRequestedOrientation (ActivityInfo.SCREEN_ORIENTATION_REVERSE_PORTRAIT);
        else this.setRequestedOrientation (ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        mContext = this;
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);

        tvTitulo = (TextView)findViewById(R.id.pesquisaTipoProdTvTitulo);
        tvNomeprod = (TextView)findViewById(R.id.pesquisaTipoProdNomeProduto);
        lvTipoProduto = (ListView)findViewById(R.id.pesquisaTipoProdListaTipos);
        btnOK = (Button)findViewById(R.id.pesquisaTipoProdBtnOK);
        pbTipo = (ProgressBar) findViewById(R.id.pbTipos);

        //region get extras
        try {
            // Each extra is read in its own try, so a missing one (trim on null throws) leaves
            // that field at its default without skipping the others.
            codigomenu = getIntent().getExtras().getString("codigomenu").trim();
        } catch (Exception ignored) {
        }
        try {
            qtdmaxdivisao = getIntent().getExtras().getString("qtdmaxdivisao").trim();
        } catch (Exception ignored) {
        }
        try {
            codigotipo = getIntent().getExtras().getString("codigotipo").trim();
        } catch (Exception ignored) {
        }
        try {
            TipoSelecao = getIntent().getExtras().getInt("tipoSelecao");
        } catch (Exception ignored) {
        }
        try {
            maxselecao = getIntent().getExtras().getInt("maxselecao");
        } catch (Exception ignored) {
        }
        try {
            // A missing addPadrao extra throws on isEmpty and is caught, keeping "N".
            if(!getIntent().getExtras().getString("addPadrao").isEmpty())
            addPadrao = getIntent().getExtras().getString("addPadrao");
        } catch (Exception ignored) {
        }
        //endregion

        if(qtdmaxdivisao == null || qtdmaxdivisao.equals("")) qtdmaxdivisao = "1";
        // Unlike the extras above, linha and nomeprod are read without a guard, so the caller must
        // always supply them.
        linha = getIntent().getExtras().getString("linha").trim();
        String nomeProd = getIntent().getExtras().getString("nomeprod").trim();
        tvNomeprod.setText(nomeProd);

        // The spinner stays until the request ends; onFinish hides it on failure too.
        pbTipo.setVisibility(View.VISIBLE);
        RequestParams params = new RequestParams();
        params.add("codigomenu", codigomenu);
        params.add("qtdDivisao", qtdmaxdivisao);

        // Mode 0: single choice; a tap returns at once.
        if(TipoSelecao == 0) {
            Ufunc_web.apost("pedido.php?acao=listaTipos", params,0, new JsonHttpResponseHandler() {
                @Override
                public void onSuccess(int statusCode, Header[] headers, JSONArray itensJson) {
                    jTipos = itensJson;
                    // The click handler reads jTipos at the tapped position, so rows must appear
                    // in the same order as the array.
                    lvTipoProduto.setAdapter(new ArrayAdapter<String>(getApplicationContext(),R.layout.list_layout, R.id.rowTextView, Ufunc_web.pegaValores(jTipos)));
                    pbTipo.setVisibility(View.GONE);
                }

                @Override
                public void onFinish() {
                    // onFinish runs after success or failure, so the spinner never stays up once
                    // the request ends.
                    pbTipo.setVisibility(View.GONE);
                }
            });
            tvTitulo.setText("Selecione o tipo do produto");
            tvTitulo.setBackgroundColor(Color.parseColor("#1919A3"));
                // With no OK button, the only way to leave after loading is tapping a row.
                btnOK.setVisibility(View.GONE);
            lvTipoProduto.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
            lvTipoProduto.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                public void onItemClick(AdapterView<?> parent, final View view, int position, long id) {
                    try
                    {
                        view.setBackgroundColor(Color.parseColor("#FF9500"));
                        Intent i = new Intent();
                        i.putExtra("linha", linha);
                        i.putExtra("codtipo", jTipos.getJSONObject(position).getString("id"));
                        i.putExtra("codigomenu", codigomenu);
                        i.putExtra("nomeProd", tvNomeprod.getText().toString());
                        i.putExtra("nomeTipo", jTipos.getJSONObject(position).getString("nome"));
                        // Code 2000 carries the chosen type's id and name.
                        setResult(2000, i);
                        finish();
                    }catch (JSONException e) {e.printStackTrace();}
                }
            });
        }
        else if(TipoSelecao == 1) {
            // Add-ons are listed for the type already chosen, so its code goes along too.
            params.add("codigotipo",codigotipo);
            Ufunc_web.apost("pedido.php?acao=listaAdicionais", params,0, new JsonHttpResponseHandler() {
                @Override
                public void onSuccess(int statusCode, Header[] headers, JSONArray itensJson) {
                    jTipos = itensJson;
                    // Multiple-choice row layout; rows keep jTipos order, as in mode 0.
                    arrayadd = new ArrayAdapter<String>(getApplicationContext(),R.layout.list_multiple_layout, Ufunc_web.pegaValores(jTipos));
                    lvTipoProduto.setAdapter(arrayadd);
                    pbTipo.setVisibility(View.GONE);

                    try {
                        for (int i = 0; i < arrayadd.getCount(); i++) {
                            // Pre-checks every row when addPadrao is "P", otherwise only rows
                            // whose grupo is "#"; a JSON error stops the loop, leaving later rows
                            // unchecked.
                            if(addPadrao.equals("P") || jTipos.getJSONObject(i).getString("grupo").equals("#")) {
                                lvTipoProduto.setItemChecked(i,true);
                            }
                        }
                        arrayadd.notifyDataSetChanged();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }

                @Override
                public void onFinish() {
                    pbTipo.setVisibility(View.GONE);
                }
            });
            tvTitulo.setText("Selecione os adicionais do produto");
            tvTitulo.setBackgroundColor(Color.parseColor("#195319"));
            btnOK.setVisibility(View.VISIBLE);
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
                btnOK.setBackgroundColor(Color.parseColor("#3D3D3D"));
            }
            // Multiple choice lets the ListView toggle a row before onItemClick runs, so the rules
            // below see the row already toggled.
            lvTipoProduto.setChoiceMode(ListView.CHOICE_MODE_MULTIPLE);
            lvTipoProduto.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                    try {
                        // Group rules: "-" rows can never stay checked. A named group (anything
                        // but A, @, $, #) is exclusive: tapping one clears the rest of that group
                        // and every "@" row. A "@" row clears every named-group row. A, $ and #
                        // rows never clear anything. Example: grupos "1","1","@" — tapping row 0
                        // clears rows 1 and 2; tapping row 2 clears rows 0 and 1. The clearing
                        // runs whether the tap checked or unchecked the row.
                        String grupoAdicional = jTipos.getJSONObject(position).getString("grupo");
                        if (grupoAdicional.equals("-")) {
                            lvTipoProduto.setItemChecked(position, false);
                        }
                        else {
                            if(!grupoAdicional.equals("A") && !grupoAdicional.equals("@") && !grupoAdicional.equals("$") && !grupoAdicional.equals("#")) {
                                for (int i = 0; i < lvTipoProduto.getAdapter().getCount(); i++) {
                                    if (i != position && (jTipos.getJSONObject(i).getString("grupo").equals(grupoAdicional) || jTipos.getJSONObject(i).getString("grupo").equals("@")))
                                        lvTipoProduto.setItemChecked(i, false);
                                }
                            }
                            if (grupoAdicional.equals("@")) {
                                for (int i = 0; i < lvTipoProduto.getAdapter().getCount(); i++) {
                                    if (i != position) {
                                        if (!jTipos.getJSONObject(i).getString("grupo").equals("#") && !jTipos.getJSONObject(i).getString("grupo").equals("$") && !jTipos.getJSONObject(i).getString("grupo").equals("A") && !jTipos.getJSONObject(i).getString("grupo").equals("@"))
                                            lvTipoProduto.setItemChecked(i, false);
                                    }
                                }
                            }
                        }
                    }catch (JSONException e) {e.printStackTrace();}
                }
            });

            lvTipoProduto.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
                @Override
                public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
                    try {
                        // Only A and # rows can be duplicated; returning false leaves the long
                        // press unconsumed.
                        if(jTipos.getJSONObject(position).getString("grupo").equals("A") || jTipos.getJSONObject(position).getString("grupo").equals("#"))
                            duplicaAdicionais(mContext,position);
                        else
                            Ufunc_geral.mostraToast(getBaseContext(),"Este adicional não pode ser duplicado!",Toast.LENGTH_SHORT);
                    }catch (JSONException e) {e.printStackTrace();}
                    return false;
                }
            });

            btnOK.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    // Walks the checked rows in list order, including appended copies.
                    ArrayList<String> arrProdForm = new ArrayList<>();
                    int valido = 0;
                    String nomeAdicionais = "";
                    String codtipo = "";
                    int count = lvTipoProduto.getCount();
                    SparseBooleanArray checked = lvTipoProduto.getCheckedItemPositions();

                    for (int i = 0; i < count; i++) {
                        if (checked.get(i)) {
                            try {
                                // valido counts only rows in groups A, @, $ and #; named-group
                                // rows do not count against maxselecao.
                                if(jTipos.getJSONObject(i).getString("grupo").equals("A") ||
                                   jTipos.getJSONObject(i).getString("grupo").equals("@") ||
                                   jTipos.getJSONObject(i).getString("grupo").equals("$") ||
                                   jTipos.getJSONObject(i).getString("grupo").equals("#")) valido++;
                                // One id plus "|" per checked row, so copies repeat the id: ids 7
                                // and 9 checked, with 7 copied once, give "7|9|7|" because copies
                                // sit at the end of the list.
                                codtipo += jTipos.getJSONObject(i).getString("id") + "|";
                                arrProdForm.add(jTipos.getJSONObject(i).getString("nome"));
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                        }
                    }

                    // Each distinct name appears once with its count, e.g. names Bacon, Queijo,
                    // Bacon become " + 2 Bacon + 1 Queijo"; HashSet order sets the order of the
                    // parts.
                    for (String w : new HashSet<>(arrProdForm)) {
                        nomeAdicionais += " + " + Collections.frequency(arrProdForm, w) + " " + w;
                    }

                    // Over the limit, a toast is shown and the screen stays open; otherwise code
                    // 3000 returns ids and the name summary.
                    if (valido > maxselecao) {Ufunc_geral.mostraToast(getBaseContext(),"Máximo de adicionais para o produto: " +maxselecao ,Toast.LENGTH_SHORT);}
                    else {
                        Intent i = new Intent();
                        i.putExtra("linha", linha);
                        i.putExtra("codtipo", codtipo);
                        i.putExtra("codigomenu", codigomenu);
                        i.putExtra("nomeProd", tvNomeprod.getText().toString());
                        i.putExtra("nomeAdicionais", nomeAdicionais);
                        setResult(3000, i);
                        finish();
                    }
                }
            });
        }
        else if(TipoSelecao == 2) {
            // Mode 2: same flow as mode 0 but lists combo products.
            Ufunc_web.apost("pedido.php?acao=listaCombinados", params,0, new JsonHttpResponseHandler() {
                @Override
                public void onSuccess(int statusCode, Header[] headers, JSONArray itensJson) {
                    jTipos = itensJson;
                    lvTipoProduto.setAdapter(new ArrayAdapter<String>(getApplicationContext(),R.layout.list_layout, R.id.rowTextView, Ufunc_web.pegaValores(jTipos)));
                    pbTipo.setVisibility(View.GONE);
                }

                @Override
                public void onFinish() {
                    pbTipo.setVisibility(View.GONE);
                }
            });
            tvTitulo.setText("Selecione o produto do combinado");
            tvTitulo.setBackgroundColor(Color.parseColor("#633E19"));
            btnOK.setVisibility(View.GONE);
            lvTipoProduto.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
            lvTipoProduto.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                public void onItemClick(AdapterView<?> parent, final View view, int position, long id) {
                    try
                    {
                        view.setBackgroundColor(Color.parseColor("#FF9500"));
                        Intent i = new Intent();
                        i.putExtra("linha", linha);
                        // Keys here are codprod and nomeProdCombinado with code 5000, so the
                        // caller can tell this result from a type choice.
                        i.putExtra("codprod", jTipos.getJSONObject(position).getString("id"));
                        i.putExtra("codigomenu", codigomenu);
                        i.putExtra("nomeProd", tvNomeprod.getText().toString());
                        i.putExtra("nomeProdCombinado", jTipos.getJSONObject(position).getString("nome"));
                        setResult(5000, i);
                        finish();
                    }catch (JSONException e) {e.printStackTrace();}
                }
            });
        }
    }

    /**
     * Asks how many extra copies of the row at posicao to add, then appends that many rows to both
     * arrayadd and jTipos and checks them. It reuses a shared quantity prompt layout and hides
     * that layout's unrelated fields.
     */
    private void duplicaAdicionais(Context context, Integer posicao) {
        AlertDialog.Builder alert = new AlertDialog.Builder(context);
        alert.setTitle("Inserir mais adicionais");
        View dialogQuantidade = LayoutInflater.from(context.getApplicationContext()).inflate(R.layout.prompt_imp_qtd, null);
        final EditText edQtd = (EditText) dialogQuantidade.findViewById(R.id.promptImpContaEdQtdDivisao);
        final EditText edMesa = (EditText) dialogQuantidade.findViewById(R.id.promptImpContaEdMesa);
        final SeekBar sbQtd = (SeekBar) dialogQuantidade.findViewById(R.id.promptImpContaSbQtdDivisao);
        final TextView tvMensagem = (TextView) dialogQuantidade.findViewById(R.id.promptImpContaTvMesa);
        TextView tvDividePor = (TextView) dialogQuantidade.findViewById(R.id.promptImpContatvDividePor);
        edMesa.setVisibility(View.GONE);
        tvDividePor.setVisibility(View.GONE);
        tvMensagem.setText("Quantidade a mais para adicionar");
        // Starts at 1 and selected, so typing replaces it.
        edQtd.setText("1");
        edQtd.selectAll();

        edQtd.setOnKeyListener(new View.OnKeyListener() {
            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                if (!edQtd.getText().toString().isEmpty()) {
                    // Keeps the slider in step with the typed number.
                    sbQtd.setProgress(Integer.parseInt(edQtd.getText().toString().trim()));
                }

                // false lets the field still take the key.
                return false;
            }
        });

        sbQtd.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // The slider floor is 1: a progress of 0 is pushed back to 1 in both controls.
                if (progress <= 1) {
                    sbQtd.setProgress(1);
                    edQtd.setText("1");
                } else edQtd.setText(String.valueOf(progress));
                edQtd.selectAll();
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {

            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {

            }
        });

        alert.setView(dialogQuantidade);
        alert.setPositiveButton("Adicionar", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                Integer quantidade = 0;

                try {
                    // An empty or non-numeric entry falls back to 1 copy.
                    quantidade = Integer.parseInt(edQtd.getText().toString());
                } catch (Exception e) {
                    quantidade = 1;
                }

                // Each pass appends one copy and checks the new last row: with 5 rows and quantity
                // 2, rows 5 and 6 are added and checked, leaving 7.
                for (int i = 0; i < quantidade; i++) {
                    arrayadd.add(arrayadd.getItem(posicao));
                    try {
                        JSONObject obj = jTipos.getJSONObject(posicao);
                        // jTipos.put adds the same JSONObject, not a copy, so the original row
                        // also becomes "$"; it then stays counted by valido but can no longer be
                        // duplicated.
                        obj.put("grupo", "$");
                        jTipos.put(obj);
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                    arrayadd.notifyDataSetChanged();
                    // getCount already includes the row just added, so count minus one is that
                    // copy.
                    lvTipoProduto.setItemChecked(lvTipoProduto.getCount() - 1, true);
                }

                // After 400 ms the original row is checked again if it ended unchecked, so it
                // stays selected together with its copies.
                new Handler().postDelayed(() -> {if (!lvTipoProduto.isItemChecked(posicao)) lvTipoProduto.setItemChecked(posicao, true);}, 400);

            }
        });

        alert.setNegativeButton("Cancelar", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {
                dialog.cancel();
            }
        });

        AlertDialog d = alert.create();
        Window window = d.getWindow();
        // Puts the dialog at the top of the screen.
        window.setGravity(Gravity.TOP);
        d.show();
        // Hides the keyboard after showing the dialog, and keeps it hidden for the activity.
        InputMethodManager imm = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(edQtd.getWindowToken(), 0);
        ((Activity) context).getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);
    }

    @Override
    public void onBackPressed() {
        // Once the list is loaded, back never closes the screen: modes 0 and 2 show a hint, and mode
        // 1 ignores back silently, so OK is its only exit. A list request that ended without a
        // list leaves back to close the screen, with no result.
        if(TipoSelecao == 0 && jTipos != null) Ufunc_geral.mostraToast(getBaseContext(),"Selecione um tipo", Toast.LENGTH_SHORT);
        else if(TipoSelecao == 2 && jTipos != null) Ufunc_geral.mostraToast(getBaseContext(),"Selecione um produto", Toast.LENGTH_SHORT);
        else if(jTipos == null && pbTipo.getVisibility() == View.GONE) super.onBackPressed();
    }
}
