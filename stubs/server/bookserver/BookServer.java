/*
 * Replacement for the book server the app reads from: answers the app's three requests from a library folder,
 * <library>/<category>/<id>/book.txt (name, flag) and <library>/<category>/<id>/<fn>.txt (title, text).
 * Run: java stubs/server/bookserver/BookServer.java <library> <port>
 */
package bookserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class BookServer {
	public static HttpServer start(final File library, int port) throws IOException {
		HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
		server.createContext("/", exchange -> {
			try {
				answer(library, exchange);
			} finally {
				exchange.close();
			}
		});
		server.start();
		return server;
	}

	private static void answer(File library, HttpExchange exchange) throws IOException {
		String path = exchange.getRequestURI().getPath();
		String query = exchange.getRequestURI().getRawQuery();
		String bookid = query != null && query.startsWith("bookid=")
				? URLDecoder.decode(query.substring(7), "UTF-8") : "";
		List<String> entries = new ArrayList<>();
		if (path.equals("/iReaderBookMainlist.asp")) {
			for (File book : children(child(library, bookid), false)) {
				List<String> lines = lines(new File(book, "book.txt"));
				entries.add(book.getName() + "@" + lines.get(0) + "@" + lines.get(1));
			}
		} else if (path.equals("/iReaderBookSeccondlist.asp")) {
			for (File chapter : children(book(library, bookid), true)) {
				String name = chapter.getName();
				entries.add(lines(chapter).get(0) + "@" + name.substring(0, name.length() - 4));
			}
		} else {
			String[] parts = path.split("/");
			File book = parts.length == 4 && parts[1].equals("book") ? book(library, parts[2]) : null;
			File chapter = book == null ? null : new File(book, parts[3] + ".txt");
			if (chapter == null || !children(book, true).contains(chapter)) {
				send(exchange, 404, "not found");
				return;
			}
			List<String> lines = lines(chapter);
			send(exchange, 200, String.join("\n", lines.subList(1, lines.size())));
			return;
		}
		send(exchange, 200, String.join("#", entries));
	}

	// A category's book folders, or a book's chapter files, in name order.
	private static List<File> children(File dir, boolean chapters) {
		File[] files = dir == null ? null : dir.listFiles();
		List<File> found = new ArrayList<>();
		if (files != null) {
			Arrays.sort(files);
			for (File f : files) {
				boolean chapter = f.isFile() && f.getName().endsWith(".txt") && !f.getName().equals("book.txt");
				if (chapters ? chapter : new File(f, "book.txt").isFile()) {
					found.add(f);
				}
			}
		}
		return found;
	}

	private static File book(File library, String id) {
		File[] categories = library.listFiles();
		for (File category : categories == null ? new File[0] : categories) {
			File book = child(category, id);
			if (book != null && new File(book, "book.txt").isFile()) {
				return book;
			}
		}
		return null;
	}

	// Only a plain name inside dir: no separators, no "." or "..".
	private static File child(File dir, String name) {
		if (dir == null || name.isEmpty() || name.contains("/") || name.contains("\\") || name.startsWith(".")) {
			return null;
		}
		return new File(dir, name);
	}

	private static List<String> lines(File f) throws IOException {
		return Files.readAllLines(f.toPath(), StandardCharsets.UTF_8);
	}

	private static void send(HttpExchange exchange, int status, String body) throws IOException {
		byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
		exchange.getResponseHeaders().set("Content-Type", "text/plain; charset=utf-8");
		exchange.sendResponseHeaders(status, bytes.length == 0 ? -1 : bytes.length);
		try (OutputStream out = exchange.getResponseBody()) {
			out.write(bytes);
		}
	}

	public static void main(String[] args) throws IOException {
		start(new File(args[0]), Integer.parseInt(args[1]));
		System.out.println("Book server on http://127.0.0.1:" + args[1] + "/ serving " + args[0]);
	}
}
