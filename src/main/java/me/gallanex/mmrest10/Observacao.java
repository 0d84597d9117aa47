/*
 * Lets the user view and edit a free-text note for one order line, then hands the edited note back
 * to the activity that opened it. The caller passes three extras: the line identifier, the product
 * name and any existing note. The screen shows the product name and pre-fills the note. The save
 * button and the back key both return the line identifier with the trimmed note under result code
 * 500, so leaving by either path keeps the edits.
 */
package me.gallanex.mmrest10;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

public class Observacao extends Activity {

    private EditText edObs;
    private String produto, linha, obs;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
        setContentView(R.layout.activity_observacao);
        /*Orientação invertida quando configurado*/
        if (Ufunc_web.TELA_INVERTIDA.equals("S")){
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_REVERSE_PORTRAIT);
        } else{
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        }

        // All three extras must be present and non-null, because trim is called on each value
        // directly; a missing extra makes onCreate throw.
        linha   = getIntent().getExtras().getString("linha").trim();
        produto = getIntent().getExtras().getString("nome").trim();
        obs = getIntent().getExtras().getString("observacao").trim();

        edObs        = (EditText)findViewById(R.id.obsEdObsProd);
        TextView tvNomeProduto    = (TextView)findViewById(R.id.obsTvNomeProduto);
        tvNomeProduto.setText(produto);

        // Only a note with non-blank content is copied into the field, and the cursor is moved to
        // its end so that typing adds to it.
        if (!obs.trim().equals("")){
            edObs.setText(obs.trim());
            edObs.setSelection(edObs.getText().length());
        }

        Button btnGravar = (Button) findViewById(R.id.obsBtnGravar);
        btnGravar.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent returnIntent = new Intent();
                // The line identifier received on entry is sent back unchanged alongside the note.
                returnIntent.putExtra("linha",linha);
                returnIntent.putExtra("obsproduto",edObs.getText().toString().trim());
                setResult(500,returnIntent);
                finish();
            }
        });

        Button btnLimpar = (Button) findViewById(R.id.obsBtnLimpar);
        btnLimpar.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Clearing only empties the field and returns nothing by itself; an empty note
                // comes back as an empty string once the user saves or goes back.
                edObs.setText("");
                edObs.requestFocus();
            }
        });
        // Devices older than Ice Cream Sandwich get explicit dark backgrounds instead of the
        // layout's default styling.
        if(Build.VERSION.SDK_INT < Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
            btnGravar.setBackgroundColor(Color.parseColor("#3D3D3D"));
            btnLimpar.setBackgroundColor(Color.parseColor("#3D3D3D"));
            edObs.setBackgroundColor(Color.DKGRAY);
        }
    }

    @Override
    public void onBackPressed() {
        Intent returnIntent = new Intent();
        returnIntent.putExtra("linha",linha);
        returnIntent.putExtra("obsproduto",edObs.getText().toString().trim());
        setResult(500,returnIntent);
        finish();
    }

}
