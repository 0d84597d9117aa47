/*
 * Stand-in for the network (raw TCP) receipt printer, which can't be had here. JDK only.
 * Start: java stubs/ImpressoraRede.java [porta] [pasta]   (defaults: 9100, the current folder)
 * It listens on 127.0.0.1 and writes the bytes of each connection to a new file in the folder,
 * printing the file's name when the connection ends.
 */
package stubs;

import java.io.IOException;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.List;

public class ImpressoraRede {

    final Path pasta;
    final List<Path> trabalhos = new ArrayList<>();
    ServerSocket servidor;

    public ImpressoraRede(Path pasta) {
        this.pasta = pasta;
    }

    public int iniciar(int porta) throws IOException {
        Files.createDirectories(pasta);
        servidor = new ServerSocket(porta, 50, InetAddress.getByName("127.0.0.1"));
        return servidor.getLocalPort();
    }

    /** Takes one connection after the other until parar closes the socket. */
    public void atende() {
        while (!servidor.isClosed()) {
            try (Socket conexao = servidor.accept(); InputStream bytes = conexao.getInputStream()) {
                Path arquivo = Files.createTempFile(pasta, "impressao-", ".bin");
                Files.copy(bytes, arquivo, StandardCopyOption.REPLACE_EXISTING);
                synchronized (trabalhos) {
                    trabalhos.add(arquivo);
                }
                System.out.println(arquivo);
            } catch (IOException e) {
                if (!servidor.isClosed()) e.printStackTrace();
            }
        }
    }

    /** The files of the jobs received so far, each one complete. */
    public List<Path> trabalhos() {
        synchronized (trabalhos) {
            return new ArrayList<>(trabalhos);
        }
    }

    public void parar() throws IOException {
        servidor.close();
    }

    public static void main(String[] args) throws IOException {
        ImpressoraRede impressora = new ImpressoraRede(Paths.get(args.length > 1 ? args[1] : "."));
        int porta = impressora.iniciar(args.length > 0 ? Integer.parseInt(args[0]) : 9100);
        System.out.println("ImpressoraRede em 127.0.0.1:" + porta);
        impressora.atende();
    }
}
