/*
 * Edits and stores the app's server, screen and printer settings in a private properties file, and
 * returns to the login screen afterwards. On creation it reads the file and fills the IP, port and
 * printer fields and four checkboxes from it. Saving checks the IP against a dotted-quad pattern
 * and requires a non-empty port. It then writes every key back, with each checkbox stored as S or
 * N. Save, once validation passes, and cancel both start Login and finish this activity.
 */
package me.gallanex.mmrest10;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.os.StrictMode;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.Toast;

import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Properties;
import java.util.regex.Pattern;

public class Parametros extends Activity {
    CheckBox cbInvertido, cbQtdDecimal, cbMostraMesa, cbQtdPorGrama;
    EditText edIP, edPORTA, edIMP;
    /*IP Pattern*/
    private static final String PATTERN = "^([01]?\\d\\d?|2[0-4]\\d|25[0-5])\\.([01]?\\d\\d?|2[0-4]\\d|25[0-5])\\.([01]?\\d\\d?|2[0-4]\\d|25[0-5])\\.([01]?\\d\\d?|2[0-4]\\d|25[0-5])$";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
        setContentView(R.layout.activity_parametros);
        /*Permite acesso à rede na thread principal*/
        StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder().permitAll().build();
        // The policy applies to the whole calling thread, not only this activity, and stays in
        // force after this screen finishes.
        StrictMode.setThreadPolicy(policy);

        /*Orientação invertida quando configurado*/
        if (Ufunc_web.TELA_INVERTIDA.equals("S")){
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_REVERSE_PORTRAIT);
        } else{
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        }

        edIP         = (EditText)findViewById(R.id.parametrosEdIpServidor);
        edPORTA      = (EditText)findViewById(R.id.parametrosEdPortaServidor);
        cbInvertido  = (CheckBox)findViewById(R.id.parametroscbInvertido);
        cbQtdDecimal = (CheckBox)findViewById(R.id.parametroscbQtdDecimal);
        cbMostraMesa = (CheckBox)findViewById(R.id.parametroscbMostraMesa);
        cbQtdPorGrama= (CheckBox)findViewById(R.id.parametroscbQtdPorGrama);
        edIMP        = (EditText)findViewById(R.id.parametrosEdNomeImp);

        // Loading runs in one try block. If the file does not exist yet, or one of the S/N keys is
        // absent, getProperty returns null and equals throws. The catch below then leaves every
        // field not yet filled at its layout default.
        try{
            Properties p = new Properties();
            // The file name comes from a string resource, and the same resource is used when
            // saving, so reading and writing both use the same private file.
            FileInputStream in = openFileInput(getString(R.string.mmrest_configuracao));
            p.load(in);
            /*Carrega a configuração já salva*/
            if (p.getProperty("IPServidor") != ""){
                edIP.setText(p.getProperty("IPServidor"));
            }
            if (p.getProperty("PORTAServidor") != ""){
                edPORTA.setText(p.getProperty("PORTAServidor"));
            } else{
                edPORTA.setText("80");
            }

            if (p.getProperty("telaInvertida").equals("S")){
                cbInvertido.setChecked(true);
            }

            if (p.getProperty("QtdDecimal").equals("S")){
                cbQtdDecimal.setChecked(true);
            }

            // The cbMostraMesa checkbox is tied to the NaoMostraMesa key, so a stored S checks
            // this box.
            if (p.getProperty("NaoMostraMesa").equals("S")){
                cbMostraMesa.setChecked(true);
            }
            if (p.getProperty("QtdPorGrama").equals("S")){
                cbQtdPorGrama.setChecked(true);
            }

            if (p.getProperty("NomeImp") != ""){
                edIMP.setText(p.getProperty("NomeImp"));
            }

            in.close();
        } catch (Exception e){

        }

        Button btnGravar = (Button) findViewById(R.id.parametrosBtnGravar);
        btnGravar.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The checks run in order and stop at the first failure, so an invalid IP shows
                // its toast even when the port is also empty. The port is only checked for being
                // empty.
                if (!validate(edIP.getText().toString())){
                    Ufunc_geral.mostraToast(getBaseContext(),"IP inválido, tente novamente",Toast.LENGTH_LONG);
                } else if (edPORTA.getText().toString().isEmpty()){
                    Ufunc_geral.mostraToast(getBaseContext(),"Porta inválida, tente novamente",Toast.LENGTH_LONG);
                } else{
                    try{
                        // A fresh Properties object is filled and written, so every key is
                        // replaced on save. Each checkbox key is always written as S or N, while
                        // NomeImp may be written as an empty string.
                        Properties p = new Properties();
                        /*Salvar configurações do servidor*/
                        p.setProperty("IPServidor",edIP.getText().toString());
                        p.setProperty("PORTAServidor",edPORTA.getText().toString());

                        /*Salvar configuração da orientação da tela*/
                        if (cbInvertido.isChecked()){
                            p.setProperty("telaInvertida","S");
                        } else{
                            p.setProperty("telaInvertida","N");
                        }

                        /*Salvar configuração da quantidade de casas decimais*/
                        if (cbQtdDecimal.isChecked()){
                            p.setProperty("QtdDecimal","S");
                        } else{
                            p.setProperty("QtdDecimal","N");
                        }

                        /*Salvar configuração de não mostar as mesas*/
                        if (cbMostraMesa.isChecked()){
                            p.setProperty("NaoMostraMesa","S");
                        } else{
                            p.setProperty("NaoMostraMesa","N");
                        }

                        /*Qtd em gramas*/
                        if (cbQtdPorGrama.isChecked()){
                            p.setProperty("QtdPorGrama","S");
                        } else{
                            p.setProperty("QtdPorGrama","N");
                        }

                        //Nome da impressora
                        p.setProperty("NomeImp",edIMP.getText().toString());

                        // MODE_PRIVATE overwrites the existing file rather than appending to it.
                        // store writes the header comment CONFIGURACAO and a timestamp line before
                        // the keys.
                        FileOutputStream out = openFileOutput(getString(R.string.mmrest_configuracao), Context.MODE_PRIVATE);
                        p.store(out, "CONFIGURACAO");
                        out.close();
                        Ufunc_geral.mostraToast(getBaseContext(),"Configuração salva com sucesso",Toast.LENGTH_SHORT);
                    }catch (FileNotFoundException e){
                        Ufunc_geral.mostraToast(getBaseContext(),"Erro, tente novamente",Toast.LENGTH_LONG);
                    }catch (IOException e){
                        Ufunc_geral.mostraToast(getBaseContext(),"Erro, tente novamente",Toast.LENGTH_LONG);
                    }
                    // This is reached after both a successful and a failed write, so the user
                    // always leaves this screen once the IP and port pass validation.
                    Intent it = new Intent(Parametros.this, Login.class);
                    startActivity(it);
                    finish();
                }

            }
        });

        Button btnCancelar = (Button) findViewById(R.id.parametrosBtnCancelar);
        btnCancelar.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Cancel discards the edits without touching the file and returns to the same
                // login screen.
                Intent it = new Intent(Parametros.this, Login.class);
                startActivity(it);
                finish();
            }
        });
        // Pre-Ice Cream Sandwich devices get dark backgrounds for the two server fields and both
        // buttons. The printer field and the checkboxes keep the layout styling.
        if(Build.VERSION.SDK_INT < Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
            edIP.setBackgroundColor(Color.DKGRAY);
            edPORTA.setBackgroundColor(Color.DKGRAY);
            btnGravar.setBackgroundColor(Color.parseColor("#1F1F1F"));
            btnCancelar.setBackgroundColor(Color.parseColor("#1F1F1F"));
        }
    }

    //Valida o IP informado
    public static boolean validate(final String ip){
        return Pattern.compile(PATTERN).matcher(ip).matches();
    }
}
