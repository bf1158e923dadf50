/*
 * Stand-in for the JUnique library, which no registry here serves: only the members that the
 * assistant calls. A lock is a file lock on ~/.junique/<id>.lock, held for the life of the
 * process; ~/.junique/<id>.port holds the loopback port on which the holder takes messages (apart,
 * as closing any other channel to the locked file would release the lock).
 */
package it.sauronsoftware.junique;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.channels.FileChannel;
import java.nio.channels.FileLock;
import java.nio.channels.OverlappingFileLockException;
import java.nio.file.Files;
import java.nio.file.StandardOpenOption;
import java.util.ArrayList;
import java.util.List;

public class JUnique {

	/**
	 * Kept reachable: a lock whose channel is collected is released.
	 */
	private static final List<FileLock> held = new ArrayList<>();

	private static File file(String id, String ending) {
		File dir = new File(System.getProperty("user.home"), ".junique");
		dir.mkdirs();
		return new File(dir, id + ending);
	}

	/**
	 * Takes the lock on id for this user, or throws AlreadyLockedException while another process
	 * (or an earlier call) holds it. Messages sent to id are then handed to handler.
	 */
	public static void acquireLock(String id, MessageHandler handler) throws AlreadyLockedException {
		try {
			FileChannel channel = FileChannel.open(file(id, ".lock").toPath(), StandardOpenOption.CREATE, StandardOpenOption.WRITE);
			FileLock lock;
			try {
				lock = channel.tryLock();
			} catch (OverlappingFileLockException e) {
				lock = null;
			}
			if (lock == null) {
				channel.close();
				throw new AlreadyLockedException(id);
			}
			held.add(lock);
			ServerSocket server = new ServerSocket(0, 50, InetAddress.getLoopbackAddress());
			Files.writeString(file(id, ".port").toPath(), String.valueOf(server.getLocalPort()));
			Thread listener = new Thread(() -> listen(server, handler), "JUnique " + id);
			listener.setDaemon(true);
			listener.start();
		} catch (IOException e) {
			throw new UncheckedIOException(e);
		}
	}

	private static void listen(ServerSocket server, MessageHandler handler) {
		while (true) {
			try (Socket socket = server.accept()) {
				String answer = handler.handle(new DataInputStream(socket.getInputStream()).readUTF());
				DataOutputStream out = new DataOutputStream(socket.getOutputStream());
				out.writeBoolean(answer != null);
				if (answer != null) {
					out.writeUTF(answer);
				}
				out.flush();
			} catch (IOException e) {
				// a sender that went away: wait for the next one
			}
		}
	}

	/**
	 * Hands message to the handler of the process that holds the lock on id, and returns its
	 * answer; null when it answers null or no process holds the lock.
	 */
	public static String sendMessage(String id, String message) {
		try (Socket socket = new Socket(InetAddress.getLoopbackAddress(), Integer.parseInt(Files.readString(file(id, ".port").toPath()).trim()))) {
			new DataOutputStream(socket.getOutputStream()).writeUTF(message);
			DataInputStream in = new DataInputStream(socket.getInputStream());
			return in.readBoolean() ? in.readUTF() : null;
		} catch (IOException | NumberFormatException e) {
			return null;
		}
	}
}
