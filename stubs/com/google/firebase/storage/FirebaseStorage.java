// Stand-in for com.google.firebase.storage.FirebaseStorage (Firebase Storage): the file server
// itself, keeping each uploaded object as a file under a folder of this process in java.io.tmpdir
// (removed when the process ends), and serving them over HTTP on this machine (StorageServer).
// reset() is the server's wipe: it deletes every stored object. Tests call it before each test.
package com.google.firebase.storage;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;

public class FirebaseStorage {

    private static final FirebaseStorage INSTANCE = new FirebaseStorage();

    final File root;
    final StorageServer server;

    private FirebaseStorage() {
        try {
            root = Files.createTempDirectory("firebase-storage").toFile();
            server = new StorageServer(root);
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
        Runtime.getRuntime().addShutdownHook(new Thread() {
            @Override
            public void run() {
                delete(root);
            }
        });
    }

    public static FirebaseStorage getInstance() {
        return INSTANCE;
    }

    public StorageReference getReference() {
        return new StorageReference(root);
    }

    /** Wipes the server: every stored object is deleted. */
    public static void reset() {
        File[] files = INSTANCE.root.listFiles();
        for (File file : files == null ? new File[0] : files) {
            delete(file);
        }
    }

    private static void delete(File file) {
        File[] children = file.listFiles();
        for (File child : children == null ? new File[0] : children) {
            delete(child);
        }
        file.delete();
    }
}
