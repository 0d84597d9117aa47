package me.gallanex.mmrest10;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.GridView;
import android.widget.TextView;

import com.loopj.android.http.JsonHttpResponseHandler;

import cz.msebera.android.httpclient.Header;

import org.json.JSONArray;
import org.json.JSONException;

/**
 * Polls the server for the open tables, shows them in a grid and hands a tapped table's code back
 * to Pedido.
 */
public class ConsultaMesas extends Activity {
	private Handler hChamaMesa;
	private Runnable rChamaMesa;
	private JSONArray jMesas;
	public GridView gridMesas;
	private Button btnNova;
	private Context context;
	private TextView tvTotal;
	private long tempoDelay;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
		setContentView(R.layout.activity_consulta_mesas);
		context = this;
		// Polls every 5000 ms by default. With PARUSACOTAS "S", it shows one wide column and polls
		// every 30000 ms instead.
		tempoDelay = 5000;
		gridMesas = (GridView) findViewById(R.id.consultaMesasgridViewMesas);
		try {
			if (Ufunc_web.parametro.getJSONObject(0).getString("PARUSACOTAS").equals("S")) {
				gridMesas.setNumColumns(1);
				gridMesas.setVerticalSpacing(20);
				tempoDelay = 30000;
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
		btnNova = (Button) findViewById(R.id.consultaMesasBtnNovo);
		tvTotal = (TextView) findViewById(R.id.consultaMesasTvTotal);

		gridMesas.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			public void onItemClick(AdapterView<?> a, View v, int position, long id) {
				// The flag is set before finish so Pedido knows the user came from this screen.
				// Back press clears it.
				Pedido.voltarParaConsultaDeMesa = true;
				Pedido.edCartao.requestFocus();
				try {
					// Uses the "codigo" field of the tapped row, while the long press uses the
					// displayed text.
					Pedido.edCartao.setText(jMesas.getJSONObject(position).getString("codigo"));
				} catch (JSONException e) {
					e.printStackTrace();
				}
				// Moves focus past the card field, as if the user had finished typing the code.
				Pedido.edCartao.focusSearch(View.FOCUS_DOWN).requestFocus();

				finish();
			}
		});
		gridMesas.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
			@Override
			public boolean onItemLongClick(AdapterView<?> parent, View v, int position, long id) {
				String mesa = parent.getAdapter().getItem(position).toString();
				Pedido.mostraConsumo(mesa, context);
				return true;
			}
		});
		btnNova.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Pedido.voltarParaConsultaDeMesa = true;
				finish();
			}
		});
		hChamaMesa = new Handler();
		rChamaMesa = new Runnable() {

			@Override
			public void run() {
				// The next poll is scheduled when each request ends, a failed one too, while the
				// screen is open.
				Ufunc_web.apost("pedido.php?acao=listaMesas", null, 0, new JsonHttpResponseHandler() {

					@Override
					// Se a resposta for um JSONArray
					public void onSuccess(int statusCode, Header[] headers, JSONArray response) {
						try {
							// A null reply or one starting with "false" keeps the previous grid and
							// its rows. The total always shows the rows currently in the grid.
							if (response != null && !response.getString(0).equals("false")) {
								jMesas = response;
								gridMesas.setAdapter(new ArrayAdapter(getApplicationContext(), R.layout.grid_layout, Ufunc_web.pegaValores(jMesas)));
							}
							tvTotal.setText(String.valueOf(gridMesas.getCount()));
						} catch (Exception e) {
						}
					}

					@Override
					public void onFinish() {
						if (!isFinishing()) hChamaMesa.postDelayed(rChamaMesa, tempoDelay);
					}
				});
			}
		};
		// The first load starts after 500 ms.
		hChamaMesa.postDelayed(rChamaMesa, 500);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.consulta_mesas, menu);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Handle action bar item clicks here. The action bar will
		// automatically handle clicks on the Home/Up button, so long
		// as you specify a parent activity in AndroidManifest.xml.
		int id = item.getItemId();

		// noinspection SimplifiableIfStatement
		if (id == R.id.action_settings) {
			return true;
		}

		return super.onOptionsItemSelected(item);
	}

	@Override
	protected void onDestroy() {
		hChamaMesa.removeCallbacks(rChamaMesa);
		super.onDestroy();
	}

	@Override
	public void onBackPressed() {
		Pedido.voltarParaConsultaDeMesa = false;
		super.onBackPressed();
	}
}
