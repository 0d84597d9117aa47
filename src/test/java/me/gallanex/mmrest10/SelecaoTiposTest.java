/*
 * Tests SelecaoTipos, the picker Pedido opens for a product's type, add-ons or combo. Each test
 * checks the line Pedido shows and the fields the server records once the order is sent. A test
 * types a quantity and product code in Pedido, takes the child screen it opened, taps rows, and
 * hands the result back with devolve. The lists are filled from the server after the screen opens,
 * so every count is awaited through lista.
 */
package me.gallanex.mmrest10;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.KeyEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

/** A new line's type, add-ons and combo, picked in SelecaoTipos for Pedido. */
public class SelecaoTiposTest extends NoServidor {

    /**
     * Waits until the list holds exactly the expected number of rows. If the server sends a
     * different count, this wait never passes.
     */
    private static ListView lista(SelecaoTipos s, int linhas) {
        ListView lista = s.findViewById(R.id.pesquisaTipoProdListaTipos);
        espera(() -> lista.getCount() == linhas);
        return lista;
    }

    @Test
    public void tipoEAdicionaisComSuasRegras() {
        Pedido p = abrePedido();
        Pedido.edCartao.setText("4");
        digita(p, "1", "11");
        SelecaoTipos tipos = filha(p, SelecaoTipos.class);
        // Product 11 has two types on the server, SIMPLES (5) and DUPLO (6). Row 1 picks DUPLO,
        // which is why "6" is recorded below.
        toca(lista(tipos, 2), 1);
        devolve(p, tipos);

        SelecaoTipos adicionais = filha(p, SelecaoTipos.class);
        // The server lists product 11's eight add-ons in this order: BACON, QUEIJO, AO PONTO, BEM
        // PASSADO, SEM CEBOLA, MAIONESE, the "--- PONTO ---" row and CHEDDAR. MAIONESE, at row 5,
        // must come pre-checked.
        ListView l = lista(adicionais, 8);
        assertTrue(l.isItemChecked(5));
        toca(l, 2);
        // Rows 2 and 3 share group P. Checking 3 must uncheck 2, and the separator row at 6 must
        // not stay checked.
        toca(l, 3);
        assertFalse(l.isItemChecked(2));
        assertTrue(l.isItemChecked(3));
        toca(l, 6);
        assertFalse(l.isItemChecked(6));

        // A long press on BACON (row 0) opens a quantity prompt. Only the first key's text is
        // asserted. The count of 9 rows afterwards shows that one extra BACON row was appended at
        // 8 and checked.
        l.getOnItemLongClickListener().onItemLongClick(l, null, 0, 0);
        AlertDialog duplica = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
        EditText quantidade = duplica.findViewById(R.id.promptImpContaEdQtdDivisao);
        tecla(quantidade, KeyEvent.KEYCODE_2);
        assertEquals("2", quantidade.getText().toString());
        tecla(quantidade, KeyEvent.KEYCODE_1);
        duplica.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        avanca(500);
        assertEquals(9, l.getCount());
        assertTrue(l.isItemChecked(0));
        assertTrue(l.isItemChecked(8));

        // Adding QUEIJO makes OK refuse with the limit of 3, which is product 11's maxselecao, and
        // the screen must stay open. Unchecking QUEIJO lets OK return.
        toca(l, 1);
        adicionais.findViewById(R.id.pesquisaTipoProdBtnOK).performClick();
        assertEquals("Máximo de adicionais para o produto: 3", ShadowToast.getTextOfLatestToast());
        assertFalse(adicionais.isFinishing());
        toca(l, 1);
        adicionais.findViewById(R.id.pesquisaTipoProdBtnOK).performClick();
        devolve(p, adicionais);

        String linha = linhas(p).getItemAtPosition(0).toString();
        assertTrue(linha, linha.startsWith("1 X HAMBURGUER DUPLO + "));
        assertTrue(linha, linha.contains(" + 2 BACON") && linha.contains(" + 1 BEM PASSADO") && linha.contains(" + 1 MAIONESE"));
        envia(p, "Pedido enviado");
        assertEquals("6", consumo("4").get(0).get("tipo"));
        // The rows checked at 0, 3, 5 and 8 are sent in list order as BACON 31, BEM PASSADO 34,
        // MAIONESE 36 and BACON 31. Each id is followed by "|", including the last.
        assertEquals("31|34|36|31|", consumo("4").get(0).get("adicionais"));
    }

    /**
     * Sends down and then up, so the field handles the key as one full press.
     */
    private static void tecla(EditText campo, int tecla) {
        campo.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, tecla));
        campo.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, tecla));
    }

    @Test
    public void listaQueNaoVemDeixaVoltar() {
        abrePedido();
        servidor.parar();
        Intent it = new Intent().putExtra("linha", "0").putExtra("nomeprod", "CAFE").putExtra("codigomenu", "4");
        // The screen is built straight from an intent with product 4's extras after the server has
        // stopped. The failed load must hide the spinner, and back must still close the screen.
        SelecaoTipos tipos = Robolectric.buildActivity(SelecaoTipos.class, it).setup().get();
        espera(() -> tipos.findViewById(R.id.pbTipos).getVisibility() == View.GONE);
        tipos.onBackPressed();
        assertTrue(tipos.isFinishing());
    }

    @Test
    public void combinadoGuardaOProdutoEscolhido() {
        Pedido p = abrePedido();
        Pedido.edCartao.setText("4");
        digita(p, "1", "12");
        SelecaoTipos combo = filha(p, SelecaoTipos.class);
        // COMBO LANCHE (product 12) offers COCA-COLA (1) and SUCO DE LARANJA (3). Row 1 picks 3,
        // which is what the server records as "combinado".
        toca(lista(combo, 2), 1);
        devolve(p, combo);
        assertEquals("1 X COMBO LANCHE + SUCO DE LARANJA", linhas(p).getItemAtPosition(0).toString());
        envia(p, "Pedido enviado");
        assertEquals("3", consumo("4").get(0).get("combinado"));
    }
}
