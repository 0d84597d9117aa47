package me.gallanex.mmrest10;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.widget.EditText;
import android.widget.Spinner;

import java.io.FileOutputStream;
import java.time.Duration;
import java.util.Properties;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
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
}
