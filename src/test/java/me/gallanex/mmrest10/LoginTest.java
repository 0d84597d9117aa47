/*
 * Exercises Login against ServidorRestaurante. It covers filling the user and environment
 * spinners, the checks made before entering, and the handoff to Pedido together with the session
 * values left in Ufunc_web. It also covers behaviour with no network or no server, the About and
 * back actions, and downloading and opening an update. JUnit runs this class's @Before after
 * NoServidor's setup has written the settings file; the @Before points Downloads at one storage
 * folder. The update tests restart the server with a version and an APK, then share
 * confirmaEInstala, which taps the confirm dialog and waits for the installer intent.
 */
package me.gallanex.mmrest10;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.Environment;
import android.view.View;
import android.widget.EditText;
import android.widget.Spinner;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowConnectivityManager;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

/** Log in and the update, through Login as the launcher, on the server's stand-in. */
public class LoginTest extends NoServidor {

    private static Path armazenamento;

    /**
     * Puts Downloads under external storage, as on a device, in one folder for every test, since
     * FileProvider keeps the first root it was given.
     */
    @Before
    public void downloadsNoArmazenamentoExterno() throws Exception {
        // Only the first call creates the folder; every later test points Environment at that same
        // path.
        if (armazenamento == null) armazenamento = Files.createTempDirectory("armazenamento");
        ShadowEnvironment.setExternalStorageDirectory(armazenamento);
        ShadowEnvironment.setExternalStoragePublicDirectory(armazenamento);
    }

    @Test
    public void entraComUsuarioAmbienteESenha() throws Exception {
        Login l = Robolectric.buildActivity(Login.class).setup().get();
        Spinner usuarios = l.findViewById(R.id.spUsuarios);
        Spinner ambientes = l.findViewById(R.id.spAmbiente);
        // The spinners fill from the server in the background, so the test waits for 4 users and 2
        // environments before choosing by position.
        espera(() -> usuarios.getCount() == 4 && ambientes.getCount() == 2);
        assertEquals("CARLOS", usuarios.getItemAtPosition(2));
        assertEquals("VARANDA", ambientes.getItemAtPosition(1));

        l.findViewById(R.id.loginBtnEntrar).performClick();
        // Nothing is chosen yet, and the user check comes before the password check.
        assertEquals("Selecione um usuário", ShadowToast.getTextOfLatestToast());
        usuarios.setSelection(2);
        l.findViewById(R.id.loginBtnEntrar).performClick();
        assertEquals("Informe a senha", ShadowToast.getTextOfLatestToast());
        EditText senha = l.findViewById(R.id.edSenha);
        senha.setText("xyz");
        l.findViewById(R.id.loginBtnEntrar).performClick();
        // A wrong password is known only after the server answers, so this toast is awaited rather
        // than read at once.
        esperaToast("Senha inválida");

        senha.setText("abc");
        ambientes.setSelection(1);
        l.findViewById(R.id.loginBtnEntrar).performClick();
        // Pedido is started only after the server accepts, hence the wait.
        espera(() -> shadowOf(l).peekNextStartedActivity() != null);
        assertEquals(Pedido.class.getName(), shadowOf(l).getNextStartedActivity().getComponent().getClassName());
        // Choosing CARLOS at position 2 and the environment at position 1 leaves user 2, employee
        // 12 and environment 2 in the statics, plus the parameters the server sent.
        assertEquals("2", Ufunc_web.codigo_usuario);
        assertEquals("12", Ufunc_web.codigo_funcionario);
        assertEquals("2", Ufunc_web.ambiente);
        assertEquals("C", Ufunc_web.parametro.getJSONObject(0).getString("PARCARTMESA"));
    }

    @Test
    public void semRedeOuSemServidorOLoginAvisaENaoTrava() {
        // With no active network, Login puts a message in the user spinner instead of names.
        shadowOf((ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        // Sets the connection attempts to one before Login starts.
        Ufunc_web.tentativasConexao = 1;
        Login semRede = Robolectric.buildActivity(Login.class).setup().get();
        assertEquals("Sem conexão com a rede", ((Spinner) semRede.findViewById(R.id.spUsuarios)).getItemAtPosition(0));
        // Restores the network so the next Login reaches the server.
        ShadowConnectivityManager.reset();

        Login l = Robolectric.buildActivity(Login.class).setup().get();
        Spinner usuarios = l.findViewById(R.id.spUsuarios);
        espera(() -> usuarios.getCount() == 4);
        // The server stops after the lists have loaded, so the failure hits the login request
        // itself.
        servidor.parar();
        usuarios.setSelection(2);
        ((EditText) l.findViewById(R.id.edSenha)).setText("abc");
        l.findViewById(R.id.loginBtnEntrar).performClick();
        esperaToast("Servidor não localizado! Verifique a conexão da rede ou o IP do servidor.");
        // The progress dialog must be closed again after the failure.
        assertFalse(l.ringProgressDialog.isShowing());

        Login semUsuarios = Robolectric.buildActivity(Login.class).setup().get();
        // With the server down, this Login hides its progress bar without listing users, so
        // entering stops at the user check.
        espera(() -> semUsuarios.pbLogin.getVisibility() == View.GONE);
        semUsuarios.findViewById(R.id.loginBtnEntrar).performClick();
        assertEquals("Selecione um usuário", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void sobreMostraAVersaoEVoltarPerguntaAntesDeSair() {
        Login l = Robolectric.buildActivity(Login.class).setup().get();
        shadowOf(l).clickMenuItem(R.id.action_sobre);
        assertTrue(ShadowToast.getTextOfLatestToast().contains("Versão 17.0"));
        // Back asks for confirmation; after the positive button is clicked and the looper runs,
        // Login is finishing.
        l.onBackPressed();
        ((AlertDialog) ShadowAlertDialog.getLatestAlertDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        avanca(0);
        assertTrue(l.isFinishing());
    }

    @Test
    public void versaoNovaNoServidorBaixaEInstala() throws Exception {
        byte[] apk = "apk da versao 18".getBytes();
        // With version 18 on the server, Login offers the update as it starts; with 17, as in the
        // next test, no dialog appears.
        inicia(18, apk);
        Robolectric.buildActivity(Login.class).setup();
        espera(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
        confirmaEInstala(apk);
    }

    @Test
    public void menuAtualizarPerguntaEInstala() throws Exception {
        byte[] apk = "apk pedido pelo menu".getBytes();
        inicia(17, apk);
        Login l = Robolectric.buildActivity(Login.class).setup().get();
        espera(() -> ((Spinner) l.findViewById(R.id.spUsuarios)).getCount() == 4);
        // With the same version nothing is offered at start, but the menu item asks anyway.
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
        shadowOf(l).clickMenuItem(R.id.action_atualizar);
        confirmaEInstala(apk);
    }

    /**
     * Confirms the latest dialog, waits for the download to end in an ACTION_VIEW intent for an
     * APK, and compares the saved file byte for byte.
     */
    private void confirmaEInstala(byte[] apk) throws Exception {
        ((AlertDialog) ShadowAlertDialog.getLatestAlertDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Intent[] instalador = new Intent[1];
        espera(() -> {
            // Each round advances the clock 250 ms and drains every started intent, keeping the
            // view intent if it appears among others.
            avanca(250);
            Intent it;
            while ((it = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null) {
                if (Intent.ACTION_VIEW.equals(it.getAction())) instalador[0] = it;
            }
            return instalador[0] != null;
        });
        assertEquals("application/vnd.android.package-archive", instalador[0].getType());
        // The file goes to the public Downloads folder, which the @Before points at the temp
        // storage.
        File baixado = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS), "mmrestUpdate.apk");
        assertArrayEquals(apk, Files.readAllBytes(baixado.toPath()));
    }
}
