/*
 * Stand-in for the tunnel endpoint, which is not to be had. It makes a CA and a client
 * certificate signed by that CA with the openssl command and listens on a free loopback port.
 * Each connection sends one line: the secret is answered with the client certificate, its private
 * key and the CA certificate as PEM, in that order, and anything else with a close and no word.
 */
package com.norleto.fortconnect.stubs;

import java.io.BufferedReader;
import java.io.Closeable;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.concurrent.atomic.AtomicInteger;

public class TunnelEndpoint implements Closeable {

    private static final String EC = "ec_paramgen_curve:prime256v1";

    private final String secret;
    private final String answer;
    private final ServerSocket serverSocket;
    private final AtomicInteger acceptedLines = new AtomicInteger();

    public TunnelEndpoint(String secret) throws IOException, InterruptedException {
        this.secret = secret;
        File dir = Files.createTempDirectory("endpoint").toFile();
        openssl(dir, "req", "-x509", "-newkey", "ec", "-pkeyopt", EC, "-nodes", "-days", "1",
                "-subj", "/CN=Tunnel endpoint CA", "-keyout", "ca.key", "-out", "ca.pem");
        openssl(dir, "req", "-new", "-newkey", "ec", "-pkeyopt", EC, "-nodes",
                "-subj", "/CN=Tunnel client", "-keyout", "client.key", "-out", "client.csr");
        openssl(dir, "x509", "-req", "-days", "1", "-in", "client.csr", "-CA", "ca.pem", "-CAkey", "ca.key",
                "-CAcreateserial", "-out", "client.pem");
        answer = read(dir, "client.pem") + read(dir, "client.key") + read(dir, "ca.pem");
        for (File file : dir.listFiles()) {
            file.delete();
        }
        dir.delete();

        serverSocket = new ServerSocket(0, 50, InetAddress.getLoopbackAddress());
        Thread thread = new Thread(new Runnable() {
            @Override
            public void run() {
                serve();
            }
        }, "TunnelEndpoint");
        thread.setDaemon(true);
        thread.start();
    }

    public int getPort() {
        return serverSocket.getLocalPort();
    }

    /**
     * How many connections sent the secret and got the credentials.
     */
    public int getAcceptedLines() {
        return acceptedLines.get();
    }

    @Override
    public void close() throws IOException {
        serverSocket.close();
    }

    private void serve() {
        while (!serverSocket.isClosed()) {
            try (Socket socket = serverSocket.accept()) {
                BufferedReader reader = new BufferedReader(new InputStreamReader(socket.getInputStream(), StandardCharsets.UTF_8));
                if (secret.equals(reader.readLine())) {
                    socket.getOutputStream().write(answer.getBytes(StandardCharsets.UTF_8));
                    acceptedLines.incrementAndGet();
                }
            } catch (IOException e) {
                // A failed connection, or the socket closed by close(); the loop condition decides.
            }
        }
    }

    private static void openssl(File dir, String... args) throws IOException, InterruptedException {
        String[] command = new String[args.length + 1];
        command[0] = "openssl";
        System.arraycopy(args, 0, command, 1, args.length);
        Process process = new ProcessBuilder(command).directory(dir).redirectErrorStream(true)
                .redirectOutput(ProcessBuilder.Redirect.DISCARD).start();
        if (process.waitFor() != 0) {
            throw new IOException("openssl " + args[0] + " failed");
        }
    }

    private static String read(File dir, String name) throws IOException {
        return new String(Files.readAllBytes(new File(dir, name).toPath()), StandardCharsets.UTF_8);
    }
}
