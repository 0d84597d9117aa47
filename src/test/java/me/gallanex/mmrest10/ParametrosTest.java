/*
 * Tests Parametros, the settings screen, and Login's reading of the file it saves. Unlike the
 * other tests, this class starts no server and writes no settings file unless a test saves one.
 * Its @Before resets the Ufunc_web statics that Login fills. One test checks the refusals for a
 * bad IP and an empty port, where nothing is written and the screen stays open. It then checks
 * that a valid save opens Login, whose statics, and a fresh Parametros, show the saved values.
 */
package me.gallanex.mmrest10;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.widget.CheckBox;
import android.widget.EditText;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

/** The settings screen and how Login reads what it saved. */
@RunWith(RobolectricTestRunner.class)
public class ParametrosTest {

    @Before
    public void limpa() {
        // Reset before each test, so values left by another test cannot satisfy the assertions
        // below.
        Ufunc_web.IP_DO_SERVIDOR = "";
        Ufunc_web.PORTA_DO_SERVIDOR = "";
        Ufunc_web.TELA_INVERTIDA = "N";
        Ufunc_web.QTDDECIMAL = "N";
        Ufunc_web.NAOMOSTRAMESA = "N";
        Ufunc_web.QTDPORGRAMA = "N";
        Ufunc_web.NOMEIMPRESSORA = "";
    }

    private static String texto(Activity a, int id) {
        return ((EditText) a.findViewById(id)).getText().toString();
    }

    /**
     * Takes the next started activity, checks its class, and requires the current screen to be
     * finishing.
     */
    private static Intent proxima(Activity a, Class<?> esperada) {
        Intent it = shadowOf(a).getNextStartedActivity();
        assertEquals(esperada.getName(), it.getComponent().getClassName());
        assertTrue(a.isFinishing());
        return it;
    }

    @Test
    public void recusaIpEPortaInvalidosGravaEAbreLogin() {
        Parametros p = Robolectric.buildActivity(Parametros.class).setup().get();
        EditText ip = p.findViewById(R.id.parametrosEdIpServidor);
        EditText porta = p.findViewById(R.id.parametrosEdPortaServidor);
        // An octet over 255 and non-numeric text both get the same refusal.
        for (String ruim : new String[] {"300.1.1.1", "abc"}) {
            ip.setText(ruim);
            p.findViewById(R.id.parametrosBtnGravar).performClick();
            assertEquals("IP inválido, tente novamente", ShadowToast.getTextOfLatestToast());
        }
        ip.setText("127.0.0.1");
        porta.setText("");
        p.findViewById(R.id.parametrosBtnGravar).performClick();
        assertEquals("Porta inválida, tente novamente", ShadowToast.getTextOfLatestToast());
        // A refused save writes no settings file and keeps the screen open.
        assertFalse(p.getFileStreamPath(p.getString(R.string.mmrest_configuracao)).exists());
        assertFalse(p.isFinishing());

        porta.setText("9");
        ((CheckBox) p.findViewById(R.id.parametroscbInvertido)).setChecked(true);
        ((CheckBox) p.findViewById(R.id.parametroscbQtdDecimal)).setChecked(true);
        ((CheckBox) p.findViewById(R.id.parametroscbMostraMesa)).setChecked(true);
        ((CheckBox) p.findViewById(R.id.parametroscbQtdPorGrama)).setChecked(true);
        ((EditText) p.findViewById(R.id.parametrosEdNomeImp)).setText("IMPRESSORA1");
        p.findViewById(R.id.parametrosBtnGravar).performClick();
        Intent login = proxima(p, Login.class);

        // Building Login reads the saved file into Ufunc_web; each checked box comes back as S.
        Robolectric.buildActivity(Login.class, login).setup();
        assertEquals("127.0.0.1", Ufunc_web.IP_DO_SERVIDOR);
        assertEquals("9", Ufunc_web.PORTA_DO_SERVIDOR);
        assertEquals("S", Ufunc_web.TELA_INVERTIDA);
        assertEquals("S", Ufunc_web.QTDDECIMAL);
        assertEquals("S", Ufunc_web.NAOMOSTRAMESA);
        assertEquals("S", Ufunc_web.QTDPORGRAMA);
        assertEquals("IMPRESSORA1", Ufunc_web.NOMEIMPRESSORA);

        Parametros denovo = Robolectric.buildActivity(Parametros.class).setup().get();
        assertEquals("127.0.0.1", texto(denovo, R.id.parametrosEdIpServidor));
        assertEquals("9", texto(denovo, R.id.parametrosEdPortaServidor));
        assertEquals("IMPRESSORA1", texto(denovo, R.id.parametrosEdNomeImp));
        assertTrue(((CheckBox) denovo.findViewById(R.id.parametroscbMostraMesa)).isChecked());
        assertTrue(((CheckBox) denovo.findViewById(R.id.parametroscbQtdPorGrama)).isChecked());
        // Cancelar also returns to Login and finishes Parametros.
        denovo.findViewById(R.id.parametrosBtnCancelar).performClick();
        proxima(denovo, Login.class);
    }

    @Test
    public void loginSemConfiguracaoAbreParametros() {
        // No settings file exists here, so Login goes straight to Parametros.
        Login l = Robolectric.buildActivity(Login.class).setup().get();
        proxima(l, Parametros.class);
    }
}
