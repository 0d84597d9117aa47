/*
 * Tests Pedido as Login opens it. It covers adding lines by code, picking a product type through
 * SelecaoTipos, sending to a card, refusing bad input or cards, and the flow that starts from
 * ConsultaMesas with quantities in grams. Lines are read from Pedido's list, and what was sent is
 * read from the items the server holds per card.
 */
package me.gallanex.mmrest10;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.text.InputType;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ListView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowToast;

/** Taking an order in Pedido, as Login opens it, on the server's stand-in. */
public class PedidoTest extends NoServidor {

    @Test
    public void enviaDoisProdutosNumCartaoLivre() {
        Pedido p = abrePedido();
        // NoServidor sets NaoMostraMesa to S, so Pedido opens no table screen.
        assertNull(shadowOf(p).peekNextStartedActivity());
        Pedido.edCartao.setText("3");
        digita(p, "2", "1");
        espera(() -> linhas(p).getCount() == 1);
        assertEquals("2 X COCA-COLA", linhas(p).getItemAtPosition(0).toString());
        digita(p, "1", "4");
        // Product 4 needs a type, so Pedido opens SelecaoTipos; the second type is tapped and its
        // result handed back.
        SelecaoTipos tipos = filha(p, SelecaoTipos.class);
        ListView lista = tipos.findViewById(R.id.pesquisaTipoProdListaTipos);
        espera(() -> lista.getCount() == 2);
        toca(lista, 1);
        devolve(p, tipos);
        assertEquals("1 X CAFE CAPUCCINO", linhas(p).getItemAtPosition(1).toString());

        envia(p, "Pedido enviado");
        assertEquals("1", consumo("3").get(0).get("produto"));
        assertEquals("2", consumo("3").get(0).get("qtd"));
        assertEquals("4", consumo("3").get(1).get("produto"));
        // The chosen type goes with the line, as code 4.
        assertEquals("4", consumo("3").get(1).get("tipo"));
        assertEquals("1", consumo("3").get(1).get("qtd"));
        // A successful send clears both the lines and the card field.
        assertEquals(0, linhas(p).getCount());
        assertEquals("", Pedido.edCartao.getText().toString());
    }

    @Test
    public void recusaProdutoQuantidadeCartaoEPedidoInvalidos() {
        Pedido p = abrePedido();
        digita(p, "1", "");
        // Empty product and zero or empty quantity are refused at once, so those toasts are read
        // directly; an unknown code needs the server, so its toast is awaited.
        assertEquals("Informe o produto", ShadowToast.getTextOfLatestToast());
        digita(p, "0", "1");
        assertEquals("Quantidade inválida", ShadowToast.getTextOfLatestToast());
        digita(p, "", "1");
        assertEquals("Quantidade inválida", ShadowToast.getTextOfLatestToast());
        digita(p, "1", "999");
        esperaToast("Produto não encontrado");
        assertEquals(0, linhas(p).getCount());
        // The card check comes before the empty-order check.
        envia(p, "Informe o cartão");
        Pedido.edCartao.setText("3");
        envia(p, "Inclua ao menos um produto");

        digita(p, "1", "2");
        espera(() -> linhas(p).getCount() == 1);
        Pedido.edCartao.setText("9");
        // The server refuses card 9 as blocked and card 77 as unknown, and the line stays for
        // another try.
        envia(p, "Cartão bloqueado");
        Pedido.edCartao.setText("77");
        envia(p, "Mesa não cadastrada");
        assertEquals(1, linhas(p).getCount());
    }

    @Test
    public void vindoDasMesasEmGramasVoltaAsMesas() throws Exception {
        // Turns on the table screen, grams and decimal quantity.
        inicia(17, null, "NaoMostraMesa", "N", "QtdPorGrama", "S", "QtdDecimal", "S");
        Pedido p = abrePedido();
        Intent mesas = shadowOf(p).getNextStartedActivity();
        assertEquals(ConsultaMesas.class.getName(), mesas.getComponent().getClassName());
        // Decimal quantity makes the quantity field accept a decimal point.
        assertTrue((((EditText) p.findViewById(R.id.pedidoEdQtd)).getInputType() & InputType.TYPE_NUMBER_FLAG_DECIMAL) != 0);
        ConsultaMesas c = Robolectric.buildActivity(ConsultaMesas.class, mesas).setup().get();
        GridView grade = c.findViewById(R.id.consultaMesasgridViewMesas);
        // Advances 500 ms before waiting, so any delayed load of the grid runs.
        avanca(500);
        espera(() -> grade.getCount() == 1);
        toca(grade, 0);

        digita(p, "500", "1");
        espera(() -> linhas(p).getCount() == 1);
        envia(p, "Pedido enviado");
        // 500 grams are sent as 0.5; it is the third line of card 5, after the two items the card
        // already holds.
        assertEquals("0.5", consumo("5").get(2).get("qtd"));
        // After sending, Pedido opens ConsultaMesas again.
        assertEquals(ConsultaMesas.class.getName(), shadowOf(p).getNextStartedActivity().getComponent().getClassName());
    }
}
