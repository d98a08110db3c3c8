package com.braratra;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.PrintWriter;
import java.nio.charset.StandardCharsets;

/**
 * The small HTTP server that EpubMediaManager extends: org.nanohttpd's NanoHTTPD with the constructors it calls.
 */
public abstract class NanoHTTPD extends fi.iki.elonen.NanoHTTPD {

	public NanoHTTPD(int port, String host) {
		super(host, port);
	}

	public static class Response extends fi.iki.elonen.NanoHTTPD.Response {

		// The answer's length is what the stream still holds
		public Response(Status status, String mimeType, InputStream data) {
			super(status, mimeType, data, available(data));
		}

		public Response(Status status, String mimeType, String text) {
			this(status, mimeType, new ByteArrayInputStream(text.getBytes(StandardCharsets.UTF_8)));
		}

		private static long available(InputStream data) {
			try {
				return data.available();
			} catch (IOException e) {
				return -1;
			}
		}

		// A Content-Length header that the caller added is sent once, and the body is cut to it
		@Override
		protected long sendContentLengthHeaderIfNotAlreadyPresent(PrintWriter pw, long defaultSize) {
			String length = getHeader("content-length");
			if (length == null) {
				return super.sendContentLengthHeaderIfNotAlreadyPresent(pw, defaultSize);
			}
			return Long.parseLong(length);
		}
	}
}
