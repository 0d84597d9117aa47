package me.gallanex.mmrest10;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.text.InputType;
import android.view.KeyEvent;
import android.widget.EditText;
import android.widget.ListView;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

/** The individual tabs of a table, and the clients of an order line. */
public class CadastroComandaIndividualTest extends NoServidor {

    @Test
    public void incluiRenomeiaESelecionaComandasDaLinha() {
        Pedido p = abrePedido();
        digita(p, "1", "13");
        espera(() -> linhas(p).getCount() == 1);
        linhas(p).getOnItemLongClickListener().onItemLongClick(linhas(p), null, 0, 0);
        assertEquals("Informe o cartão", ShadowToast.getTextOfLatestToast());
        Pedido.edCartao.setText("8");
        linhas(p).getOnItemLongClickListener().onItemLongClick(linhas(p), null, 0, 0);
        CadastroComandaIndividual c = filha(p, CadastroComandaIndividual.class);
        ListView l = c.findViewById(R.id.cadastroCliIndividualListaClientes);
        espera(() -> l.getCount() == 1);

        EditText nome = c.findViewById(R.id.cadastroCliIndividualEdNome);
        nome.setText("ana");
        c.findViewById(R.id.cadastroCliIndividualBtnIncluir).performClick();
        espera(() -> l.getCount() == 2);
        nome.setText("joao");
        nome.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_ENTER));
        espera(() -> l.getCount() == 3);
        assertEquals("JOAO", l.getItemAtPosition(2));

        l.getOnItemLongClickListener().onItemLongClick(l, null, 0, 0);
        assertEquals("Comanda MESA não pode ser alterada!", ShadowToast.getTextOfLatestToast());
        l.getOnItemLongClickListener().onItemLongClick(l, null, 1, 1);
        AlertDialog renomeia = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
        EditText novoNome = (EditText) shadowOf(renomeia).getView();
        assertEquals(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_CAP_CHARACTERS, novoNome.getInputType());
        novoNome.setText("ana maria");
        renomeia.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        espera(() -> "ANA MARIA".equals(l.getItemAtPosition(1)));

        c.findViewById(R.id.cadastroCliIndividualbtnConfirma).performClick();
        assertEquals("Selecione ao menos uma comanda!", ShadowToast.getTextOfLatestToast());
        assertFalse(c.isFinishing());
        toca(l, 1);
        toca(l, 2);
        c.findViewById(R.id.cadastroCliIndividualbtnConfirma).performClick();
        devolve(p, c);
        assertEquals("1 X BATATA FRITA\nANA MARIA / JOAO", linhas(p).getItemAtPosition(0).toString());
        envia(p, "Pedido enviado");
        assertEquals("1|2|", consumo("8").get(0).get("clientes"));
    }

    @Test
    public void menuDoPedidoAbreComandasMesasEPesquisaDeCliente() {
        Pedido p = abrePedido();
        shadowOf(p).clickMenuItem(R.id.action_comandas);
        assertEquals("Informe o cartão", ShadowToast.getTextOfLatestToast());
        Pedido.edCartao.setText("8");
        shadowOf(p).clickMenuItem(R.id.action_comandas);
        Intent comandas = shadowOf(p).getNextStartedActivity();
        assertEquals(CadastroComandaIndividual.class.getName(), comandas.getComponent().getClassName());
        assertEquals("8", comandas.getStringExtra("mesa"));
        assertEquals(null, comandas.getStringExtra("codigoIntent"));

        shadowOf(p).clickMenuItem(R.id.action_mesas);
        assertEquals(ConsultaMesas.class.getName(), shadowOf(p).getNextStartedActivity().getComponent().getClassName());
        shadowOf(p).clickMenuItem(R.id.action_pesquisa_cliente);
        Intent pesquisa = shadowOf(p).getNextStartedActivity();
        assertEquals("cliente", pesquisa.getStringExtra("tipoBusca"));
        assertEquals("", pesquisa.getStringExtra("codigo"));
    }
}
