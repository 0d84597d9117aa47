/*
 * Adds a product to card 6, opens Observacao by tapping its line, and checks three things. A saved
 * note shows on the line, the same note is offered again on the next tap, and the note reaches the
 * server when the order is sent. The second edit leaves with back instead of the save button, yet
 * the edited note is still the one sent.
 */
package me.gallanex.mmrest10;

import static org.junit.Assert.assertEquals;

import android.widget.EditText;
import android.widget.TextView;

import org.junit.Test;

/** A note on an order line, typed in Observacao. */
public class ObservacaoTest extends NoServidor {

    @Test
    public void notaFicaNaLinhaEVaiNoPedido() {
        Pedido p = abrePedido();
        Pedido.edCartao.setText("6");
        digita(p, "1", "1");
        espera(() -> linhas(p).getCount() == 1);
        toca(linhas(p), 0);
        Observacao obs = filha(p, Observacao.class);
        assertEquals("COCA-COLA", ((TextView) obs.findViewById(R.id.obsTvNomeProduto)).getText().toString());
        ((EditText) obs.findViewById(R.id.obsEdObsProd)).setText("SEM GELO");
        obs.findViewById(R.id.obsBtnGravar).performClick();
        devolve(p, obs);
        // The note is shown on its own line under the item.
        assertEquals("1 X COCA-COLA\nObs: SEM GELO", linhas(p).getItemAtPosition(0).toString());

        toca(linhas(p), 0);
        Observacao denovo = filha(p, Observacao.class);
        EditText nota = denovo.findViewById(R.id.obsEdObsProd);
        assertEquals("SEM GELO", nota.getText().toString());
        nota.setText("SEM GELO COM LIMAO");
        denovo.onBackPressed();
        devolve(p, denovo);
        envia(p, "Pedido enviado");
        assertEquals("SEM GELO COM LIMAO", consumo("6").get(0).get("obs"));
    }
}
