/*
 * STAND-IN for a time-stamp authority (RFC 3161 over HTTP). It is not a real TSA: a small HTTP
 * server on loopback that hands each application/timestamp-query body to `openssl ts -reply` with
 * the given openssl configuration (its [tsa] section names the TSA certificate, key and serial
 * file, relative to the configuration's folder) and answers application/timestamp-reply with its
 * Content-Length.
 * Start: java stubs/tsa/ServidorTSA.java PORT CONFIG   (for example 3180 target/pki/ca.cnf)
 */

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.file.Files;

public class ServidorTSA {

  public static void main(String[] args) throws IOException {
    int lIntPuerto = Integer.parseInt(args[0]);
    File lObjConfig = new File(args[1]).getAbsoluteFile();
    HttpServer lObjServidor = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), lIntPuerto), 0);
    lObjServidor.createContext("/", lObjPeticion -> atender(lObjPeticion, lObjConfig));
    lObjServidor.start();
    System.out.println("TSA en http://127.0.0.1:" + lIntPuerto + "/");
  }

  private static void atender(HttpExchange pObjPeticion, File pObjConfig) throws IOException {
    try {
      String lStrTipo = pObjPeticion.getRequestHeaders().getFirst("Content-Type");
      if (!"POST".equals(pObjPeticion.getRequestMethod()) || !"application/timestamp-query".equalsIgnoreCase(lStrTipo)) {
        responder(pObjPeticion, 400, "text/plain", "Se espera un POST application/timestamp-query\n".getBytes());
        return;
      }
      File lObjPeticion = File.createTempFile("tsq", ".der");
      File lObjRespuesta = File.createTempFile("tsr", ".der");
      try {
        Files.write(lObjPeticion.toPath(), pObjPeticion.getRequestBody().readAllBytes());
        Process lObjOpenssl = new ProcessBuilder("openssl", "ts", "-reply", "-config", pObjConfig.getPath(),
            "-queryfile", lObjPeticion.getPath(), "-out", lObjRespuesta.getPath())
            .directory(pObjConfig.getParentFile()).redirectErrorStream(true).start();
        byte[] lBytSalida = lObjOpenssl.getInputStream().readAllBytes();
        if (lObjOpenssl.waitFor() != 0) {
          responder(pObjPeticion, 500, "text/plain", lBytSalida);
          return;
        }
        responder(pObjPeticion, 200, "application/timestamp-reply", Files.readAllBytes(lObjRespuesta.toPath()));
      } finally {
        lObjPeticion.delete();
        lObjRespuesta.delete();
      }
    } catch (InterruptedException e) {
      responder(pObjPeticion, 500, "text/plain", e.toString().getBytes());
    }
  }

  private static void responder(HttpExchange pObjPeticion, int pIntEstado, String pStrTipo, byte[] pBytCuerpo)
      throws IOException {
    pObjPeticion.getResponseHeaders().set("Content-Type", pStrTipo);
    pObjPeticion.sendResponseHeaders(pIntEstado, pBytCuerpo.length);
    try (OutputStream lObjSalida = pObjPeticion.getResponseBody()) {
      lObjSalida.write(pBytCuerpo);
    }
  }
}
