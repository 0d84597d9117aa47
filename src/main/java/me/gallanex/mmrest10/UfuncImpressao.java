/*
 * Sends ESC/POS command bytes to a receipt printer over a Bluetooth serial socket or a raw TCP
 * socket. The link type depends on whether Ufunc_web.NOMEIMPRESSORA contains a colon. All state is
 * static: findBT picks the bonded device, openBT opens the link and sets mmOutputStream, and every
 * formatting and printing method then writes straight to that one stream, so openBT must succeed
 * before any of them. For Bluetooth, a background thread reads the printer's replies line by line
 * until closeBT stops it. imprimir and printConta build whole receipts from these primitives, and
 * the link is closed by a task posted to the main looper 500 ms later.
 */
package me.gallanex.mmrest10;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.os.Handler;
import android.os.Looper;
import android.os.StrictMode;

import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;
import java.util.Set;
import java.util.UUID;

import org.apache.commons.lang3.StringUtils;
import org.json.JSONArray;
import org.json.JSONException;

public class UfuncImpressao {

    static BluetoothAdapter mBluetoothAdapter;
    static BluetoothDevice mmDevice;
    static BluetoothSocket mmSocket;
    static OutputStream mmOutputStream;
    static InputStream mmInputStream;
    /**
     * Set only for network printers; imprimir's delayed task closes it.
     */
    static Socket clientSocket;
    static Thread workerThread;
    /**
     * Holds the bytes of the reply line still being received; readBufferPosition counts them and
     * is reset to 0 at each newline.
     */
    static byte[] readBuffer;
    static int readBufferPosition;
    /**
     * Volatile so that the reader thread sees the value closeBT sets from another thread.
     */
    static volatile boolean stopWorker;
    /** Character table 3 that escInit selects, PC860 (Portuguese): text is sent in it. */
    static final String TABELA_CARACTERES = "IBM860";

    /**
     * Looks only for a Bluetooth printer: it takes the first bonded device whose name equals
     * NOMEIMPRESSORA exactly. If none matches, mmDevice keeps its earlier value. Any exception,
     * such as when getDefaultAdapter returns null on hardware without Bluetooth, is printed and
     * swallowed.
     */
    static void findBT() {
        //se a impressora não tem ":" é bluetooth, se tem é wifi.
        if (!Ufunc_web.NOMEIMPRESSORA.contains(":")) {
            try {
                mBluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
                Set<BluetoothDevice> pairedDevices = mBluetoothAdapter.getBondedDevices();

                if (pairedDevices.size() > 0) {
                    for (BluetoothDevice device : pairedDevices) {
                        if (Ufunc_web.NOMEIMPRESSORA.equals(device.getName())) {
                            mmDevice = device;
                            break;
                        }
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Any failure is printed and reaches the caller as an IOException, so that nothing is written
     * to a missing or stale stream; a Bluetooth socket that fails to connect is closed.
     */
    static void openBT() throws IOException {
        try {
            //se a impressora tiver ":" é wifi.
            if (Ufunc_web.NOMEIMPRESSORA.contains(":")){
                // Allowing all operations on this thread lets the socket connect even when openBT
                // runs on the main thread, where Android would otherwise throw
                // NetworkOnMainThreadException.
                StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder().permitAll().build();
                StrictMode.setThreadPolicy(policy);
                 // Network printers use a raw TCP stream to the host and port that NOMEIMPRESSORA
                 // holds as "host:port".
                 String[] hostPorta = Ufunc_web.NOMEIMPRESSORA.split(":");
                 // A port that is missing or not a number throws here, and the outer catch turns
                 // that into an IOException.
                 clientSocket=new Socket(hostPorta[0].trim(),Integer.parseInt(hostPorta[1].trim()));
                 mmOutputStream = new DataOutputStream(clientSocket.getOutputStream());
            } else {
                UUID uuid = UUID.fromString("00001101-0000-1000-8000-00805f9b34fb"); //Standard SerialPortService ID
                mmSocket = mmDevice.createRfcommSocketToServiceRecord(uuid);
                try {
                    mmSocket.connect();
                } catch (IOException e) {
                    mmSocket.close();
                    throw e;
                }
                mmOutputStream = mmSocket.getOutputStream();
                mmInputStream = mmSocket.getInputStream();

                // The reply reader starts only for Bluetooth; network printers get no input
                // stream.
                beginListenForData();
            }
        } catch (Exception e) {
            e.printStackTrace();
            throw new IOException(e);
        }
    }

    /**
     * Starts a worker thread that polls mmInputStream and splits the incoming bytes into lines at
     * each newline byte, decoding each finished line as US-ASCII. The Handler binds to the calling
     * thread's Looper, so that thread needs one. If it has none, the constructor throws, the catch
     * prints the error, and no reader runs.
     */
    static void beginListenForData() {
        try {
            final Handler handler = new Handler();

            // this is the ASCII code for a newline character
            final byte delimiter = 10;

            // Clearing the flag lets a new reader run after an earlier closeBT set it.
            stopWorker = false;
            readBufferPosition = 0;
            readBuffer = new byte[1024];

            workerThread = new Thread(new Runnable() {
                public void run() {

                    while (!Thread.currentThread().isInterrupted() && !stopWorker) {

                        try {
                            // available() does not block, so the loop keeps polling while nothing
                            // arrives.
                            int bytesAvailable = mmInputStream.available();
                            if (bytesAvailable > 0) {
                                byte[] packetBytes = new byte[bytesAvailable];
                                mmInputStream.read(packetBytes);
                                for (int i = 0; i < bytesAvailable; i++) {

                                    byte b = packetBytes[i];
                                    // For the bytes 'O', 'K', 10, the string "OK" is formed and
                                    // the position goes back to 0; the newline itself is never
                                    // stored.
                                    if (b == delimiter) {

                                        byte[] encodedBytes = new byte[readBufferPosition];
                                        System.arraycopy(readBuffer, 0, encodedBytes, 0, encodedBytes.length);
                                        final String data = new String(encodedBytes, "US-ASCII");
                                        readBufferPosition = 0;

                                        handler.post(new Runnable() {
                                            public void run() {
                                            }
                                        });
                                    } else {
                                        readBuffer[readBufferPosition++] = b;
                                    }
                                }
                            }
                        } catch (IOException ex) {
                            // A read error ends the loop, for example once closeBT has closed the
                            // stream.
                            stopWorker = true;
                        }

                    }
                }
            });

            workerThread.start();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    // close the connection to bluetooth printer.
    static void closeBT() throws IOException {
        try {
            // The flag is set before the streams close, so the reader loop ends either on the flag
            // or on the error from the closed stream.
            stopWorker = true;
            mmOutputStream.close();
            mmInputStream.close();
            mmSocket.close();
        } catch (Exception e) {
            // A failure at any step skips the remaining closes and is printed, not thrown.
            e.printStackTrace();
        }
    }

  /**
   * ESC @ returns the printer to its power-on settings, then ESC t selects character table 3. Text
   * is later sent in that table, TABELA_CARACTERES.
   */
  public static void escInit() {
    try {
      mmOutputStream.write(0x1B);
      mmOutputStream.write("@".getBytes());

      mmOutputStream.write(0x1B);
      mmOutputStream.write("t".getBytes());
      mmOutputStream.write(3);
    } catch (IOException e) {
      e.printStackTrace();
    }
  }

  /**
   * Turns off inverse, bold and underline and sets left alignment as four separate commands;
   * double width and the condensed font are left as they are.
   */
  public static void resetToDefault() throws IOException {
    setInverse(false);
    setBold(false);
    setUnderline(0);
    setJustification(0);
  }

  public static void printString(String str) throws IOException {
    // Characters that IBM860 cannot encode become the charset's replacement byte.
    mmOutputStream.write(str.getBytes(TABELA_CARACTERES));
    // LF prints the buffered line and advances one line.
    mmOutputStream.write(0xA);
  }

  /**
   * ESC d n prints the buffer and feeds n lines. write(int) sends only the low 8 bits, so 300
   * would go out as 44.
   */
  public static void feed(int lines) throws IOException {
    mmOutputStream.write(0x1B);
    mmOutputStream.write("d".getBytes());
    mmOutputStream.write(lines);
  }

  /**
   * Unlike printString, no LF is sent; ESC d prints the buffered text and then feeds.
   */
  public static void printAndFeed(String str, int lines) throws IOException {
    mmOutputStream.write(str.getBytes(TABELA_CARACTERES));
    mmOutputStream.write(0x1B);
    mmOutputStream.write("d".getBytes());
    mmOutputStream.write(lines);
  }

  public static void setBold(Boolean on) throws IOException {
    mmOutputStream.write(0x1B);
    mmOutputStream.write("E".getBytes());
    mmOutputStream.write(on ? 1 : 0);
  }

  /**
   * 32 is the double-width bit of the ESC ! mode byte. The byte sets the whole mode at once, so 0
   * clears every bit of it.
   */
  public static void setExpandido(Boolean on) throws IOException {
    mmOutputStream.write(0x1B);
    mmOutputStream.write("!".getBytes());
    mmOutputStream.write(on ? 32 : 0);
  }

  /**
   * ESC M 1 selects the smaller font B and 0 selects font A; imprimir uses font B for its
   * 64-column item table.
   */
  public static void setCondensado(Boolean on) throws IOException {
    mmOutputStream.write(0x1B);
    mmOutputStream.write("M".getBytes());
    mmOutputStream.write(on ? 1 : 0);
  }

  /**
   * GS B 1 prints white on black.
   */
  public static void setInverse(Boolean on) throws IOException {
    mmOutputStream.write(0x1D);
    mmOutputStream.write("B".getBytes());
    mmOutputStream.write(on ? 1 : 0);
  }

  /**
   * 0 turns underline off, 1 draws it one dot thick and 2 draws it two dots thick.
   */
  public static void setUnderline(int weight) throws IOException {
    mmOutputStream.write(0x1B);
    mmOutputStream.write("-".getBytes());
    mmOutputStream.write(weight);
  }

  /**
   * 0 aligns left, 1 centres and 2 aligns right; the setting applies to the lines printed after
   * it.
   */
  public static void setJustification(int justification) throws IOException {
    mmOutputStream.write(0x1B);
    mmOutputStream.write("a".getBytes());
    mmOutputStream.write(justification);
  }

  /**
   * GS ( k commands: store the payload (fn 80), module size in dots (fn 67), error correction
   * level 48-51 (fn 69), then print the stored symbol (fn 81).
   */
  public static void printQR(String payload, int pixel, int level) throws IOException {
    mmOutputStream.write(0x1D);
    mmOutputStream.write("(k".getBytes());
    // Counts the payload plus the three bytes 49, 80, 48, so "ABC" gives 6. IBM860 is single-byte,
    // so length() equals the number of bytes sent.
    mmOutputStream.write(payload.length() + 3); // low byte
    mmOutputStream.write(0); // high byte

    mmOutputStream.write(49);
    mmOutputStream.write(80);
    mmOutputStream.write(48);
    mmOutputStream.write(payload.getBytes(TABELA_CARACTERES));

    mmOutputStream.write(0x1D);
    mmOutputStream.write("(k".getBytes());
    mmOutputStream.write(3); // low byte
    mmOutputStream.write(0); // high byte

    mmOutputStream.write(49);
    mmOutputStream.write(67);
    // Module size in dots for each QR cell.
    mmOutputStream.write(pixel);

    mmOutputStream.write(0x1D);
    mmOutputStream.write("(k".getBytes());
    mmOutputStream.write(3); // low byte
    mmOutputStream.write(0); // high byte

    mmOutputStream.write(49);
    mmOutputStream.write(69);
    mmOutputStream.write(level);

    mmOutputStream.write(0x1D);
    mmOutputStream.write("(k".getBytes());

    mmOutputStream.write(3); // low byte
    mmOutputStream.write(0); // high byte

    mmOutputStream.write(49);
    mmOutputStream.write(81);
    // 48 is the m byte that fn 81 expects.
    mmOutputStream.write(48);
  }

  /**
   * GS h height, GS H pos (where the text under the bars goes: 0 none, 1 above, 2 below, 3 both),
   * GS w width, GS f withtext (that text's font), then GS k type (65-73) with the payload's length
   * and bytes.
   */
  public static void printBarcode(String payload, int type, int width, int withtext, int pos, int height) throws IOException {
    mmOutputStream.write(0x1D);
    mmOutputStream.write("h".getBytes());
    mmOutputStream.write(height);

    mmOutputStream.write(0x1D);
    mmOutputStream.write("H".getBytes());
    mmOutputStream.write(pos);

    mmOutputStream.write(0x1D);
    mmOutputStream.write("w".getBytes());
    mmOutputStream.write(width);

    mmOutputStream.write(0x1D);
    mmOutputStream.write("f".getBytes());
    mmOutputStream.write(withtext);

    mmOutputStream.write(0x1D);
    mmOutputStream.write("k".getBytes());
    mmOutputStream.write(type);

    // The character count equals the byte count in single-byte IBM860, so "12345678" sends 8.
    mmOutputStream.write(payload.length());
    mmOutputStream.write(payload.getBytes(TABELA_CARACTERES));
    mmOutputStream.write(0x0);
  }

    /**
     * ESC 3 n sets the line spacing to n motion units; imprimir uses 2.
     */
    public static void setLineSpacing(int espaco) throws IOException {
      mmOutputStream.write(0x1B);
      mmOutputStream.write("3".getBytes());
      mmOutputStream.write(espaco);
    }

    public static void cut() throws IOException {
        mmOutputStream.write(0x1B);
        mmOutputStream.write("w".getBytes());
    }

  /**
   * Feeds first, then cuts.
   */
  public static void feedAndCut(int lines) throws IOException {
    feed(lines);
    cut();
  }

  /**
   * The two length bytes count the four parameter bytes that follow.
   */
  public static void beep() throws IOException {
    mmOutputStream.write(0x1B);
    mmOutputStream.write("(A".getBytes());
    mmOutputStream.write(4); // low byte
    mmOutputStream.write(0); // high byte
    mmOutputStream.write(48);
    mmOutputStream.write(55);
    mmOutputStream.write(3);
    mmOutputStream.write(15);
  }


    /**
     * Prints a fixed sample receipt: a centred bold header, then left-aligned item and total lines
     * with three blank lines, then a beep. escInit's ESC @ clears the settings resetToDefault has
     * just sent, and then selects character table 3 before any text goes out.
     */
    public static void printConta(String recibo) throws IOException {
        resetToDefault();
        escInit();
        setBold(true);
        String impresso = "VENDA \n";
        impresso += "LOJA EXEMPLO \n";
        impresso += "00.000.000/0000-00 \n";
        impresso += "00 0000-0000 \n";
        setJustification(1);
        printString(impresso);
        impresso = "Codigo  Nome                        Valor      \n";
        impresso += "002545  TESTE DE PRODUTO PARA VE    12,99      \n";
        impresso += "002545  TESTE DE PRODUTO PARA VE    12,99      \n";
        impresso += "002545  TESTE DE PRODUTO PARA VE    12,99      \n";
        impresso += "002545  TESTE DE PRODUTO PARA VE    12,99      \n";
        impresso += "-----------------------------------------------\n";
        impresso += "TOTAIS\n";
        impresso += "                                   158,99      \n";
        impresso += "Agradecemos a preferencia volte sempre!        \n";
        impresso += "\n\n\n";
        setJustification(0);
        printString(impresso);
        beep();
        setBold(false);
        resetToDefault();
    }

    /**
     * Runs the whole cycle: find, open, print, then close 500 ms later. If opening or printing
     * throws, the error is printed, not rethrown, and no close is scheduled.
     */
    public static void enviarImpressao(String recibo) throws IOException {
        try {
            findBT();
            openBT();
            printConta(recibo);

            // Because it is bound to the main looper, this handler works even when enviarImpressao
            // runs on a thread without one.
            Handler handler = new Handler(Looper.getMainLooper());
            handler.postDelayed(
              new Runnable() {
                @Override
                public void run() {
                  try {
                    closeBT();
                  } catch (IOException e) {
                    e.printStackTrace();
                  }
                }
              }
              , 500);

        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * A failed connection reaches the caller, which then prints nothing.
     */
    public static void conectarImpressora() throws IOException {
        // Callers use this before imprimir, which writes to the stream without opening it.
        try {
            findBT();
            openBT();
        } catch (IOException e) {
            e.printStackTrace();
            throw e;
        }
    }

    public static void desconectarImpressora() throws IOException {
        try {
            closeBT();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }


  /**
   * Prints a bill from conta. Element 0 holds the header and totals (nomeempresa, cnpj, ie,
   * endereco, fone, codpedido, vlrtotal, vlrpago, saldo), and each later element is one item with
   * produto, qtd and total. A missing key raises JSONException, which stops printing at that
   * point. The close in finally runs on either path.
   */
  public static void imprimir(JSONArray conta, String ncomandaconta) throws IOException {
      try {
      resetToDefault();
      escInit();
      setLineSpacing(2);
      setBold(true);
      setJustification(1);
      String impresso = conta.getJSONObject(0).getString("nomeempresa") + "\n";
      impresso += "CNPJ:" + conta.getJSONObject(0).getString("cnpj") + "  IE:" + conta.getJSONObject(0).getString("ie") + "\n";
      impresso += "End:" + conta.getJSONObject(0).getString("endereco") + "\n";
      impresso += "Fone:" + conta.getJSONObject(0).getString("fone") + "\n";
      printString(impresso);

      setExpandido(true);
      setJustification(0);

      printString("Mesa: " + ncomandaconta + "  - Pedido: " + conta.getJSONObject(0).getString("codpedido") + "\n");
        setExpandido(false);
      setCondensado(true);

      impresso = "----------------------------------------------------------------\n";
      impresso += "Produto                                           QTD  Vlr Total\n";
      impresso += "----------------------------------------------------------------\n";
        for (int i = 1; i < conta.length(); i++) {
          // The columns give 47 + 1 + 5 + 2 + 9 = 64 characters, which matches the 64-dash rule. A
          // 4-letter name gets 43 spaces, and a 60-letter name is cut to 47. leftPad never cuts,
          // so a longer qtd or total widens its row.
          impresso += StringUtils.rightPad(conta.getJSONObject(i).getString("produto"),47).substring(0,47) + " " + StringUtils.leftPad(conta.getJSONObject(i).getString("qtd"),5) + "  " + StringUtils.leftPad(conta.getJSONObject(i).getString("total"),9) + "\n";
        }
        impresso += "----------------------------------------------------------------\n";
      printString(impresso);
      setCondensado(false);
      impresso = "TOTAL:                             " + StringUtils.leftPad(conta.getJSONObject(0).getString("vlrtotal"),13) + "\n";
      impresso += "Valor pago:                        " + StringUtils.leftPad(conta.getJSONObject(0).getString("vlrpago"),13) + "\n";
      printString(impresso);

      setExpandido(true);
      printString("A Pagar:    " + StringUtils.leftPad(conta.getJSONObject(0).getString("saldo"),12) + "\n");
      setExpandido(false);
        setBold(false);
          feedAndCut(3);
        resetToDefault();
    } catch (IOException e) {
              e.printStackTrace();
          } catch (JSONException e) {
              e.printStackTrace();
          } finally {
            // Closes also when the bill stops partway through.
            Handler handler = new Handler(Looper.getMainLooper());
            handler.postDelayed(
                    new Runnable() {
                        @Override
                        public void run() {
                            try {
                                // A network printer closes only its TCP socket; a Bluetooth
                                // printer goes through closeBT, which also stops the reader.
                                if (Ufunc_web.NOMEIMPRESSORA.contains(":")) {
                                    clientSocket.close();
                                } else {
                                    closeBT();
                                }
                            } catch (IOException e) {
                                e.printStackTrace();
                            }
                        }
                    }
                    , 500);
          }
  }
}
