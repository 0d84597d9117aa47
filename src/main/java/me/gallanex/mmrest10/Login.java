/*
 * Builds the login screen by reading the saved server settings into static fields of Ufunc_web,
 * checking the network, and then sending asynchronous requests for the app version, the user list
 * and the environment list, whose JSON replies fill the two spinners. When the settings file is
 * missing or the server IP is empty, it opens Parametros and closes itself instead. Pressing
 * Entrar checks the chosen user and the password and posts them. On an "ok" reply it fetches
 * parameters, stores the user, employee and environment codes in Ufunc_web and opens Pedido. The
 * update paths, either automatic when the server reports a higher version code or started by the
 * user, download the APK from a URL built from the same static server fields and then close this
 * screen.
 */
package me.gallanex.mmrest10;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.net.Uri;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.provider.Settings;
import android.text.Html;
import android.util.DisplayMetrics;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.Spinner;
import android.widget.Toast;

import androidx.core.app.ActivityCompat;

import com.loopj.android.http.JsonHttpResponseHandler;
import com.loopj.android.http.RequestParams;

import cz.msebera.android.httpclient.Header;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.Properties;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Login extends Activity {

    /**
     * Last user list received from the server. The object at index i backs spinner position i, so
     * the Entrar handler reads id and codigo at the selected position. Stays null until the reply
     * arrives.
     */
    JSONArray jUsuarios;
    /**
     * Last environment list received, indexed like the spAmbiente rows; it is read only after a
     * successful login.
     */
    JSONArray jAmbiente;
    Spinner spinner;
    Spinner spAmbiente;
    EditText edSenha;
    /**
     * Shared by the login flow and both update flows. Each of them shows a new dialog here, and
     * onFinish or escondeProgress dismisses whichever dialog was stored last.
     */
    public ProgressDialog ringProgressDialog;
    /**
     * Set near the start of onCreate, before any listener or request callback that uses it can
     * run.
     */
    private Context mContext;
    public ProgressBar pbLogin;

    /**
     * Runs the whole startup sequence. The order matters: the settings must be in Ufunc_web before
     * any request is built from the server IP and port, and each early return leaves every
     * listener set after it unregistered.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        // The framework requires window features to be requested before setContentView adds
        // content; otherwise it throws.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);

        setContentView(R.layout.activity_login);

        mContext = Login.this;

        spinner = (Spinner) findViewById(R.id.spUsuarios);
        spAmbiente = (Spinner) findViewById(R.id.spAmbiente);
        edSenha = (EditText) findViewById(R.id.edSenha);

        Button btSair = (Button) findViewById(R.id.loginBtnSair);
        Button btMenu = (Button) findViewById(R.id.loginBtnMenu);
        Button btConf = (Button) findViewById(R.id.loginBtnConf);
        Button btAtualizar = (Button) findViewById(R.id.loginBtnAtt);
        Button btEntrar = (Button) findViewById(R.id.loginBtnEntrar);

        pbLogin = (ProgressBar) findViewById(R.id.pbLogin);

        // Diagonal da tela em polegadas, para decidir o layout de tablet
        DisplayMetrics dm = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(dm);
        double x = Math.pow((double) dm.widthPixels / dm.densityDpi, 2);
        double y = Math.pow((double) dm.heightPixels / dm.densityDpi, 2);
        // Example: 1080x1920 px at 480 dpi gives 2.25 and 4 inches, so the diagonal is sqrt(5.06 +
        // 16) ≈ 4.59. 1600x2560 px at 320 dpi gives 5 and 8 inches, so the diagonal is ≈ 9.43.
        double screenDiag = Math.sqrt(x + y);

        // Screens above 6.5 inches hide the menu button and wire the update and settings buttons
        // directly. Smaller screens reach those actions through the options menu, and their two
        // buttons get no listener here.
        if (screenDiag > 6.5) {
            btMenu.setVisibility(View.GONE);
            btAtualizar.setVisibility(View.VISIBLE);
            btConf.setVisibility(View.VISIBLE);
            btAtualizar.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    atualizaSistema();
                }
            });
            btConf.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    configuracao();
                }
            });
        }

        // Below API 14 the views get explicit dark backgrounds instead of the default theme look.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
            spinner.setBackgroundColor(Color.DKGRAY);
            spAmbiente.setBackgroundColor(Color.DKGRAY);
            edSenha.setBackgroundColor(Color.DKGRAY);
            btSair.setBackgroundColor(Color.parseColor("#1F1F1F"));
            btMenu.setBackgroundColor(Color.parseColor("#1F1F1F"));
            btEntrar.setBackgroundColor(Color.parseColor("#1F1F1F"));
        }

        // Set before any request or update URL is built, because every server path is joined onto
        // this folder.
        Ufunc_web.PASTA_SERVIDOR = "/mmrest/android/";

        Properties config;
        FileInputStream fis = null;
        try {
            config = new Properties();
            // The settings file name comes from a string resource, and openFileInput reads it from
            // the app's private storage.
            fis = openFileInput(getString(R.string.mmrest_configuracao));
            config.load(fis);
            // An empty IP is handled like a missing file: the user is sent to Parametros, and the
            // return skips the rest of onCreate. The finally block still closes the stream.
            if ("".equals(config.getProperty("IPServidor"))) {
                Ufunc_geral.mostraToast(mContext, "Configure o IP do servidor", Toast.LENGTH_SHORT);
                startActivity(new Intent(this, Parametros.class));
                this.finish();
                return;
            } else {
                Ufunc_web.IP_DO_SERVIDOR = config.getProperty("IPServidor");
                Ufunc_web.PORTA_DO_SERVIDOR = config.getProperty("PORTAServidor");
                // The port falls back to "80" when the key is absent. The other flags below
                // default to "N", so equals("S") checks such as the orientation one below find a
                // value.
                if (Ufunc_web.PORTA_DO_SERVIDOR == null) Ufunc_web.PORTA_DO_SERVIDOR = "80";
                Ufunc_web.TELA_INVERTIDA = config.getProperty("telaInvertida");
                Ufunc_web.QTDDECIMAL = config.getProperty("QtdDecimal");
                Ufunc_web.NAOMOSTRAMESA = config.getProperty("NaoMostraMesa");
                Ufunc_web.QTDPORGRAMA = config.getProperty("QtdPorGrama");
                if (Ufunc_web.TELA_INVERTIDA == null) Ufunc_web.TELA_INVERTIDA = "N";
                if (Ufunc_web.QTDDECIMAL == null) Ufunc_web.QTDDECIMAL = "N";
                if (Ufunc_web.NAOMOSTRAMESA == null) Ufunc_web.NAOMOSTRAMESA = "N";
                if (Ufunc_web.QTDPORGRAMA == null) Ufunc_web.QTDPORGRAMA = "N";
                // The printer name gets no default and stays null when the key is absent.
                Ufunc_web.NOMEIMPRESSORA = config.getProperty("NomeImp");
                // All needed values have been copied into static fields, so the loaded table is no
                // longer used.
                config.clear();

            }
        } catch (FileNotFoundException e) {
            // No settings file yet, such as before the first configuration: same redirect and
            // early return as for an empty IP.
            Ufunc_geral.mostraToast(mContext, "Configure o IP do servidor", Toast.LENGTH_SHORT);
            startActivity(new Intent(this, Parametros.class));
            this.finish();
            return;
        } catch (IOException e) {
            // A read error is only logged, and startup continues with whatever fields were already
            // assigned.
            e.printStackTrace();
        } finally {
            // Fecha o arquivo em todos os caminhos, também quando falta o IP ou a leitura falha
            try {
                if (fis != null) fis.close();
            } catch (IOException e) {
            }
        }
        // "S" selects upside-down portrait; any other value selects normal portrait.
        if (Ufunc_web.TELA_INVERTIDA.equals("S")) {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_REVERSE_PORTRAIT);
        } else {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        }

        btSair.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        btMenu.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                openOptionsMenu();
            }
        });

        //Apaga o Apk  da atualização anterior para instalar a nova
        try {
            // Any failure here, for example unavailable external storage, is caught below and only
            // logged, so login still proceeds.
            String extStorageDirectory = Environment.getExternalStoragePublicDirectory(
                    Environment.DIRECTORY_DOWNLOADS).getPath();

            File folder = new File(extStorageDirectory);
            folder.mkdirs();

            File file = new File(folder, "mmrestUpdate.apk");
            if (file.exists()) {
                file.delete();
            }

        } catch (Exception e) {
            e.printStackTrace();
        }

        // Stays visible until the user list request finishes, because its onFinish hides it. The
        // no-connection branch returns without hiding it.
        pbLogin.setVisibility(View.VISIBLE);


        try {

            if (!Ufunc_web.verificaConexao(getBaseContext())) {
                // The counter is static, so it keeps its value when this branch recreates Login,
                // and it decides below whether to retry.
                Ufunc_web.tentativasConexao++;
                WifiManager wifi = (WifiManager)   getApplicationContext().getSystemService(Context.WIFI_SERVICE);
                // Turns WiFi on so that the retry below has a chance to find a connection.
                wifi.setWifiEnabled(true);


                ArrayAdapter<String> aaUsuarios = null;

                // The placeholder row has id "#" and is the spinner's only row, at position 0, so
                // Entrar rejects it.
                aaUsuarios = new ArrayAdapter(this, R.layout.spinner_layout, Ufunc_web.pegaValores(new JSONArray("[{'id':'#','nome':'Sem conexão com a rede'}]")));
                aaUsuarios.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
                spinner.setAdapter(aaUsuarios);
                spinner.setBackgroundColor(Color.RED);

                // The first failed attempt (counter 1) schedules one relaunch of this screen after
                // 5 seconds. From the second attempt on, only a message is shown and no further
                // automatic retry happens.
                if (Ufunc_web.tentativasConexao <= 1) {
                    Ufunc_geral.mostraToast(mContext, "Sem conexão com a rede, aguarde habilitando WIFI...", Toast.LENGTH_LONG);
                    // Reabre a tela de login após aguardar o WIFI ser habilitado
                    Thread t = new Thread() {
                        public void run() {
                            try {
                                // Sleeping on a background thread keeps the UI responsive while
                                // WiFi comes up. The new Login then repeats the connection check.
                                sleep(5000);
                                Intent it = new Intent(Login.this, Login.class);
                                startActivity(it);
                                finish();
                            } catch (InterruptedException e) {
                                e.printStackTrace();
                            }
                        }
                    };
                    t.start();
                } else {
                    Ufunc_geral.mostraToast(mContext, "Sem conexão com a rede, verifique a conexão e tente novamente...", Toast.LENGTH_LONG);
                }
                // Leaving here skips the version check, both list requests and the Entrar
                // listener, so the Entrar button does nothing on this screen.
                return;
            } else {

                //Verifica a versão do app, atualiza se tiver uma mais nova
                Ufunc_web.apost("geral.php?acao=verificaVersao", null, 0, new JsonHttpResponseHandler() {

                    // The reply is expected as a nested array whose first inner array starts with
                    // the server's version code.
                    @Override
                    public void onSuccess(int statusCode, Header[] headers, JSONArray response) {

                        try {

                            JSONArray aversao = response.getJSONArray(0);

                            int versao = aversao.getInt(0);
                            int versaoAtual = getPackageManager().getPackageInfo(getPackageName(), 0).versionCode;

                            // Example: server 12 and installed 11 shows the update dialog; 11
                            // against 11 does nothing.
                            if (versao > versaoAtual) {
                                // Permissions are requested before the dialog is shown, and the
                                // download below does not wait for the user's answer.
                                verificaInstalacao();
                                AlertDialog.Builder builder = new AlertDialog.Builder(Login.this);
                                // The dialog cannot be dismissed, and OK is its only button, so
                                // the user must start the update.
                                builder.setCancelable(false);
                                builder.setTitle("Atenção");
                                builder.setMessage(Html.fromHtml("<h1>Atenção</h1><strong><font color='blue'>O sistema será atualizado para a versão mais recente!</font></strong><br><br>Clique em OK, Instalar e depois em Abrir."));
                                builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int which) {
                                        ringProgressDialog = ProgressDialog.show(mContext, "Aguarde", "Atualizando aplicativo ...", true);
                                        // The thread only posts work to the main looper. The 200
                                        // ms delay lets the progress dialog appear before the
                                        // download starts and this screen closes.
                                        Thread t = new Thread() {
                                            public void run() {
                                                Handler mainHandler = new Handler(Looper.getMainLooper());
                                                mainHandler.postDelayed(new Runnable() {
                                                                            @Override
                                                                            public void run() {
                                                                                AutoUpdate atualiza = new AutoUpdate();
                                                                                atualiza.setContext(mContext);
                                                                                String urlDownload = "http://" + Ufunc_web.IP_DO_SERVIDOR + ":" + Ufunc_web.PORTA_DO_SERVIDOR + Ufunc_web.PASTA_SERVIDOR + "/apk/mmrest.apk";
                                                                                atualiza.execute(urlDownload);
                                                                                escondeProgress();
                                                                                Login.this.finish();
                                                                            }
                                                                        }
                                                        , 200);
                                            }
                                        };
                                        t.start();
                                        return;
                                    }
                                });
                                builder.show();
                            }
                        } catch (JSONException | PackageManager.NameNotFoundException e) {
                            // A malformed reply or a failed package lookup is only logged, and no
                            // update is offered.
                            e.printStackTrace();
                        } // fim try catch
                    }// fim on Sucess
                });

                //pegando os usuarios no servidor para add ao Spinner
                Ufunc_web.apost("login.php?acao=getUsuarios", null, 0, new JsonHttpResponseHandler() {
                    // Runs after both success and failure, so the startup progress bar is always
                    // hidden once the user list request ends.
                    @Override
                    public void onFinish() {
                        pbLogin.setVisibility(View.GONE);
                    }

                    @Override
                    public void onSuccess(int statusCode, Header[] headers, JSONArray response) {
                        jUsuarios = response;
                        ArrayAdapter<String> aaUsuarios = null;

                        // A null list is shown as a red placeholder row with id "#", which Entrar
                        // rejects.
                        if (jUsuarios == null) {
                            try {
                                Ufunc_geral.mostraToast(mContext, "Nenhum usuário encontrado.", Toast.LENGTH_SHORT);

                                aaUsuarios = new ArrayAdapter(getApplicationContext(), R.layout.spinner_layout, Ufunc_web.pegaValores(new JSONArray("[{'id':'#','nome':'Nenhum usuário encontrado'}]")));
                                aaUsuarios.setDropDownViewResource(R.layout.spinner_layout);
                                spinner.setAdapter(aaUsuarios);
                                spinner.setBackgroundColor(Color.RED);

                            } catch (Exception e) {
                            }
                        } else {
                            try {
                                // A first element equal to "false" is treated as the server's
                                // failure signal.
                                if (jUsuarios.getString(0).equals("false")) {
                                    Ufunc_geral.mostraToast(mContext, "Servidor não localizado! Verifique a conexão da rede ou o IP do servidor.", Toast.LENGTH_SHORT);

                                    aaUsuarios = new ArrayAdapter(getApplicationContext(), R.layout.spinner_layout, Ufunc_web.pegaValores(new JSONArray("[{'id':'#','nome':'Não conectou ao servidor'}]")));
                                    aaUsuarios.setDropDownViewResource(R.layout.spinner_layout);
                                    spinner.setAdapter(aaUsuarios);
                                    spinner.setBackgroundColor(Color.RED);

                                } else {
                                    // The whole array becomes spinner rows, so the index of each
                                    // row matches the jUsuarios index that Entrar reads.
                                    aaUsuarios = new ArrayAdapter(getApplicationContext(), R.layout.spinner_layout, Ufunc_web.pegaValores(jUsuarios));
                                    aaUsuarios.setDropDownViewResource(R.layout.spinner_layout);
                                    spinner.setAdapter(aaUsuarios);
                                    spinner.requestFocus();
                                }
                            } catch (JSONException e) {
                            }
                        }
                    }
                });
            }

        } catch (JSONException e) {
        }

        // Sent only when connected, because the no-connection branch returns first. It runs
        // alongside the version and user requests, and the replies may arrive in any order.
        Ufunc_web.apost("login.php?acao=listaAmbiente", null, 0, new JsonHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONArray response) {
                jAmbiente = response;
                ArrayAdapter<String> aaAmbiente = null;
                try {

                    if (jAmbiente == null) {

                        Ufunc_geral.mostraToast(getBaseContext(), "Nenhum ambiente encontrado.", Toast.LENGTH_SHORT);
                        aaAmbiente = new ArrayAdapter(getApplicationContext(), R.layout.spinner_layout, Ufunc_web.pegaValores(new JSONArray("[{'id':'#','nome':'Nenhum ambiente encontrado'}]")));
                        aaAmbiente.setDropDownViewResource(R.layout.spinner_layout);
                        spAmbiente.setAdapter(aaAmbiente);
                        spAmbiente.setBackgroundColor(Color.RED);

                    } else {
                        // Uses the same "false" signal and the same "#" placeholder convention as
                        // the user list.
                        if (jAmbiente.getString(0).equals("false")) {
                            Ufunc_geral.mostraToast(getBaseContext(), "Servidor não localizado! Verifique a conexão da rede ou o IP do servidor.", Toast.LENGTH_SHORT);
                            aaAmbiente = new ArrayAdapter(getApplicationContext(), R.layout.spinner_layout, Ufunc_web.pegaValores(new JSONArray("[{'id':'#','nome':'Não conectou ao servidor'}]")));
                            aaAmbiente.setDropDownViewResource(R.layout.spinner_layout);
                            spAmbiente.setAdapter(aaAmbiente);
                            spAmbiente.setBackgroundColor(Color.RED);

                        } else {

                            // Keeps the rows in jAmbiente order, so the selected position maps
                            // straight to the environment id read at login.
                            aaAmbiente = new ArrayAdapter(getApplicationContext(), R.layout.spinner_layout, Ufunc_web.pegaValores(jAmbiente));
                            aaAmbiente.setDropDownViewResource(R.layout.spinner_layout);
                            spAmbiente.setAdapter(aaAmbiente);
                        }
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        });

        //Clica botão de Login
        btEntrar.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                try {
                    // -1 quando a lista de usuários ainda não chegou ou não veio
                    if (spinner.getSelectedItemPosition() <= 0) {
                        // Position 0 is rejected along with -1, so a placeholder alone in the list
                        // never passes.
                        Ufunc_geral.mostraToast(mContext, "Selecione um usuário", Toast.LENGTH_SHORT);
                        return;
                    } else if (jUsuarios.getJSONObject(spinner.getSelectedItemPosition()).getString("id").trim().equals("#")) {
                        Ufunc_geral.mostraToast(mContext, "Selecione um usuário", Toast.LENGTH_SHORT);
                        return;
                    }

                } catch (JSONException e) {
                    e.printStackTrace();
                }

                // A blank or whitespace-only password is rejected. The value sent below is the
                // untrimmed text.
                if (edSenha.getText().toString().trim().equals("")) {
                    Ufunc_geral.mostraToast(mContext, "Informe a senha", Toast.LENGTH_SHORT);
                    return;
                }
                // Shown before the request is sent and dismissed in onFinish whatever the outcome.
                ringProgressDialog = ProgressDialog.show(mContext, "Aguarde", "Efetuando login", true);
                RequestParams params = new RequestParams();

                try {
                    params.add("user", jUsuarios.getJSONObject(spinner.getSelectedItemPosition()).getString("id"));
                    // The password is upper-cased before it is sent, so "abc1" goes out as "ABC1".
                    params.add("senha", edSenha.getText().toString().toUpperCase());
                } catch (JSONException e) {
                }
                // Both failure overloads end in the same toast. The text variant delegates with a
                // null JSON body.
                Ufunc_web.apost("login.php?acao=verificaLogin", params, 0, new JsonHttpResponseHandler() {
                    @Override
                    public void onFinish() {
                        // Dismissing again after onSuccess has no effect, because an already
                        // dismissed dialog stays closed.
                        ringProgressDialog.dismiss();
                    }

                    @Override
                    public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
                        Ufunc_geral.mostraToast(mContext, "Servidor não localizado! Verifique a conexão da rede ou o IP do servidor.", Toast.LENGTH_SHORT);
                    }

                    @Override
                    public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
                        onFailure(statusCode, headers, throwable, (JSONObject) null);
                    }

                    @Override
                    public void onSuccess(int statusCode, Header[] headers, JSONArray response) {
                        ringProgressDialog.dismiss();
                        try {
                            // The reply is expected as [["ok"]] or [["Senha inválida"]]. Any other
                            // first value only closes the dialog.
                            if (response.getJSONArray(0).getString(0).equals("ok")) {
                                // Parameters are fetched only after the server confirms the
                                // password, and they are stored before Pedido opens.
                                Ufunc_web.apost("geral.php?acao=parametro", null, 0, new JsonHttpResponseHandler() {
                                    @Override
                                    public void onSuccess(int statusCode, Header[] headers, JSONArray response) {
                                        try {
                                            Ufunc_web.parametro = response;
                                            Intent it = new Intent(Login.this, Pedido.class);

                                            // The spinners are read when this reply arrives, not
                                            // when Entrar was pressed. If jAmbiente is still null,
                                            // the exception is caught, only logged, and Pedido is
                                            // not opened.
                                            Ufunc_web.codigo_usuario = jUsuarios.getJSONObject(spinner.getSelectedItemPosition()).getString("id").trim();
                                            Ufunc_web.codigo_funcionario = jUsuarios.getJSONObject(spinner.getSelectedItemPosition()).getString("codigo").trim();
                                            Ufunc_web.ambiente = jAmbiente.getJSONObject(spAmbiente.getSelectedItemPosition()).getString("id").trim();
                                            // Finishing right after starting Pedido removes Login
                                            // from the back stack.
                                            startActivity(it);
                                            finish();
                                            return;
                                        } catch (Exception e) {
                                            e.printStackTrace();
                                        } // fim try catch


                                    }// fim on Sucess
                                });
                            }// fim if ok
                            else if (response.getJSONArray(0).getString(0).equals("Senha inválida")) {
                                // Other non-"ok" replies are ignored without a message.
                                Ufunc_geral.mostraToast(mContext, "Senha inválida", Toast.LENGTH_SHORT);
                                return;
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                });
            }
        });


    }

    /**
     * Atualiza o sistema
     */
    public void atualizaSistema() {
        // Asks for confirmation. Atualizar then follows the same steps as the automatic update:
        // permissions, progress dialog, delayed download from the server folder, and closing this
        // screen.
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle("Confirmação");
        builder.setMessage("Deseja realmente atualizar o sistema?");
        builder.setPositiveButton("Atualizar", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                verificaInstalacao();
                ringProgressDialog = ProgressDialog.show(mContext, "Aguarde", "Atualizando aplicativo ...", true);
                Thread t = new Thread() {
                    public void run() {
                        Handler mainHandler = new Handler(Looper.getMainLooper());
                        // Runs on the main thread 200 ms later, so the progress dialog is drawn
                        // before the download starts.
                        mainHandler.postDelayed(new Runnable() {
                                                    @Override
                                                    public void run() {
                                                        AutoUpdate atualiza = new AutoUpdate();
                                                        atualiza.setContext(mContext);
                                                        String urlDownload = "http://" + Ufunc_web.IP_DO_SERVIDOR + ":" + Ufunc_web.PORTA_DO_SERVIDOR + Ufunc_web.PASTA_SERVIDOR + "/apk/mmrest.apk";
                                                        atualiza.execute(urlDownload);
                                                        escondeProgress();
                                                        Login.this.finish();
                                                    }
                                                }
                                , 200);
                    }
                };
                t.start();
            }
        });
        // Cancelar only closes the dialog, and nothing is downloaded.
        builder.setNegativeButton("Cancelar", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.cancel();
            }
        });
        builder.show();
    }

    /**
     * Returns at once without waiting for any permission result, so callers start the download
     * whether or not access was granted.
     */
    private void verificaInstalacao() {
        // Check necessary permissions if not already granted
        if (ActivityCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, 1);
        }
        // From API 26, installing an APK needs per-app permission to install packages. If it is
        // missing, the settings page for this app is opened.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            if (!mContext.getPackageManager().canRequestPackageInstalls()) {
                ActivityCompat.requestPermissions(this, new String[]{android.Manifest.permission.REQUEST_INSTALL_PACKAGES}, 0);
                Intent intent = new Intent(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES);
                // The "package:" URI narrows the settings screen to this app instead of the list
                // of all apps.
                intent.setData(Uri.parse("package:" + mContext.getPackageName()));
                mContext.startActivity(intent);
            }
        }
    }

    /**
     * Opens the settings screen and closes Login, so saving settings does not lead back to this
     * instance.
     */
    public void configuracao() {
        Intent intent = new Intent(this, Parametros.class);
        startActivity(intent);
        this.finish();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.login, menu);
        // Returning true makes the inflated menu visible.
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        // The settings and update items fall through to the superclass after handling; the about
        // item returns true directly.
        switch (item.getItemId()) {
            case R.id.action_settings:
                configuracao();
                break;
            case R.id.action_sobre:
                try {
                    // The version is shown as the version code plus ".0", so code 12 reads "Versão
                    // 12.0".
                    Ufunc_geral.mostraToast(mContext, "Sistema de pedidos M&M Rest\n" +
                            "Versão " + mContext.getPackageManager().getPackageInfo(getPackageName(), 0).versionCode + ".0\n" +
                            "www.pedidos.example", Toast.LENGTH_LONG);
                } catch (PackageManager.NameNotFoundException e) {
                    e.printStackTrace();
                }

                return true;

            case R.id.action_atualizar:
                atualizaSistema();
                break;
        }


        return super.onOptionsItemSelected(item);
    }

    /**
     * Posts the dismiss to the UI thread, so it may be called from any thread. It needs
     * ringProgressDialog to be set, which both update paths do before posting.
     */
    public void escondeProgress()
    {
        runOnUiThread(new Runnable() {
            @Override
            public void run()
            {
                ringProgressDialog.dismiss();
            }
        });
    }

    @Override
    public void onBackPressed() {
        // Back does not leave at once: only Sair finishes the screen, and Cancelar keeps it open.
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle("Confirmação");
        builder.setMessage("Deseja realmente sair do sistema?");
        builder.setPositiveButton("Sair", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                finish();
            }
        });
        builder.setNegativeButton("Cancelar", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.cancel();
            }
        });
        builder.show();

    }


}
