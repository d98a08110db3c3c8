package com.braratra;

import android.util.Log;

import java.io.ByteArrayInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.util.Map;

public class EpubMediaManager
{
	private static EpubMediaManager instance;
	private WebServer server;
	private ZipManager zipManager;

	private final static String LOCALHOST = "127.0.0.1";
	private final static int PORT_NUMBER = 8080;

	public EpubMediaManager()
	{
		// A start failure is only printed and not rethrown, so construction still completes.
		server = new WebServer();
		try
		{
			server.start();
		} catch (IOException e)
		{
			e.printStackTrace();
		}
	}

	/**
	 * Builds the instance only on the first call; later calls keep the existing one and its server
	 * until destroy clears it.
	 */
	public static void createInstance()
	{
		if (instance == null)
		{
			instance = new EpubMediaManager();
		}
	}

	public static EpubMediaManager getInstance()
	{
		return instance;
	}

	public void setZipManager(ZipManager zipManager)
	{
		this.zipManager = zipManager;
	}

	/**
	 * Base URL matching the address and port the server binds to.
	 */
	public String getLocalHostPath()
	{
		return "http://" + LOCALHOST + ":" + PORT_NUMBER;
	}

	public void destroy()
	{
		instance = null;
		if (server != null)
		{
			server.stop();
			server = null;
		}

	}

	// Local HTTP server that streams media entries out of the zip, honouring Range requests
	private class WebServer extends NanoHTTPD
	{

		private String TAG = "JSLogs";
		private String filePath = "";
		private InputStream fileInputStream;

		public WebServer()
		{
			super(PORT_NUMBER, LOCALHOST);
		}

		// One request at a time: filePath and fileInputStream are shared
		@Override
		public synchronized Response serve(String uri, Method method,
				Map<String, String> header, Map<String, String> parameters,
				Map<String, String> files)
		{
			Response response = null;
			// Every response is labelled audio/mp3 whatever the entry is.
			String mimetype = "audio/mp3";
			Log.d("JSLog", "Serve filePath ----  " + uri);
			// Drops every leading slash, so "/OEBPS/a.mp3" and "//OEBPS/a.mp3" both look up
			// "OEBPS/a.mp3" in the zip.
			filePath = uri.substring(1);
			while (filePath.indexOf("/") == 0)
			{
				filePath = filePath.substring(1);
			}
			String rangeHeader = null;
			// Only an exact lowercase "range" key matches; any other casing gets the full
			// response.
			for (String key : header.keySet())
			{
				if ("range".equals(key))
				{
					rangeHeader = header.get(key);
				}
			}

			try
			{
				if (rangeHeader == null)
				{
					response = getFullResponse(mimetype);
				} else
				{
					response = getPartialResponse(mimetype, rangeHeader);
				}

			} catch (IOException ioe)
			{
				// A read failure, including a missing entry reported by cleanupStreams, becomes a
				// 404.
				Log.e(TAG, "Exception serving file: " + filePath, ioe);
				response = new Response(Response.Status.NOT_FOUND, mimetype,
						"File not found");
			}
			return response;
		}

		private Response getFullResponse(String mimeType)
				throws FileNotFoundException
		{
			// Reopening the entry means the full body always starts at byte 0.
			cleanupStreams();
			return new Response(Response.Status.OK, mimeType, fileInputStream);
		}

		private Response getPartialResponse(String mimType, String rangeHeader)
				throws IOException
		{
			Response response;
			cleanupStreams();

			String rangeValue = rangeHeader.trim().substring(
					"bytes=".length());
			long start, end;
			int fileLengthInt = zipManager.getFileLength(filePath);
			// Suffix form: "bytes=-200" on a 1000-byte entry gives start 800 and end 999, the last
			// 200 bytes.
			if (rangeValue.startsWith("-"))
			{
				end = fileLengthInt - 1;
				start = fileLengthInt
						- Long.parseLong(rangeValue.substring("-".length()));
			} else
			{
				// "bytes=100-" splits to a single element, so end defaults to the last byte;
				// "bytes=100-199" gives end 199.
				String[] range = rangeValue.split("-");
				start = Long.parseLong(range[0]);
				if (range.length > 1)
				{
					end = Long.parseLong(range[1]);
				} else
				{
					end = fileLengthInt - 1;
				}
			}
			// Clamps end to the entry's last byte so Content-Range never points past it.
			if (end > fileLengthInt - 1)
			{
				end = fileLengthInt - 1;
			}
			if (start <= end)
			{
				long contentLength = end - start + 1;
				cleanupStreams();
				// Positions the freshly reopened stream at the first requested byte; for example,
				// start 800 on a 1000-byte entry with content length 200.
				fileInputStream.skip(start);
				response = new Response(Response.Status.PARTIAL_CONTENT,
						mimType, fileInputStream);
				response.addHeader("Content-Length", "" + contentLength);
				response.addHeader("Content-Range", "bytes " + start + "-" + end
						+ "/" + fileLengthInt);
				response.addHeader("Content-Type", mimType);
			} else
			{
				// Reached when start lies past the clamped end, for example "bytes=1200-" on a
				// 1000-byte entry; the raw header is sent back as the body.
				response = new Response(Response.Status.RANGE_NOT_SATISFIABLE,
						"text/html", rangeHeader);
			}
			return response;
		}

		// Closes the previous stream and reopens the current file's bytes from the zip; FileNotFoundException when they can't be read
		private void cleanupStreams() throws FileNotFoundException
		{
			byte[] data = null;
			try
			{
				if (fileInputStream != null)
				{
					fileInputStream.close();
				}
				data = zipManager.getBytesFromZip(filePath);

			} catch (Exception e)
			{
				Log.d(TAG, "Exc" + e.getMessage());
			}
			// Exceptions from closing or reading are only logged, so a null result from the zip
			// and a failed read both surface as FileNotFoundException.
			if (data == null)
			{
				throw new FileNotFoundException(filePath);
			}
			fileInputStream = new ByteArrayInputStream(data);
		}
	}

}
