package com.velvora.osf.server;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;

import javax.servlet.ServletException;
import javax.servlet.annotation.MultipartConfig;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.Part;

/**
 * File servlet that MicroServiceServlet forwards upload and download requests to (its init-param
 * fileServletUrl names this servlet's path). Files live under the init-param rootPath (default:
 * the folder osffiles in java.io.tmpdir) at the filePath the client gives.
 * <ul>
 * <li>OSFAction upload: the multipart part "file", whose file name is the filePath, is stored;
 * header createFolder (default true) makes missing folders, bufferSize (default 10240) sizes the
 * copy buffer.</li>
 * <li>OSFAction download: header filePath names the file sent back; 404 when there is none.</li>
 * </ul>
 */
@MultipartConfig
public class OSFFileServlet extends HttpServlet {
	private static final long serialVersionUID = 1L;
	private File root;

	@Override
	public void init() throws ServletException {
		String path = getInitParameter("rootPath");
		root = path == null ? new File(System.getProperty("java.io.tmpdir"), "osffiles") : new File(path);
	}

	@Override
	protected void doPost(HttpServletRequest req, HttpServletResponse resp) throws ServletException, IOException {
		byte[] buffer = new byte[Integer.parseInt(header(req, "bufferSize", "10240"))];
		if ("upload".equals(req.getHeader("OSFAction"))) {
			Part part = req.getPart("file");
			File file = new File(root, part.getSubmittedFileName());
			if (Boolean.parseBoolean(header(req, "createFolder", "true"))) {
				file.getParentFile().mkdirs();
			}
			try (InputStream in = part.getInputStream(); OutputStream out = new FileOutputStream(file)) {
				copy(in, out, buffer);
			}
		} else {
			// The client writes the header's bytes as UTF-8; the container reads them as ISO-8859-1.
			String filePath = new String(header(req, "filePath", "").getBytes(StandardCharsets.ISO_8859_1), StandardCharsets.UTF_8);
			File file = new File(root, filePath);
			if (!file.isFile()) {
				resp.sendError(HttpServletResponse.SC_NOT_FOUND, "no file " + req.getHeader("filePath"));
				return;
			}
			resp.setContentType("application/octet-stream");
			try (InputStream in = new FileInputStream(file)) {
				copy(in, resp.getOutputStream(), buffer);
			}
		}
	}

	private static String header(HttpServletRequest req, String name, String defaultValue) {
		String v = req.getHeader(name);
		return v == null ? defaultValue : v;
	}

	private static void copy(InputStream in, OutputStream out, byte[] buffer) throws IOException {
		for (int n; (n = in.read(buffer)) != -1;) {
			out.write(buffer, 0, n);
		}
	}
}
