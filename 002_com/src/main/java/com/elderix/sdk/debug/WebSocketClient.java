/*
 * Implements a minimal WebSocket client over a plain TCP socket. The constructor does all the
 * connecting on the caller's thread: it parses the URL, opens the socket in at most two attempts,
 * writes an HTTP upgrade request, and accepts a 101 response that carries Upgrade and
 * Sec-WebSocket-Accept headers. It then starts a reader thread and calls ConnectListener. The
 * reader thread decodes incoming frames, hands text to MessageListener, answers pings and reports
 * pongs. sendText encodes masked frames through a synchronized writer, so reader-side pongs and
 * caller sends do not interleave.
 */
package com.elderix.sdk.debug;

import android.util.Base64;

import com.elderix.sdk.util.Logger;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.URI;
import java.security.SecureRandom;

public class WebSocketClient
{
	private String subprotocol = null;
	private String url = null;
	private String path = "/";
	private String host = null;
	/**
	 * Written both by close() and by the reader thread; the read loop runs only while it is true.
	 */
	private boolean open = false;
	/**
	 * Outgoing frames are masked, as RFC 6455 requires of clients.
	 */
	private boolean maskFrames = true;
	private int port = 0;
	private Socket socket = null;
	private OutputStream outputStream = null;
	private InputStream inputStream = null;
	private ConnectListener listener = null;
	private MessageListener messageListener = null;
	private PongListener pongListener = null;
	private ReaderThread readerThread = null;
	
	public WebSocketClient(String url, String subprotocol, ConnectListener listener)
	{
		this.subprotocol = subprotocol;
		this.url = url;
		this.listener = listener;
		
		openConnection();
	}
	
	private void openConnection()
	{
		try
		{
			URI uri = new URI(url);
			host = uri.getHost();
			// A URL without a port uses 80, and the query string is appended to the path for the
			// request line.
			port = uri.getPort() == -1 ? 80 : uri.getPort();
			path = uri.getRawPath() == null || uri.getRawPath().isEmpty() ? "/" : uri.getRawPath();
			if(uri.getRawQuery() != null) path += "?" + uri.getRawQuery();

			// Passing 3 yields two connection attempts, because connectSocket decrements the count
			// before each one.
			connectSocket(3);
			
			if(socket == null || socket.isConnected() == false) throw new IOException("Cannot connect to " + url);
			
			outputStream = socket.getOutputStream();
			inputStream = socket.getInputStream();
			

			// The handshake reply is read straight from the socket stream before the reader thread
			// wraps it, so header bytes are never parsed as frames.
			if(!performHandshake(socket, inputStream, 4096)) throw new IOException("WebSocket handshake refused by " + url);
			
			open = true;
			readerThread = new ReaderThread(socket);
			readerThread.start();
			
			if(listener != null)
			{
				listener.onConnected(null, this);
			}
		}
		catch(Exception ex)
		{
			// Any failure closes whatever was opened and reports the exception together with a
			// null client.
			Logger.logException(ex);
			close();
			if(listener != null)
			{
				listener.onConnected(ex, null);
			}
		}
	}

	/**
	 * Blocks in readFrame until a frame arrives. The loop ends after a close frame, or when
	 * close() shuts the socket and the pending read throws, or at end of stream, which readByte
	 * reports as an exception.
	 */
	private class ReaderThread extends Thread
	{
		private Socket socket = null;
		private DataInputStream input = null;
		private Frame frame = null;
		
		public ReaderThread(Socket socket)
		{
			this.socket = socket;
		}
		
		@Override
		public void run()
		{
			try
			{
				input = new DataInputStream(socket.getInputStream());
				
				while(socket.isConnected() && open == true)
				{
					frame = readFrame(input);
					
					switch(frame.opcode)
					{
					// Each text frame is delivered on its own; continuation frames fall to the
					// default branch and are ignored.
					case 1://TEXT
						if(messageListener != null) messageListener.onMessage(new String(frame.payload));
						break;
					case 9://PING
						// The pong echoes the ping's payload.
						writeFrame(10, frame.payload);
						break;
					case 8://CLOSE
						open = false;
						break;
					case 10://PONG
						if(pongListener != null) pongListener.onPong(new String(frame.payload));
						break;
					default:
						break;
					}
				}
				
				if(socket != null) socket.close();
			}
			catch(Exception exception)
			{
				open = false;
				Logger.logException(exception);
			}
		}
	}
	
	/**
	 * Clearing open first stops the read loop, and closing the socket unblocks a pending read so
	 * that the join below can return.
	 */
	public void close()
	{
		try
		{
			open = false;
			
			if(socket != null) socket.close();
			if(readerThread != null)
			{
				// A listener on the reader thread may call close(): that thread cannot join itself
				if(readerThread != Thread.currentThread()) readerThread.join();
				readerThread = null;
			}
		}
		catch(Exception ex)
		{
			Logger.logException(ex);
		}
	}
	
	/**
	 * Trace for maxTrials 3: the first call decrements to 2 and tries. On failure it sleeps 5
	 * seconds and calls itself with 2, which decrements to 1 and tries again. A second failure
	 * hits the maxTrials <= 1 check and returns with socket null, which openConnection turns into
	 * an IOException.
	 */
	private void connectSocket(int maxTrials)
	{
		if(--maxTrials <= 0) return;

		try
		{
			// Releases any socket and reader thread left over from an earlier attempt.
			close();
			
			socket = new Socket();
			socket.setKeepAlive(true);
			socket.setReuseAddress(true);
			socket.setSoLinger(false, 0);
			// A timeout of 0 makes reads block indefinitely, which the reader thread relies on
			// between frames.
			socket.setSoTimeout(0);
			socket.setTcpNoDelay(true);
			
			InetSocketAddress remoteAddress = new InetSocketAddress(host, port);
			socket.connect(remoteAddress);
		}
		catch(IOException ex)
		{
			Logger.logException(ex);
			
			socket = null;
			if(maxTrials <= 1) return;// no retry left: report now
			
			try
			{
				Thread.sleep(5000);//Retry after 5 sec
				connectSocket(maxTrials);
			}
			catch(InterruptedException e)
			{
				Logger.logException(e);
			}
		}
	}
	
	/**
	 * Returns true only when the status line says 101 and Upgrade and Sec-WebSocket-Accept headers
	 * are both present.
	 */
	private boolean performHandshake(Socket socket, InputStream inputStream, int inStreamSize) throws IOException
	{
		int read = 0;
		String line = null;
		String[] parts = null;
		
		int status = 0;
		String s_upgrade = null;
		String s_accept = null;
		
		byte[] b_data = new byte[inStreamSize];
		String s_data = null;
		String[] s_lines = null;
	
		//Write HTTP GET to handshake
		writeHandshake();
		flushOutput();
		
		//Check for readable data
		if(socket.isConnected())
		{
			// Byte by byte up to the blank line, so no frame bytes that follow are consumed
			int b = 0;
			// Stops at the first CRLFCRLF, after inStreamSize bytes, or at end of stream.
			while(read < inStreamSize && (read < 4 || b_data[read-4] != '\r' || b_data[read-3] != '\n' || b_data[read-2] != '\r' || b_data[read-1] != '\n'))
			{
				if((b = inputStream.read()) == -1) break;
				b_data[read++] = (byte)b;
			}
			if(read > 0)
			{
				try
				{
					//Read the HTTP response
					s_data = new String(b_data, 0, read);
					s_lines = s_data.split("\n");
					for(String s_line : s_lines)
					{
						// Header names are matched case-insensitively by uppercasing each line,
						// and each value is the token after the first space; for example,
						// "HTTP/1.1 101 Switching Protocols" gives status 101.
						line = s_line.toUpperCase();
						
						if(line.indexOf("HTTP/") == 0)
						{
							parts = line.split(" ");
							status = Integer.parseInt(parts[1]);
						}
						else if(line.indexOf("UPGRADE") == 0)
						{
							parts = line.split(" ");
							s_upgrade = parts[1];
						}
						else if(line.indexOf("SEC-WEBSOCKET-ACCEPT") == 0)
						{
							parts = line.split(" ");
							s_accept = parts[1];
						}
					}
					
					if(status == 101 && s_upgrade != null && s_accept != null)
					{
						return true;
					}
					
					return false;
				}
				catch(Exception exception)
				{
					// A malformed status line lands here and the method returns false.
					Logger.logException(exception);
				}
			}
		}
		
		return false;
	}
	
	private void writeHandshake() throws IOException
	{
		// The key is 16 random bytes encoded in Base64, as the handshake requires.
		byte[] nonce = new byte[16];
		new SecureRandom().nextBytes(nonce);
		String key = Base64.encodeToString(nonce, Base64.NO_WRAP);
		
		writeString("GET " + path + " HTTP/1.1\r\n");
		writeString("Host: "+host + ":" + port + "\r\n");
		writeString("User-Agent: Dalvik/1.6.0 (Linux; U; Android 4.2.2; HTC One X Build/JDQ39)\r\n");
		writeString("Accept-Encoding: gzip, deflate\r\n");
		writeString("Accept: */*\r\n");
		writeString("Pragma: no-cache\r\n");
		writeString("Cache-Control: no-cache\r\n");
		writeString("Sec-WebSocket-Version: 13\r\n");
		writeString("Sec-WebSocket-Key: "+key + "\r\n");
		writeString("Connection: Upgrade\r\n");
		writeString("Upgrade: websocket\r\n");
		
		if(subprotocol != null)
		{
			writeString("Sec-WebSocket-Protocol: "+subprotocol + "\r\n");
		}
		
		// Blank line ends the request headers
		writeString("\r\n");
	}
	
	private void flushOutput() throws IOException
	{
		if(outputStream != null)
		{
			outputStream.flush();
		}
	}
	
	private void writeString(String strValue) throws IOException
	{
		writeBytes(strValue.getBytes());
	}
	
	private void writeBytes(byte[] bytValue) throws IOException
	{
		if(outputStream != null)
		{
			outputStream.write(bytValue);
		}
	}
	
	/**
	 * Holds one decoded frame: the fin flag, the 4-bit opcode and the unmasked payload.
	 */
	public class Frame
	{
		boolean fin;
		byte opcode;
		byte[] payload;
	}
	
	public Frame readFrame(DataInputStream input) throws IOException
	{
		Frame frame = new Frame();
		byte finOpcode = input.readByte();
		// -128 is the 0x80 bit; the low 4 bits of the first byte are the opcode.
		frame.fin = (finOpcode & -128) != 0;
		frame.opcode = (byte)(finOpcode & 15);
		byte maskLenIndicator = input.readByte();
		int masked = (maskLenIndicator & -128) != 0 ? 1 : 0;
		int payloadLength = maskLenIndicator & 127;
		int lengthBytes = 0;
		// A length of 126 means a 2-byte big-endian length follows, and 127 means an 8-byte one;
		// for example, 126 followed by bytes 0x01 0x2C gives 300.
		if(payloadLength == 127)
		{
			lengthBytes = 8;
		}
		else if(payloadLength == 126)
		{
			lengthBytes = 2;
		}

		// Extended length: big-endian bytes replace the 7-bit indicator
		long frameLength = payloadLength;
		if(lengthBytes > 0) frameLength = 0;
		while(lengthBytes-- > 0)
		{
			frameLength = (frameLength << 8) | input.readUnsignedByte();
		}
		
		byte[] maskKey = null;
		if(masked != 0)
		{
			maskKey = new byte[4];
			input.readFully(maskKey);
		}
		
		// An 8-byte length with its top bit set goes negative; that case and anything above
		// Integer.MAX_VALUE are refused before the payload is allocated.
		if(frameLength < 0 || frameLength > Integer.MAX_VALUE)
		{
			throw new IOException("Frame too long: " + frameLength);
		}
		payloadLength = (int)frameLength;
		
		frame.payload = new byte[payloadLength];
		input.readFully(frame.payload);
		if(masked != 0)
		{
			for(int i=0; i<frame.payload.length; i++)
			{
				frame.payload[i] ^= maskKey[i%4];
			}
		}
		
		return frame;
	}
	
	/**
	 * Synchronized because the reader thread writes pongs while other threads call sendText.
	 */
	private synchronized void writeFrame(int opCode, byte[] data) throws IOException
	{
		// A status code of -1 means no status bytes are inserted.
		byte[] frame = buildFrame(opCode, data, -1, 0, data.length);
		writeBytes(frame);
		flushOutput();
	}
	
	public void sendText(String payload) throws IOException
	{
		writeFrame(1, payload.getBytes());
	}
	
	/* Creates a frame ready to send */
	private byte[] buildFrame(int opcode, byte[] data, int statusCode, int offset, int length)
	{
		byte[] statusCodeBytes = null;
		byte[] frame = null;
		int finByte = 128 | (byte) opcode;
		int maskByte = maskFrames ? 128 : 0;
		
		int statusCodeShift = statusCode > 0 ? 2 : 0;
		int payloadLength = length + statusCodeShift - offset;
		// Example: a 300-byte payload needs the 2-byte extended length, so lengthFields is 4,
		// maskOffset is 8 and the frame is 308 bytes. frame[1] is 0x80|126, and frame[2] and
		// frame[3] are 1 and 44.
		int lengthFields = payloadLength <= 125 ? 2 : (payloadLength <= 65535 ? 4 : 10);
		int maskOffset = lengthFields + (maskFrames ? 4 : 0);
		frame = new byte[payloadLength + maskOffset];
		
		frame[0] = (byte) finByte;
		
		// Extended payload length
		if(payloadLength <= 125)
		{
			frame[1] = (byte)(maskByte | payloadLength);
		}
		else if(payloadLength <= 65535)
		{
			frame[1] = (byte) (maskByte | 126); //Magic number (126) signals 2-byte length
			frame[2] = (byte) (payloadLength / 256);
			frame[3] = (byte) (payloadLength & 255);
		}
		else
		{
			frame[1] = (byte) (maskByte | 127); // Magic number (127) signals 8-byte length

			long l = payloadLength;

			// Each divisor is a power of 256, so frame[2] through frame[9] hold the length in
			// big-endian order.
			frame[2] = (byte)(0xff & (l / 72057594037927936L));
			frame[3] = (byte)(0xff & (l / 281474976710656L));
			frame[4] = (byte)(0xff & (l / 1099511627776L));
			frame[5] = (byte)(0xff & (l / 4294967296L));
			frame[6] = (byte)(0xff & (l / 16777216L));
			frame[7] = (byte)(0xff & (l / 65536L));
			frame[8] = (byte)(0xff & (l / 256L));
			frame[9] = (byte)(0xff & l);
		}
		
		// Set status code if provided
		if(statusCode > 0)
		{
			// The status code goes first in the payload, big-endian, in the 2 bytes that
			// statusCodeShift reserved.
			statusCodeBytes = new byte[] {(byte)(statusCode / 256 & 0xff), (byte)(statusCode & 0xff)};
			frame[maskOffset] = statusCodeBytes[0];
			frame[maskOffset+1] = statusCodeBytes[1];
		}
		
		// Write the data
		System.arraycopy(data, offset, frame, maskOffset+statusCodeShift, length-offset);
		
		// Mask the data
		if(maskFrames)
		{
			byte[] maskBytes = new byte[]{
				(byte)Math.floor(Math.random()*256),
				(byte)Math.floor(Math.random()*256),
				(byte)Math.floor(Math.random()*256),
				(byte)Math.floor(Math.random()*256)
			};
			
			// Fill the mask section
			System.arraycopy(maskBytes, 0, frame, lengthFields, maskBytes.length);
			
			// Mask the data
			maskPayload(frame, maskBytes, maskOffset);
		}
	
		return frame;
	}
	
	/**
	 * XORs every byte from offset to the end of data in place, cycling through the four key bytes,
	 * and returns the same array.
	 */
	private byte[] maskPayload(byte[] data, byte[] key, int offset)
	{
		if(key.length == 0) return data;
		
		for(int i=0; i<data.length-offset; i++)
		{
			data[offset+i] ^= key[i%4];
		}
		
		return data;
	}
	
	
	/**************************************************************************
	 * 
	 * public Methods
	 * 
	 **************************************************************************/
	public void setMessageListener(MessageListener listener)
	{
		messageListener = listener;
	}
	
	public void setPongListener(PongListener listener)
	{
		pongListener = listener;
	}
	
	
	/**************************************************************************
	 * 
	 * public Interfaces
	 * 
	 **************************************************************************/
	public interface ConnectListener
	{
		public void onConnected(Exception exception, WebSocketClient webSocketClient);
	}

	public interface MessageListener
	{
		public void onMessage(String message);
	}
	
	public interface PongListener
	{
		public void onPong(String message);
	}
}
