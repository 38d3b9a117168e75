/*
 * Serves stored videos over HTTP on the loopback address so a local player can stream them by id.
 * Creating the server starts a listener thread that gives each accepted connection its own
 * SocketProcessor thread. A processor reads the request headers, takes the id from the request
 * path and an optional Range start, then writes a response header and streams the file after its
 * leading code bytes. The socket is closed afterwards. getVideoAddr builds the URL a client uses
 * for an id.
 */
package ixviza.video;

import java.io.BufferedReader;
import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.crypto.NoSuchPaddingException;

import ixviza.utils.LogManager;

public class VideoServer {

	public static final int PORT = 15224;
	
	private Thread thread = new Thread(new Runnable() {
		public void run() {
			try {
				ServerSocket ss = new ServerSocket(PORT, 50, InetAddress.getByName("127.0.0.1"));

				while (true) {
					Socket s = ss.accept();
					new Thread(new SocketProcessor(s)).start();
				}
			} catch (IOException e) {
				LogManager.saveLog("VideoServer -- " + e.getMessage());
			} catch (Throwable e) {
			}
		}
	});
	
	private static VideoServer instance;
	
	public static String getVideoAddr(int videoId) {
		return "http://127.0.0.1:" + PORT + "/" + videoId;
	}
	
	/**
	 * The first call creates the server and starts its listener; later calls return that same
	 * instance.
	 */
	public static VideoServer getInstance() {
		if(instance == null) {
			instance = new VideoServer();
		}
		return instance;
	}
	
	public VideoServer() {
		thread.start();
	}

	private static class SocketProcessor implements Runnable {

		private Socket s;
		private InputStream is;
		private OutputStream os;
		/**
		 * Set by readInputHeaders before sendVideo reads it; 0 means the whole video is sent.
		 */
		private int beginByte = 0;

		private SocketProcessor(Socket s) throws Throwable {
			this.s = s;
			this.is = s.getInputStream();
			this.os = s.getOutputStream();
		}

		/**
		 * Any failure, such as a non-numeric path, an unknown id or an IO error, ends the request
		 * silently, and the finally block still closes the socket.
		 */
		public void run() {
			try {
				String param = readInputHeaders();
				int videoId = Integer.parseInt(param);
				sendVideo(videoId);
			} catch (Throwable t) {
				/*do nothing*/
			} finally {
				try {
					s.close();
				} catch (Throwable t) {
					/*do nothing*/
				}
			}
		}

		

		private void sendVideo(int videoId) throws IOException, InvalidKeyException, NoSuchAlgorithmException, NoSuchPaddingException {
			Video video = VideoManager.getInstance().getVideoById(videoId);
			File file = new File(video.getVideoPath());

			// If the file is missing, nothing is written and run closes the socket.
			if (file.exists()) {
				FileInputStream fileStream = new FileInputStream(file);
				DataInputStream cis = new DataInputStream(fileStream);
				try {
					// Bytes from the requested offset to the end of the video after its code prefix, e.g.
					// a 10000-byte file with a 16-byte prefix and Range start 1234 gives 8750.
					long length = file.length() - VideoManager.LENGTH_CODE - beginByte;

					// A request from a Range start is answered as the part from there to the last byte.
					String response =
							       "HTTP/1.1 " + (beginByte == 0 ? "200 OK" : "206 Partial Content") + "\r\n"+
							       "Server: LocalServer/2011-07-29\r\n"+
							       "Content-Type: video/mp4\r\n"+
							       "Accept-Ranges: bytes\r\n"+
							       "Content-Length: " + length + "\r\n"+
							       "Content-Range: bytes " + beginByte + "-" + (beginByte + length - 1) + "/" + (beginByte + length) + "\r\n"+
							       "Connection: Keep-Alive\r\n"
							       +"\r\n";
				
					os.write(response.getBytes());
				
					fileStream.skip(VideoManager.LENGTH_CODE);
				
				  	byte[] buffer = new byte[1024];
					int bufferLength;
					// For example, a Range start of 1234 gives skip_shift 2: 1232 bytes are
					// skipped and the first buffer is written from index 2.
					int skip_shift = 0;
					if (beginByte != 0) {
						// seek to an 8-byte boundary; the remainder is dropped from the first buffer
						skip_shift = beginByte % 8;
						fileStream.skip(beginByte - skip_shift);
					}
					// cis wraps fileStream, so the skips above also move where cis reads from.
					while ((bufferLength = cis.read(buffer)) > 0) {
						os.write(buffer, skip_shift, bufferLength - skip_shift);
						if (skip_shift != 0) {
							skip_shift = 0;
						}
					}
					os.flush();
				} finally {
					fileStream.close();
					cis.close();
				}
			}
		}

		/**
		 * Reads headers up to a blank line or end of stream, sets beginByte from Range, and
		 * returns the path without its slash.
		 */
		private String readInputHeaders() throws Throwable {
			BufferedReader br = new BufferedReader(new InputStreamReader(is));
			String header = "";
			while (true) {
				String s = br.readLine();
				// Stops at the blank line that ends the headers, or at end of stream if it never
				// comes.
				if (s == null || s.trim().length() == 0) {
					break;
				}
				header += s + "\r\n";
			}

			// Only the digits after "bytes=" are matched, so "bytes=500-" gives 500, while a
			// suffix form such as "bytes=-500" does not match and leaves beginByte at 0.
			String str = findRegStr("Range: bytes=[0-9]+", header);

			if (str != null) {

				beginByte = Integer.parseInt(str.replace("Range: bytes=", ""));

			} else
				beginByte = 0;

			// The request line comes first, so "GET /42 HTTP/1.1" gives params[1] "/42", which is
			// returned as "42".
			String[] params = header.split(" ");
			return params[1].substring(1);
		}
		
		/**
		 * Returns the text of the first match, or null if the pattern is not found.
		 */
		public static String findRegStr(String pattern, String text) {
			Pattern p = Pattern.compile(pattern);
			Matcher m = p.matcher(text);
			if (!m.find()) {
				return null;
			}
			return m.group();
		}
	}
}
