// Part of the Firebase Storage replacement: the file server's download side. It serves the stored
// files over HTTP on this machine's loopback address, at a free port chosen when the storage
// starts, so download URLs are http links as the real service's are https ones. GET only; a path
// with no stored file gets 404.
package com.google.firebase.storage;

import android.net.Uri;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

class StorageServer extends Thread {

    private final File root;
    private final ServerSocket serverSocket;

    StorageServer(File root) throws IOException {
        this.root = root;
        serverSocket = new ServerSocket(0, 50, InetAddress.getLoopbackAddress());
        setDaemon(true);
        start();
    }

    /** The http link of a stored file. */
    Uri urlOf(File file) {
        Uri.Builder url = new Uri.Builder().scheme("http").encodedAuthority(
                serverSocket.getInetAddress().getHostAddress() + ":" + serverSocket.getLocalPort());
        for (String segment : root.toURI().relativize(file.toURI()).getPath().split("/")) {
            url.appendPath(segment);
        }
        return url.build();
    }

    @Override
    public void run() {
        while (true) {
            try {
                final Socket socket = serverSocket.accept();
                Thread request = new Thread() {
                    @Override
                    public void run() {
                        serve(socket);
                    }
                };
                request.setDaemon(true);
                request.start();
            } catch (IOException e) {
                return;
            }
        }
    }

    private void serve(Socket socket) {
        try (Socket connection = socket) {
            BufferedReader in = new BufferedReader(new InputStreamReader(connection.getInputStream(),
                    StandardCharsets.ISO_8859_1));
            String[] requestLine = String.valueOf(in.readLine()).split(" ");
            for (String header = in.readLine(); header != null && !header.isEmpty(); header = in.readLine()) {
                // The headers ask nothing that changes the answer.
            }
            File file = root;
            if (requestLine.length > 1) {
                for (String segment : Uri.parse(requestLine[1]).getPathSegments()) {
                    file = new File(file, segment);
                }
            }
            OutputStream out = connection.getOutputStream();
            if (requestLine[0].equals("GET") && file.isFile()) {
                byte[] body = Files.readAllBytes(file.toPath());
                out.write(("HTTP/1.1 200 OK\r\nContent-Type: application/octet-stream\r\nContent-Length: "
                        + body.length + "\r\nConnection: close\r\n\r\n").getBytes(StandardCharsets.ISO_8859_1));
                out.write(body);
            } else {
                out.write("HTTP/1.1 404 Not Found\r\nContent-Length: 0\r\nConnection: close\r\n\r\n"
                        .getBytes(StandardCharsets.ISO_8859_1));
            }
            out.flush();
        } catch (IOException e) {
            // The client went away; the next request is served as usual.
        }
    }
}
