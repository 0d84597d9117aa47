/*
 * Stand-in for the restaurant's PHP server, which can't be had here. JDK only.
 * Start: java stubs/ServidorRestaurante.java [porta] [versão] [apk]   (defaults: 8080, 17, none)
 * It listens on 127.0.0.1, routes on the last path segment and "acao", and answers every call the
 * app makes from the seed data below and what earlier calls changed.
 */
package stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.math.BigDecimal;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TreeMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class ServidorRestaurante {

    // id;nome;codigo;senha (the app sends the password upper-cased)
    static final String[] USUARIOS = {"1;ANA;11;1234", "2;CARLOS;12;ABC", "3;PEDRO;13;9999"};
    static final String[] AMBIENTES = {"1;SALÃO", "2;VARANDA"};
    // id;nome;grupo;preco;tipo;adicional;combinado;qtdmaxdivisao;maxselecao;addPadrao
    static final String[] PRODUTOS = {
        "1;COCA-COLA;1;5.00;N;N;N;1;0;N", "2;AGUA MINERAL;1;3.00;N;N;N;1;0;N",
        "3;SUCO DE LARANJA;1;7.50;N;N;N;1;0;N", "4;CAFE;1;4.00;S;N;N;1;0;N", "10;PIZZA;2;40.00;S;S;N;2;2;N",
        "11;HAMBURGUER;2;25.00;S;S;N;1;3;N", "12;COMBO LANCHE;2;30.00;N;N;S;1;0;N",
        "13;BATATA FRITA;2;15.00;N;N;N;1;0;N"};
    // produto;id;nome
    static final String[] TIPOS = {"4;3;EXPRESSO", "4;4;CAPUCCINO", "10;1;GRANDE", "10;2;MEDIA", "11;5;SIMPLES", "11;6;DUPLO"};
    // produto;tipo (empty: any);id;nome;grupo;preco
    static final String[] ADICIONAIS = {
        "10;1;21;BORDA RECHEADA;A;6.00", "10;;22;OREGANO;#;0",
        "11;;31;BACON;A;3.00", "11;;32;QUEIJO;A;2.00", "11;;33;AO PONTO;P;0", "11;;34;BEM PASSADO;P;0",
        "11;;35;SEM CEBOLA;@;0", "11;;36;MAIONESE;#;0", "11;;37;--- PONTO ---;-;0", "11;;38;CHEDDAR;$;2.50"};
    // combo;produto
    static final String[] COMBINADOS = {"12;1", "12;3"};
    // codigo;nome;situacao (L free, U in use, B blocked); tables 1-20 and cards 100-110 are made below
    static final String[] CARTOES = {"5;MESA 05;U", "9;MESA 09;B"};
    // cota;card of the client;nome;client code
    static final String[] COTAS = {"50;101;ANA SOUZA;501", "50;102;BRUNO LIMA;502"};
    static final String[] CONVITES = {"CONV01", "CONV02"};
    static final String[] EMPRESA = {"nomeempresa", "RESTAURANTE EXEMPLO", "cnpj", "00.000.000/0001-00",
        "ie", "ISENTO", "endereco", "RUA DAS FLORES, 100", "fone", "(11) 0000-0000"};

    /** One card or table: its situation, the order number and what was consumed on it. */
    public static class Cartao {
        public final String codigo, nome;
        public String situacao;
        public int pedido;
        public double pago;
        public final List<Map<String, String>> itens = new ArrayList<>();

        Cartao(String codigo, String nome, String situacao) {
            this.codigo = codigo;
            this.nome = nome;
            this.situacao = situacao;
        }

        double total() {
            double t = 0;
            for (Map<String, String> i : itens) t += Double.parseDouble(i.get("total"));
            return t;
        }
    }

    public final Map<String, Cartao> cartoes = new LinkedHashMap<>();
    public final Map<String, String> parametro = new LinkedHashMap<>();
    final Map<String, List<Map<String, String>>> comandas = new TreeMap<>();
    final Map<String, Boolean> convitesUsados = new TreeMap<>();
    int proximoPedido = 1000, proximaComanda = 1;
    final int versao;
    final byte[] apk;
    HttpServer http;

    public ServidorRestaurante(int versao, byte[] apk) {
        this.versao = versao;
        this.apk = apk;
        parametro.put("PARUSACOTAS", "N");
        parametro.put("PARCARTMESA", "C");
        for (int i = 1; i <= 20; i++) cartoes.put("" + i, new Cartao("" + i, String.format("MESA %02d", i), "L"));
        for (int i = 100; i <= 110; i++) cartoes.put("" + i, new Cartao("" + i, "CARTÃO " + i, "L"));
        for (String c : CARTOES) {
            String[] f = c.split(";");
            cartoes.put(f[0], new Cartao(f[0], f[1], f[2]));
        }
        Cartao emUso = cartoes.get("5");
        emUso.pedido = proximoPedido++;
        adiciona(emUso, item("1", "2"));
        adiciona(emUso, item("13", "1"));
        for (String c : CONVITES) convitesUsados.put(c, false);
    }

    public int iniciar(int porta) throws IOException {
        http = HttpServer.create(new InetSocketAddress("127.0.0.1", porta), 0);
        http.createContext("/", this::atende);
        http.start();
        return http.getAddress().getPort();
    }

    public void parar() {
        http.stop(0);
    }

    public static void main(String[] args) throws IOException {
        int porta = args.length > 0 ? Integer.parseInt(args[0]) : 8080;
        int versao = args.length > 1 ? Integer.parseInt(args[1]) : 17;
        byte[] apk = args.length > 2 ? Files.readAllBytes(Paths.get(args[2])) : null;
        porta = new ServidorRestaurante(versao, apk).iniciar(porta);
        System.out.println("ServidorRestaurante em http://127.0.0.1:" + porta + "/mmrest/android/");
    }

    synchronized void atende(HttpExchange ex) throws IOException {
        String caminho = ex.getRequestURI().getPath();
        if (caminho.endsWith("/apk/mmrest.apk")) {
            envia(ex, apk == null ? 404 : 200, apk == null ? new byte[0] : apk, "application/vnd.android.package-archive");
            return;
        }
        Map<String, String> p = formulario(ex.getRequestURI().getRawQuery());
        p.putAll(formulario(new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8)));
        String rota = caminho.substring(caminho.lastIndexOf('/') + 1) + "/" + p.get("acao");
        Object resposta;
        try {
            resposta = responde(rota, p);
        } catch (RuntimeException e) {
            resposta = Arrays.asList("false");
        }
        if (resposta == null) {
            envia(ex, 404, new byte[0], "text/plain");
        } else {
            envia(ex, 200, json(resposta).getBytes(StandardCharsets.UTF_8), "application/json; charset=utf-8");
        }
    }

    Object responde(String rota, Map<String, String> p) {
        String v = "";
        switch (rota) {
            case "geral.php/verificaVersao":
                return lista(lista(versao));
            case "geral.php/parametro":
                return lista(parametro);
            case "login.php/getUsuarios": {
                List<Object> r = lista(mapa("id", "#", "nome", "Selecione o usuário"));
                for (String u : USUARIOS) {
                    String[] f = u.split(";");
                    r.add(mapa("id", f[0], "nome", f[1], "codigo", f[2]));
                }
                return r;
            }
            case "login.php/listaAmbiente": {
                List<Object> r = lista();
                for (String a : AMBIENTES) r.add(mapa("id", a.split(";")[0], "nome", a.split(";")[1]));
                return r;
            }
            case "login.php/verificaLogin":
                for (String u : USUARIOS) {
                    String[] f = u.split(";");
                    if (f[0].equals(p.get("user")) && f[3].equals(p.get("senha"))) v = "ok";
                }
                return lista(lista(v.isEmpty() ? "Senha inválida" : v));
            case "pedido.php/listaMesas": {
                List<Object> r = lista();
                for (Cartao c : cartoes.values()) {
                    if (c.situacao.equals("U")) r.add(mapa("codigo", c.codigo, "nome", c.nome));
                }
                return r.isEmpty() ? lista("false") : r;
            }
            case "pedido.php/listaProdutos": {
                List<Object> r = lista();
                String codigo = p.getOrDefault("codigo", "").trim(), nome = p.getOrDefault("nome", "").trim();
                for (String s : PRODUTOS) {
                    String[] f = s.split(";");
                    boolean achou = !codigo.isEmpty()
                            ? (codigo.contains(".") ? f[2].equals(codigo.replace(".", "")) : f[0].equals(codigo))
                            : !nome.isEmpty() && f[1].contains(nome.toUpperCase());
                    if (achou) {
                        r.add(mapa("id", f[0], "nome", f[1], "tipo", f[4], "adicional", f[5], "combinado", f[6],
                                "qtdmaxdivisao", f[7], "maxselecao", f[8], "addPadrao", f[9]));
                    }
                }
                return r.isEmpty() ? lista("false") : r;
            }
            case "pedido.php/listaTipos": {
                List<Object> r = lista();
                for (String s : TIPOS) {
                    String[] f = s.split(";");
                    if (f[0].equals(p.get("codigomenu"))) r.add(mapa("id", f[1], "nome", f[2]));
                }
                return r;
            }
            case "pedido.php/listaAdicionais": {
                List<Object> r = lista();
                for (String s : ADICIONAIS) {
                    String[] f = s.split(";");
                    String tipo = p.getOrDefault("codigotipo", "");
                    if (f[0].equals(p.get("codigomenu")) && (f[1].isEmpty() || tipo.isEmpty() || f[1].equals(tipo))) {
                        r.add(mapa("id", f[2], "nome", f[3], "grupo", f[4]));
                    }
                }
                return r;
            }
            case "pedido.php/listaCombinados": {
                List<Object> r = lista();
                for (String s : COMBINADOS) {
                    String[] f = s.split(";");
                    if (f[0].equals(p.get("codigomenu"))) r.add(mapa("id", f[1], "nome", produto(f[1])[1]));
                }
                return r;
            }
            case "pedido.php/consumoMesa": {
                Cartao c = procura(p.get("mesa"));
                if (c == null || c.itens.isEmpty()) return lista("false");
                List<Object> r = lista();
                for (Map<String, String> i : c.itens) {
                    r.add(mapa("nome", qtd(i.get("qtd")) + " X " + i.get("nome") + " " + valor(i.get("total"))));
                }
                r.add(mapa("nome", "TOTAL " + valor(c.total())));
                return r;
            }
            case "pedido.php/contaMesa": {
                Cartao c = procura(p.get("mesa"));
                if (c == null || c.itens.isEmpty()) return lista("false");
                Map<String, String> cabecalho = mapa(EMPRESA);
                cabecalho.putAll(mapa("codpedido", "" + c.pedido, "vlrtotal", valor(c.total()), "vlrpago", valor(c.pago),
                        "saldo", valor((c.total() - c.pago) / Integer.parseInt(p.getOrDefault("qtdDivisao", "1")))));
                List<Object> r = lista(cabecalho);
                for (Map<String, String> i : c.itens) {
                    r.add(mapa("produto", i.get("nome"), "qtd", qtd(i.get("qtd")), "total", valor(i.get("total"))));
                }
                return r;
            }
            case "geral.php/listaClientesIndividual":
                return new ArrayList<Object>(comandas(p.get("mesa")));
            case "geral.php/cadastraClienteComandaIndividual": {
                String nome = p.getOrDefault("nome", "").trim();
                if (!nome.isEmpty()) comandas(p.get("mesa")).add(mapa("id", "" + proximaComanda++, "nome", nome));
                return lista(lista(nome.isEmpty() ? "false" : "true"));
            }
            case "geral.php/alteraNomeClienteComandaIndividual":
                v = "false";
                for (Map<String, String> c : comandas(p.get("mesa"))) {
                    String nome = p.getOrDefault("nome", "").trim();
                    if (!c.get("id").equals("0") && c.get("id").equals(p.get("codCliente")) && !nome.isEmpty()) {
                        c.put("nome", nome);
                        v = "true";
                    }
                }
                return lista(lista(v));
            case "geral.php/listaClientesCotas": {
                List<Object> r = lista();
                String codigo = p.getOrDefault("codigo", "").trim(), nome = p.getOrDefault("nome", "").trim();
                for (String s : COTAS) {
                    String[] f = s.split(";");
                    if (!codigo.isEmpty() ? f[0].equals(codigo) : !nome.isEmpty() && f[2].contains(nome.toUpperCase())) {
                        r.add(mapa("id", f[1], "nome", f[2], "codCli", f[3]));
                    }
                }
                return r.isEmpty() ? lista("false") : r;
            }
            case "portaria.php/verificaCartao": {
                Cartao c = cartoes.get(p.getOrDefault("cartao", "").trim());
                if (c == null) v = "naoexiste";
                else if (c.situacao.equals("B")) v = "bloqueado";
                else if (c.situacao.equals("L")) v = "liberadoE";
                else if (c.total() - c.pago > 0.005) v = "emuso";
                else {
                    c.situacao = "L";
                    c.itens.clear();
                    c.pago = 0;
                    v = "liberadoS";
                }
                return lista(lista(v));
            }
            case "portaria.php/verificaConvite": {
                Boolean usado = convitesUsados.get(p.get("cartao"));
                if (usado != null) convitesUsados.put(p.get("cartao"), true);
                return lista(lista(usado == null ? "naoexiste" : usado ? "bloqueado" : "liberadoE"));
            }
            case "grava_pedido.php/abreMesa": {
                Cartao c = cartoes.get(p.getOrDefault("cartao", "").trim());
                String mesa = p.getOrDefault("mesa", "0");
                if (!mesa.equals("0") && !cartoes.containsKey(mesa)) return lista("mesa");
                if (c == null) return lista("false");
                if (c.situacao.equals("B")) return lista("Cartão bloqueado");
                if (c.situacao.equals("U")) return lista("Cartão " + c.codigo + " já está em uso");
                abre(c);
                return lista("true");
            }
            case "grava_pedido.php/gravaPedido": {
                List<Map<String, String>> itens = itens(p);
                Cartao c = procura(p.get("cartao"));
                if (c == null) return lista("mesa");
                if (c.situacao.equals("B")) return lista("Cartão bloqueado");
                if (itens.isEmpty()) return lista("false");
                if (c.situacao.equals("L")) abre(c);
                for (Map<String, String> i : itens) {
                    i.put("cliente", p.getOrDefault("cliente", ""));
                    adiciona(c, i);
                }
                return lista("true");
            }
            default:
                return null;
        }
    }

    void abre(Cartao c) {
        c.situacao = "U";
        c.pedido = proximoPedido++;
    }

    /** Prices an order line (product, add-ons) and adds it to the card with its shown name. */
    void adiciona(Cartao c, Map<String, String> i) {
        String[] prod = produto(i.get("produto"));
        double preco = Double.parseDouble(prod[3]);
        String nome = prod[1];
        for (String t : TIPOS) {
            String[] f = t.split(";");
            if (f[0].equals(prod[0]) && f[1].equals(i.getOrDefault("tipo", ""))) nome += " " + f[2];
        }
        for (String id : i.getOrDefault("adicionais", "").split("\\|")) {
            for (String a : ADICIONAIS) {
                String[] f = a.split(";");
                if (f[0].equals(prod[0]) && f[2].equals(id)) {
                    nome += " + " + f[3];
                    preco += Double.parseDouble(f[5]);
                }
            }
        }
        if (!i.getOrDefault("combinado", "").isEmpty()) nome += " + " + produto(i.get("combinado"))[1];
        i.put("nome", nome);
        i.put("total", "" + preco * Double.parseDouble(i.get("qtd").replace(',', '.')));
        c.itens.add(i);
    }

    Map<String, String> item(String produto, String qtd) {
        return mapa("produto", produto, "qtd", qtd);
    }

    String[] produto(String id) {
        for (String s : PRODUTOS) {
            if (s.split(";")[0].equals(id)) return s.split(";");
        }
        throw new IllegalArgumentException("produto " + id);
    }

    /** A card or table by its codigo or by its shown name. */
    Cartao procura(String mesa) {
        String m = mesa == null ? "" : mesa.trim();
        for (Cartao c : cartoes.values()) {
            if (c.codigo.equals(m) || c.nome.equals(m)) return c;
        }
        return null;
    }

    List<Map<String, String>> comandas(String mesa) {
        return comandas.computeIfAbsent(mesa == null ? "" : mesa.trim(),
                m -> new ArrayList<>(Arrays.asList(mapa("id", "0", "nome", "MESA"))));
    }

    /** The order lines sent as itens[i][campo], as PHP reads them. */
    static List<Map<String, String>> itens(Map<String, String> p) {
        Map<Integer, Map<String, String>> porIndice = new TreeMap<>();
        Matcher m = Pattern.compile("itens\\[(\\d+)\\]\\[(\\w+)\\]").matcher("");
        for (Map.Entry<String, String> e : p.entrySet()) {
            if (m.reset(e.getKey()).matches()) {
                porIndice.computeIfAbsent(Integer.parseInt(m.group(1)), k -> new LinkedHashMap<>()).put(m.group(2), e.getValue());
            }
        }
        return new ArrayList<>(porIndice.values());
    }

    static Map<String, String> formulario(String corpo) {
        Map<String, String> r = new LinkedHashMap<>();
        if (corpo == null) return r;
        for (String par : corpo.split("&")) {
            if (par.isEmpty()) continue;
            int i = par.indexOf('=');
            r.put(URLDecoder.decode(i < 0 ? par : par.substring(0, i), StandardCharsets.UTF_8),
                    i < 0 ? "" : URLDecoder.decode(par.substring(i + 1), StandardCharsets.UTF_8));
        }
        return r;
    }

    static String valor(Object v) {
        return String.format(Locale.ROOT, "%.2f", Double.parseDouble("" + v)).replace('.', ',');
    }

    static String qtd(String q) {
        return new BigDecimal(q.replace(',', '.')).stripTrailingZeros().toPlainString().replace('.', ',');
    }

    static List<Object> lista(Object... valores) {
        return new ArrayList<>(Arrays.asList(valores));
    }

    static Map<String, String> mapa(String... chavesEValores) {
        Map<String, String> m = new LinkedHashMap<>();
        for (int i = 0; i < chavesEValores.length; i += 2) m.put(chavesEValores[i], chavesEValores[i + 1]);
        return m;
    }

    static String json(Object o) {
        StringBuilder sb = new StringBuilder();
        if (o instanceof Map) {
            for (Map.Entry<?, ?> e : ((Map<?, ?>) o).entrySet()) {
                sb.append(sb.length() == 0 ? "{" : ",").append(json(e.getKey())).append(':').append(json(e.getValue()));
            }
            return sb.length() == 0 ? "{}" : sb.append('}').toString();
        }
        if (o instanceof List) {
            for (Object e : (List<?>) o) sb.append(sb.length() == 0 ? "[" : ",").append(json(e));
            return sb.length() == 0 ? "[]" : sb.append(']').toString();
        }
        if (o instanceof Number) return o.toString();
        return "\"" + o.toString().replace("\\", "\\\\").replace("\"", "\\\"") + "\"";
    }

    static void envia(HttpExchange ex, int status, byte[] corpo, String tipo) throws IOException {
        ex.getResponseHeaders().set("Content-Type", tipo);
        ex.getResponseHeaders().set("Connection", "close");
        ex.sendResponseHeaders(status, corpo.length == 0 ? -1 : corpo.length);
        try (OutputStream os = ex.getResponseBody()) {
            os.write(corpo);
        }
    }
}
