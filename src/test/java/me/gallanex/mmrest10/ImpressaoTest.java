/*
 * Drives Pedido's print menu end to end and checks what reaches the printer. The bill for card 5
 * is captured in one of two ways: from a Robolectric Bluetooth socket, read on a background
 * thread, or from the files ImpressoraRede writes for each job it receives. Before Pedido is
 * opened, inicia runs again with the printer settings, because Login reads them from the settings
 * file. imprime walks through the print prompt, and confereConta checks the text once it is
 * decoded with IBM860, so both the bytes and the character table matter. The tests set and clear
 * UfuncImpressao's static fields directly.
 */
package me.gallanex.mmrest10;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.DialogInterface;
import android.widget.EditText;
import android.widget.SeekBar;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.Charset;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.LinkedHashSet;
import java.util.Map;

import org.json.JSONArray;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowBluetoothDevice;
import org.robolectric.shadows.ShadowBluetoothSocket;

import stubs.ImpressoraRede;

/** A table's bill, from Pedido's menu, on a Bluetooth or a network printer. */
public class ImpressaoTest extends NoServidor {

    /** Character table 3, which the app selects on the printer. */
    private static final Charset PC860 = Charset.forName("IBM860");

    /** Asks Pedido for the bill of the table in its card field, split by the given number. */
    private static void imprime(Pedido p, int divisao) {
        // The latest AlertDialog is taken to be the print prompt, so no other dialog may open
        // between the menu click and this lookup.
        shadowOf(p).clickMenuItem(R.id.action_imprimir);
        AlertDialog prompt = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
        // The prompt's table field is prefilled from Pedido's static card field, which each caller
        // sets before calling.
        assertEquals(Pedido.edCartao.getText().toString(), ((EditText) prompt.findViewById(R.id.promptImpContaEdMesa)).getText().toString());
        ((SeekBar) prompt.findViewById(R.id.promptImpContaSbQtdDivisao)).setProgress(divisao);
        // Moving the seek bar must copy its value into the split count field; with divisao 2 the
        // field reads "2".
        assertEquals("" + divisao, ((EditText) prompt.findViewById(R.id.promptImpContaEdQtdDivisao)).getText().toString());
        prompt.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Runs the pending main-looper tasks without moving the clock, so the work posted by the
        // click starts before the caller begins waiting.
        avanca(0);
    }

    /** The bill of table 5 (2 COCA-COLA, 1 BATATA FRITA), split by two. */
    private static void confereConta(String conta) {
        assertTrue(conta, conta.contains("RESTAURANTE EXEMPLO"));
        assertTrue(conta, conta.contains("Mesa: 5"));
        // Item lines are matched in order, with any run of spaces between name, quantity and
        // total; (?s) lets the match cross line breaks.
        assertTrue(conta, conta.matches("(?s).*COCA-COLA +2 +10,00.*BATATA FRITA +1 +15,00.*"));
        // The split halves the total: (10,00 + 15,00) / 2 = 12,50.
        assertTrue(conta, conta.matches("(?s).*A Pagar: +12,50.*"));
    }

    @Test
    public void imprimeAContaNaImpressoraBluetoothPareada() throws Exception {
        // Extra settings come as key-value pairs; NomeImp is set to the name given to the bonded
        // device below.
        inicia(17, null, "NomeImp", "IMPRESSORA BT");
        // Grants BLUETOOTH_CONNECT, so the printing path runs with that permission present.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.BLUETOOTH_CONNECT);
        BluetoothDevice semNome = ShadowBluetoothDevice.newInstance("00:11:22:33:44:00");
        BluetoothDevice impressora = ShadowBluetoothDevice.newInstance("00:11:22:33:44:55");
        shadowOf(impressora).setName("IMPRESSORA BT");
        // LinkedHashSet keeps insertion order, so the nameless device is listed ahead of the named
        // printer.
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setBondedDevices(new LinkedHashSet<>(Arrays.asList(semNome, impressora)));
        // Cleared so the reader thread waits for the socket this test's print opens, not one left
        // by an earlier test.
        UfuncImpressao.mmSocket = null;
        ByteArrayOutputStream recebido = new ByteArrayOutputStream();
        // The read loop ends only when read returns -1, so the thread lives until the written
        // stream is finished and holds every byte the app sent.
        Thread leitor = new Thread(() -> {
            try {
                while (UfuncImpressao.mmSocket == null) Thread.sleep(10);
                // The shadow socket exposes what the app writes to its output stream as an input
                // stream the test can read.
                InputStream bytes = Shadow.<ShadowBluetoothSocket>extract(UfuncImpressao.mmSocket).getOutputStreamSink();
                for (int b; (b = bytes.read()) != -1; ) recebido.write(b);
            } catch (Exception e) {
                // Wrapped because the lambda cannot throw checked exceptions; the thread then
                // dies, and the wait below ends with whatever was read.
                throw new RuntimeException(e);
            }
        });
        leitor.start();

        Pedido p = abrePedido();
        Pedido.edCartao.setText("5");
        imprime(p, 2);
        espera(() -> {
            // Each round advances the main clock 100 ms, so delayed printing work runs, until the
            // reader has reached the end of the stream.
            avanca(100);
            return !leitor.isAlive();
        });
        // Decoded with IBM860, the same table the test expects the app to print in.
        confereConta(recebido.toString(PC860));
    }

    @Test
    public void imprimeAContaEORecibodeExemploNaImpressoraDeRede() throws Exception {
        // ImpressoraRede stores each received job as a file in this temp folder; the test reads
        // them by index as the first, second and third job.
        ImpressoraRede rede = new ImpressoraRede(Files.createTempDirectory("impressora"));
        // Port 0 lets iniciar pick a free port, which it returns.
        int porta = rede.iniciar(0);
        // atende serves connections on its own thread, so the app can connect while the test keeps
        // driving the looper.
        new Thread(rede::atende).start();
        // A NomeImp of the form host:port selects the network printer.
        inicia(17, null, "NomeImp", "127.0.0.1:" + porta);
        // Adds an accented item to card 5, so the bill has to carry it through the character
        // table; its zero total leaves the 12,50 split unchanged.
        servidor.cartoes.get("5").itens.add(Map.of("nome", "PÃO DE QUEIJO", "qtd", "1", "total", "0"));
        try {
            Pedido p = abrePedido();
            Pedido.edCartao.setText("5");
            imprime(p, 2);
            espera(() -> {
                avanca(100);
                return rede.trabalhos().size() == 1;
            });
            String conta = new String(Files.readAllBytes(rede.trabalhos().get(0)), PC860);
            confereConta(conta);
            // The Ã only comes out right if the app encoded it with the same table the test
            // decodes with.
            assertTrue(conta, conta.contains("PÃO DE QUEIJO"));

            // An empty text produces the sample receipt, checked below as the second job.
            UfuncImpressao.enviarImpressao("");
            espera(() -> {
                avanca(100);
                return rede.trabalhos().size() == 2;
            });
            String recibo = new String(Files.readAllBytes(rede.trabalhos().get(1)), PC860);
            assertTrue(recibo, recibo.contains("LOJA EXEMPLO") && recibo.contains("158,99"));

            UfuncImpressao.conectarImpressora();
            // Prints from a one-entry JSON array that has only a company name; the test waits for
            // a third job but does not check its content.
            UfuncImpressao.imprimir(new JSONArray("[{\"nomeempresa\":\"SEM CNPJ\"}]"), "5");
            espera(() -> {
                avanca(100);
                return rede.trabalhos().size() == 3;
            });
        } finally {
            // Stopping in finally keeps the port and the serving thread from outliving a failed
            // assertion.
            rede.parar();
        }
        // With no output stream set, sending returns without throwing, while connecting to the
        // stopped printer raises IOException.
        UfuncImpressao.mmOutputStream = null;
        UfuncImpressao.enviarImpressao("");
        assertThrows(IOException.class, UfuncImpressao::conectarImpressora);
    }

    @Test
    public void qrEBarrasLevamComandosEDados() throws Exception {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        // Points the printer output at a byte buffer, so the exact bytes of both calls can be
        // compared without any printer.
        UfuncImpressao.mmOutputStream = bytes;
        UfuncImpressao.printQR("MESA5", 6, 49);
        UfuncImpressao.printBarcode("123", 73, 2, 0, 2, 80);
        // The expected array pins the exact sequence for these arguments, the QR block first and
        // then the barcode; changing the layout either method writes breaks this comparison.
        assertArrayEquals(new byte[] {0x1D, '(', 'k', 8, 0, 49, 80, 48, 'M', 'E', 'S', 'A', '5',
            0x1D, '(', 'k', 3, 0, 49, 67, 6, 0x1D, '(', 'k', 3, 0, 49, 69, 49, 0x1D, '(', 'k', 3, 0, 49, 81, 48,
            0x1D, 'h', 80, 0x1D, 'H', 2, 0x1D, 'w', 2, 0x1D, 'f', 0, 0x1D, 'k', 73, 3, '1', '2', '3', 0}, bytes.toByteArray());
    }

    @Test
    public void recusaSemImpressoraSemMesaESemConsumo() throws Exception {
        Pedido p = abrePedido();
        Pedido.edCartao.setText("5");
        imprime(p, 1);
        // No printer is configured yet, so this refusal comes before the table check.
        esperaToast("Configure a impressora");
        // Giving a printer name moves past that check; the empty card then fails the table check.
        Ufunc_web.NOMEIMPRESSORA = "127.0.0.1:9";
        Pedido.edCartao.setText("");
        imprime(p, 1);
        esperaToast("Informe a mesa");
        // Card 3 has nothing consumed on the server, so the last refusal concerns consumption.
        Pedido.edCartao.setText("3");
        imprime(p, 1);
        esperaToast("Nenhum consumo");
    }
}
