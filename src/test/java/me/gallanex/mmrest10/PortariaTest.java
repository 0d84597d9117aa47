/*
 * Runs the Portaria screen under Robolectric against the local server and judges each card check
 * by the colour Portaria paints and the toast it shows. abrePortaria opens the screen the way the
 * app does, and verifica runs one typed check. The first test covers entry, exit, rejected cards,
 * a second click before the first answer, the camera across pause and resume, and a stopped
 * server. The second test switches the server to invite mode and feeds scans straight to the
 * activity's private barcode callback.
 */
package me.gallanex.mmrest10;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.Result;
import com.journeyapps.barcodescanner.BarcodeCallback;
import com.journeyapps.barcodescanner.BarcodeResult;
import com.journeyapps.barcodescanner.CompoundBarcodeView;

import java.lang.reflect.Field;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

/** The gate control, opened from Pedido's menu, on the server's stand-in. */
public class PortariaTest extends NoServidor {

    /**
     * Takes the intent that Pedido's menu item started and builds Portaria from it, so the
     * activity gets the same extras as in the app. setup() takes it through create, start and
     * resume before any click.
     */
    private static ActivityController<Portaria> abrePortaria() {
        Pedido p = abrePedido();
        shadowOf(p).clickMenuItem(R.id.action_portaria);
        return Robolectric.buildActivity(Portaria.class, shadowOf(p).getNextStartedActivity()).setup();
    }

    /**
     * Assumes the background is a plain colour, as setBackgroundColor sets it. Any other drawable
     * makes the cast throw ClassCastException.
     */
    private static int cor(View v) {
        return ((ColorDrawable) v.getBackground()).getColor();
    }

    /** Types the card, presses OK and waits for the field's green or red. */
    private static int verifica(Portaria portaria, String cartao) {
        EditText campo = portaria.findViewById(R.id.portariaEdCartao);
        // Black is a marker that is neither of Portaria's two colours. Without it, a check that
        // gives the same colour as the one before would pass the wait below before its own answer
        // came back.
        campo.setBackgroundColor(Color.BLACK);
        campo.setText(cartao);
        portaria.findViewById(R.id.portariaBtnOK).performClick();
        // The answer arrives only after the click, so the colour is read once Portaria has
        // replaced the black.
        espera(() -> cor(campo) != Color.BLACK);
        return cor(campo);
    }

    @Test
    public void verificaCartoesNaEntradaENaSaida() {
        ActivityController<Portaria> tela = abrePortaria();
        Portaria portaria = tela.get();
        // parseColor of "#RRGGBB" gives an opaque int, for example "#18CF00" becomes 0xFF18CF00,
        // so these compare directly with ColorDrawable.getColor().
        int verde = Color.parseColor("#18CF00"), vermelho = Color.parseColor("#CF0000");
        assertEquals(verde, verifica(portaria, "104"));
        // Card 104 starts free and is let in. The test waits until the server marks it in use
        // ("U"), so the later check of 104 is an exit and not a second entry.
        espera(() -> servidor.cartoes.get("104").situacao.equals("U"));
        // Cards 999 (absent), 9 (blocked) and 5 (in use with an unpaid balance) all give red. The
        // toast is checked only for the absent card and the one in use.
        assertEquals(vermelho, verifica(portaria, "999"));
        assertEquals("Cartão 999 não encontrado.", ShadowToast.getTextOfLatestToast());
        assertEquals(vermelho, verifica(portaria, "9"));
        assertEquals(vermelho, verifica(portaria, "5"));
        assertEquals("Cartão 5 em uso, consultar caixa.", ShadowToast.getTextOfLatestToast());
        // Card 104 is now in use and owes nothing, so this check lets it out and it turns green
        // again.
        assertEquals(verde, verifica(portaria, "104"));
        assertEquals("Cartão 104\nLiberado para sair", ShadowToast.getTextOfLatestToast());

        // Pressing OK right after a check must prompt for a card. It must not query the server
        // again.
        portaria.findViewById(R.id.portariaBtnOK).performClick();
        assertEquals("Informe um cartão", ShadowToast.getTextOfLatestToast());

        // These bypass verifica. Card 105 is sent, then 999, before either answer comes back.
        EditText campo = portaria.findViewById(R.id.portariaEdCartao);
        campo.setText("105");
        portaria.findViewById(R.id.portariaBtnOK).performClick();
        campo.setText("999");
        portaria.findViewById(R.id.portariaBtnOK).performClick();
        espera(() -> servidor.cartoes.get("105").situacao.equals("U"));
        // showedToast looks at every toast shown, not only the latest. The answer for 999 may come
        // after the one for 105.
        espera(() -> ShadowToast.showedToast("Cartão 105\nLiberado para entrar"));

        CompoundBarcodeView camera = portaria.findViewById(R.id.barcode_scanner);
        portaria.findViewById(R.id.portariaBtnLeCodigo).performClick();
        assertEquals(View.VISIBLE, camera.getVisibility());
        // While the scanner is shown, pausing the activity must close the camera and resuming must
        // reopen it. A second press of the button hides the scanner.
        tela.pause();
        assertTrue(camera.getBarcodeView().isCameraClosed());
        tela.resume();
        assertFalse(camera.getBarcodeView().isCameraClosed());
        portaria.findViewById(R.id.portariaBtnLeCodigo).performClick();
        assertEquals(View.GONE, camera.getVisibility());

        // With the server stopped, the check must end in the error toast and the progress bar must
        // be hidden again. Otherwise the screen would stay busy.
        servidor.parar();
        campo.setText("104");
        portaria.findViewById(R.id.portariaBtnOK).performClick();
        esperaToast("Erro ao consultar cartão.");
        espera(() -> portaria.findViewById(R.id.pbPortaria).getVisibility() == View.GONE);
    }

    @Test
    public void conviteLidoEntraUmaVezSoNoModoConvite() throws Exception {
        // "M" replaces the server's default "C" before the screen opens. Portaria then hides the
        // card field and OK and relabels the button.
        servidor.parametro.put("PARCARTMESA", "M");
        Portaria portaria = abrePortaria().get();
        assertEquals(View.GONE, portaria.findViewById(R.id.portariaEdCartao).getVisibility());
        assertEquals(View.GONE, portaria.findViewById(R.id.portariaBtnOK).getVisibility());
        assertEquals("Ler Convite", ((Button) portaria.findViewById(R.id.portariaBtnLeCodigo)).getText().toString());

        // Reads the private field "callback" by reflection so scans can be fed without a camera.
        // Renaming that field breaks this test.
        Field campo = Portaria.class.getDeclaredField("callback");
        campo.setAccessible(true);
        BarcodeCallback leitor = (BarcodeCallback) campo.get(portaria);
        View tela = portaria.findViewById(R.id.telaPortaria);
        // The result is built by hand with a null raw-bytes array and null points. Only its text
        // and format carry the invite.
        BarcodeResult convite = new BarcodeResult(new Result("CONVITE-CONV01", null, null, BarcodeFormat.QR_CODE), null);
        leitor.barcodeResult(convite);
        espera(() -> cor(tela) == Color.parseColor("#18CF00"));
        avanca(1500);
        // The same invite read a second time must be refused in red with the toast saying it was
        // already used.
        leitor.barcodeResult(convite);
        espera(() -> cor(tela) == Color.parseColor("#CF0000"));
        assertEquals("Convite já foi utilizado! Bloquear entrada.", ShadowToast.getTextOfLatestToast());
        // The expected toast fixes how Portaria reports a code without the invite form: as card 0,
        // not found.
        leitor.barcodeResult(new BarcodeResult(new Result("C12", null, null, BarcodeFormat.QR_CODE), null));
        esperaToast("Cartão 0 não encontrado.");
    }
}
