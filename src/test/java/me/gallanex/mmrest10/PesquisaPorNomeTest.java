/*
 * Tests PesquisaPorNome in its three uses from Pedido. A name search turns the tapped product into
 * an order line. A group code lists that group. A cota card lists its clients to choose from. Each
 * use opens from Pedido for a result, and devolve hands the result back.
 */
package me.gallanex.mmrest10;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.widget.EditText;
import android.widget.ListView;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

/** Searching products and cota clients from Pedido. */
public class PesquisaPorNomeTest extends NoServidor {

    private static ListView lista(PesquisaPorNome pesquisa) {
        return pesquisa.findViewById(R.id.pesquisaNomeProdListaProdutos);
    }

    @Test
    public void pesquisaPorParteDoNomeEIncluiOProdutoTocado() {
        Pedido p = abrePedido();
        p.findViewById(R.id.pedidoBtnPesquisar).performClick();
        PesquisaPorNome pesquisa = filha(p, PesquisaPorNome.class);
        pesquisa.findViewById(R.id.pesquisaNomeProdBtnPesquisa).performClick();
        // An empty search is refused before any request, so the list has no adapter yet.
        assertEquals("Infome ao menos uma parte do nome para procurar.", ShadowToast.getTextOfLatestToast());
        assertNull(lista(pesquisa).getAdapter());

        ((EditText) pesquisa.findViewById(R.id.pesquisaNomeProdEdNome)).setText("laranja");
        pesquisa.findViewById(R.id.pesquisaNomeProdBtnPesquisa).performClick();
        espera(() -> lista(pesquisa).getAdapter() != null);
        assertEquals(1, lista(pesquisa).getCount());
        ((EditText) pesquisa.findViewById(R.id.pesquisaNomeProdEdNome)).setText("xyz");
        pesquisa.findViewById(R.id.pesquisaNomeProdBtnPesquisa).performClick();
        // A search with no match shows a toast but keeps the earlier result, so row 0 is still the
        // orange juice.
        esperaToast("Nenhum produto encontrado, tente outro nome.");
        toca(lista(pesquisa), 0);
        devolve(p, pesquisa);
        espera(() -> linhas(p).getCount() == 1);
        assertEquals("1 X SUCO DE LARANJA", linhas(p).getItemAtPosition(0).toString());
    }

    @Test
    public void codigoDeGrupoListaOGrupoEVoltarNaoMudaNada() {
        Pedido p = abrePedido();
        // The code "2." opens the search, listing four products starting with PIZZA, instead of
        // adding a line.
        digita(p, "1", "2.");
        PesquisaPorNome pesquisa = filha(p, PesquisaPorNome.class);
        espera(() -> lista(pesquisa).getAdapter() != null);
        assertEquals(4, lista(pesquisa).getCount());
        assertEquals("PIZZA", lista(pesquisa).getItemAtPosition(0));
        pesquisa.onBackPressed();
        devolve(p, pesquisa);
        assertEquals(0, linhas(p).getCount());
        // Back returns no product, so no line is added and nothing more is started.
        assertNull(shadowOf(p).peekNextStartedActivityForResult());
    }

    @Test
    public void cotaListaSeusClientesEOTocadoVaiParaOCartao() {
        // With PARUSACOTAS on, leaving the card field holding 50 opens the client list.
        servidor.parametro.put("PARUSACOTAS", "S");
        Pedido p = abrePedido();
        Pedido.edCartao.requestFocus();
        Pedido.edCartao.setText("50");
        p.findViewById(R.id.pedidoEdProduto).requestFocus();
        PesquisaPorNome pesquisa = filha(p, PesquisaPorNome.class);
        espera(() -> lista(pesquisa).getAdapter() != null);
        assertEquals("BRUNO LIMA", lista(pesquisa).getItemAtPosition(1));
        toca(lista(pesquisa), 1);
        devolve(p, pesquisa);
        // Tapping BRUNO LIMA puts 102 into the card field.
        assertEquals("102", Pedido.edCartao.getText().toString());

        digita(p, "1", "2");
        espera(() -> linhas(p).getCount() == 1);
        envia(p, "Pedido enviado");
        // The order is kept under card 102 and carries client 502.
        assertEquals("502", consumo("102").get(0).get("cliente"));
    }
}
