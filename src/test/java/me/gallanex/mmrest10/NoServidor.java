package me.gallanex.mmrest10;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.view.KeyEvent;
import android.widget.AbsListView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;

import java.io.FileOutputStream;
import java.time.Duration;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

import stubs.ServidorRestaurante;

/** Base of the tests that run the app against the server's stand-in, started on a free port. */
@RunWith(RobolectricTestRunner.class)
public abstract class NoServidor {

    protected ServidorRestaurante servidor;

    @Before
    public void iniciaServidor() throws Exception {
        Ufunc_web.parametro = null;
        Pedido.voltarParaConsultaDeMesa = false;
        inicia(17, null);
    }

    @After
    public void paraServidor() {
        servidor.parar();
    }

    /** Restarts the stand-in and writes the settings file that Login reads, pointing at it. */
    protected void inicia(int versao, byte[] apk, String... ajustes) throws Exception {
        if (servidor != null) servidor.parar();
        servidor = new ServidorRestaurante(versao, apk);
        Properties p = new Properties();
        p.setProperty("IPServidor", "127.0.0.1");
        p.setProperty("PORTAServidor", "" + servidor.iniciar(0));
        p.setProperty("NaoMostraMesa", "S");
        for (int i = 0; i < ajustes.length; i += 2) p.setProperty(ajustes[i], ajustes[i + 1]);
        Context app = RuntimeEnvironment.getApplication();
        try (FileOutputStream out = app.openFileOutput(app.getString(R.string.mmrest_configuracao), 0)) {
            p.store(out, null);
        }
    }

    /** Runs the main looper until the condition holds, ten seconds at most. */
    protected static void espera(BooleanSupplier condicao) {
        long limite = System.currentTimeMillis() + 10000;
        while (!condicao.getAsBoolean()) {
            if (System.currentTimeMillis() > limite) fail("a condição não veio a tempo");
            try {
                Thread.sleep(50);
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    protected static void avanca(long ms) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    protected static void esperaToast(String texto) {
        espera(() -> texto.equals(ShadowToast.getTextOfLatestToast()));
    }

    /** Logs in through Login as CARLOS and returns the Intent Login started. */
    protected static Intent entra() {
        Login l = Robolectric.buildActivity(Login.class).setup().get();
        Spinner usuarios = l.findViewById(R.id.spUsuarios);
        espera(() -> usuarios.getCount() > 1 && ((Spinner) l.findViewById(R.id.spAmbiente)).getCount() > 0);
        usuarios.setSelection(2);
        ((EditText) l.findViewById(R.id.edSenha)).setText("abc");
        l.findViewById(R.id.loginBtnEntrar).performClick();
        espera(() -> shadowOf(l).peekNextStartedActivity() != null);
        Intent it = shadowOf(l).getNextStartedActivity();
        assertEquals(Pedido.class.getName(), it.getComponent().getClassName());
        return it;
    }

    protected static Pedido abrePedido() {
        return Robolectric.buildActivity(Pedido.class, entra()).setup().get();
    }

    /** Types a product code with its quantity into Pedido and presses Enter. */
    protected static void digita(Pedido p, String qtd, String codigo) {
        ((EditText) p.findViewById(R.id.pedidoEdQtd)).setText(qtd);
        EditText produto = p.findViewById(R.id.pedidoEdProduto);
        produto.setText(codigo);
        produto.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_ENTER));
    }

    /** Taps a row of a list or grid, with the row's own view. */
    protected static void toca(AbsListView lista, int posicao) {
        lista.performItemClick(lista.getAdapter().getView(posicao, null, lista), posicao, posicao);
    }

    protected static ListView linhas(Pedido p) {
        return p.findViewById(R.id.pedidoListaItens);
    }

    /** Waits for the screen Pedido started for a result, and starts it. */
    protected static <T extends Activity> T filha(Pedido p, Class<T> tela) {
        Intent[] it = new Intent[1];
        espera(() -> {
            ShadowActivity.IntentForResult f;
            while ((f = shadowOf(p).getNextStartedActivityForResult()) != null) {
                if (f.intent.getComponent().getClassName().equals(tela.getName())) it[0] = f.intent;
            }
            return it[0] != null;
        });
        return Robolectric.buildActivity(tela, it[0]).setup().get();
    }

    /** Hands the result the finished screen set back to Pedido. */
    protected static void devolve(Pedido p, Activity filha) {
        assertTrue(filha.isFinishing());
        shadowOf(p).receiveResult(filha.getIntent(), shadowOf(filha).getResultCode(), shadowOf(filha).getResultIntent());
    }

    protected static void envia(Pedido p, String toast) {
        ShadowToast.reset();
        p.findViewById(R.id.pedidoBtnEnviar).performClick();
        esperaToast(toast);
    }

    /** The order lines the stand-in holds for a card. */
    protected List<Map<String, String>> consumo(String cartao) {
        return servidor.cartoes.get(cartao).itens;
    }
}
