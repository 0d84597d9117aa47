package me.gallanex.mmrest10;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.os.Handler;
import android.widget.GridView;
import android.widget.TextView;

import com.loopj.android.http.JsonHttpResponseHandler;
import com.loopj.android.http.RequestParams;

import java.lang.reflect.Field;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ThreadPoolExecutor;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

/** The open tables, polled from the server's stand-in, handed to Pedido. */
public class ConsultaMesasTest extends NoServidor {

    @Test
    public void listaAsMesasEmUsoEEntregaAMesaTocadaAoPedido() throws Exception {
        inicia(17, null, "NaoMostraMesa", "N");
        Pedido p = abrePedido();
        ConsultaMesas c = Robolectric.buildActivity(ConsultaMesas.class, shadowOf(p).getNextStartedActivity()).setup().get();
        GridView grade = c.findViewById(R.id.consultaMesasgridViewMesas);
        TextView total = c.findViewById(R.id.consultaMesasTvTotal);
        avanca(500);
        espera(() -> grade.getCount() == 1);
        assertEquals("MESA 05", grade.getItemAtPosition(0));
        assertEquals("1", total.getText().toString());

        RequestParams pedido = new RequestParams();
        pedido.put("cartao", "7");
        Map<String, String> item = new HashMap<>();
        item.put("produto", "1");
        item.put("qtd", "1");
        pedido.put("itens", Arrays.asList(item));
        Ufunc_web.apost("grava_pedido.php?acao=gravaPedido", pedido, 0, new JsonHttpResponseHandler());
        espera(() -> servidor.cartoes.get("7").situacao.equals("U"));
        avanca(5000);
        espera(() -> grade.getCount() == 2);
        assertEquals("2", total.getText().toString());

        Object progresso = ShadowAlertDialog.getLatestAlertDialog();
        grade.getOnItemLongClickListener().onItemLongClick(grade, null, 0, 0);
        espera(() -> ShadowAlertDialog.getLatestAlertDialog() != progresso);
        AlertDialog consumo = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("MESA 05", shadowOf(consumo).getTitle().toString());
        assertTrue(shadowOf(consumo).getMessage().toString().contains("2 X COCA-COLA 10,00"));

        servidor.cartoes.values().forEach(mesa -> mesa.situacao = "L");
        total.setText("");
        avanca(5000);
        espera(() -> total.getText().toString().equals("2"));
        servidor.parar();
        long feitas = feitas(0);
        avanca(5000);
        feitas(feitas + 1);
        avanca(5000);
        feitas(feitas + 2);

        toca(grade, 1);
        assertEquals("7", Pedido.edCartao.getText().toString());
        assertTrue(Pedido.voltarParaConsultaDeMesa);
        assertTrue(c.isFinishing());
        assertEquals(R.id.pedidoEdProduto, Pedido.edCartao.getRootView().findFocus().getId());
    }

    /** Waits until n requests are done and none is running, and gives how many are done. */
    private static long feitas(long n) {
        ThreadPoolExecutor rede = (ThreadPoolExecutor) Ufunc_web.aclient.getThreadPool();
        espera(() -> rede.getActiveCount() == 0 && rede.getCompletedTaskCount() >= n);
        return rede.getCompletedTaskCount();
    }

    @Test
    public void novaMarcaAVoltaEVoltarDesmarca() throws Exception {
        Robolectric.buildActivity(Pedido.class, entra()).setup();
        ActivityController<ConsultaMesas> tela = Robolectric.buildActivity(ConsultaMesas.class).setup();
        ConsultaMesas c = tela.get();
        c.findViewById(R.id.consultaMesasBtnNovo).performClick();
        assertTrue(Pedido.voltarParaConsultaDeMesa);
        assertTrue(c.isFinishing());
        tela.destroy();
        Field handler = ConsultaMesas.class.getDeclaredField("hChamaMesa"), consulta = ConsultaMesas.class.getDeclaredField("rChamaMesa");
        handler.setAccessible(true);
        consulta.setAccessible(true);
        assertFalse(((Handler) handler.get(c)).hasCallbacks((Runnable) consulta.get(c)));

        ConsultaMesas outra = Robolectric.buildActivity(ConsultaMesas.class).setup().get();
        outra.onBackPressed();
        assertFalse(Pedido.voltarParaConsultaDeMesa);
    }
}
