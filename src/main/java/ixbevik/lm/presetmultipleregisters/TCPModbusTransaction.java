/*
 * Sends one Modbus TCP request, held in a PresetMultipleRegisterTCPRequest, over the socket passed
 * in at construction, and parses the reply into a PresetMultipleRegisterTCPResponse kept in a
 * field. A caller sets the request first, then calls executeTCP or executeTCPWithoutRetry, then
 * reads the response through its getter; both execute methods throw IOException when the request
 * or socket is null. Both write the request bytes and collect the reply through readFrame. They
 * reject replies under nine bytes and resend up to four times while the reply's function code has
 * the exception bit set. They then copy the unit id, function code, byte count and data bytes into
 * a new response object. Only executeTCP repeats the whole exchange after a timeout.
 */
package ixbevik.lm.presetmultipleregisters;

import com.ghgande.j2mod.modbus.Modbus;
import com.ghgande.j2mod.modbus.ModbusIOException;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.FilterInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.Socket;
import java.util.Arrays;

public class TCPModbusTransaction
{
	/**
	 * Opened elsewhere; this class reads and writes the socket's streams but never closes the
	 * socket.
	 */
	private Socket socket;
	/**
	 * Must be set before either execute method runs; its register count sizes the reply buffer,
	 * and its request bytes are what gets written.
	 */
	private PresetMultipleRegisterTCPRequest presetMultipleRegisterTCPRequest;
	/**
	 * Replaced by a new object on each execute call that parses a reply; left as it was when a
	 * call throws first.
	 */
	private PresetMultipleRegisterTCPResponse presetMultipleRegisterTCPResponse;
	private String hexMessage;

	public TCPModbusTransaction(Socket socket)
	{
		this.socket = socket;
	}

	public PresetMultipleRegisterTCPRequest getPresetMultipleRegisterTCPRequest()
	{
		return presetMultipleRegisterTCPRequest;
	}

	public void setPresetMultipleRegisterTCPRequest(PresetMultipleRegisterTCPRequest presetMultipleRegisterTCPRequest)
	{
		this.presetMultipleRegisterTCPRequest = presetMultipleRegisterTCPRequest;
	}

	public PresetMultipleRegisterTCPResponse getPresetMultipleRegisterTCPResponse()
	{
		return presetMultipleRegisterTCPResponse;
	}

	public void setPresetMultipleRegisterTCPResponse(PresetMultipleRegisterTCPResponse presetMultipleRegisterTCPResponse)
	{
		this.presetMultipleRegisterTCPResponse = presetMultipleRegisterTCPResponse;
	}

	public String getHexMessage()
	{
		return hexMessage;
	}

	public void setHexMessage(String hexMessage)
	{
		this.hexMessage = hexMessage;
	}

	/**
	 * Retrying variant: a failure whose message ends in "timed out" repeats the write and read,
	 * and any other failure is rethrown unchanged.
	 */
	public void executeTCP() throws Exception
	{
		if (presetMultipleRegisterTCPRequest != null && socket != null)
		{
			// A Modbus TCP reply has 7 MBAP header bytes, a function code and a byte count before
			// the data, so 10 registers give 10*2+9 = 29 bytes.
			int bytesToRead = (presetMultipleRegisterTCPRequest.getNoOfRegisters() * 2) + 9;
			byte[] readBuffer = new byte[bytesToRead];
			int bytesRead = 0;
			OutputStream os = null;
			FilterInputStream is = null;
			// The counter starts at 1 and the attempt that brings it to 5 throws, so a run of
			// timeouts ends after four attempts.
			int retryCounter = 1;
			int retryLimit = 5;
			boolean keepTrying = true;
			while (keepTrying)
			{
				try
				{
					// New buffered wrappers are made around the socket's streams on each attempt;
					// os and is from the last attempt are reused by the exception-retry loop
					// below.
					os = new BufferedOutputStream(socket.getOutputStream());
					is = new BufferedInputStream(socket.getInputStream());
					os.write(presetMultipleRegisterTCPRequest.getRequestRegisters(), 0, presetMultipleRegisterTCPRequest.getRequestRegisters().length);
					// The flush is needed because BufferedOutputStream holds the bytes until its
					// buffer fills.
					os.flush();
					bytesRead = readFrame(is, readBuffer);
					// Reached whenever the write and read finish without an exception, even if the
					// reply is short; its length is checked after the loop.
					keepTrying = false;
				}
				catch (Exception ex)
				{
					System.out.println("Error " + ex.getMessage());
					if (ex.getMessage().endsWith("timed out"))
					{
						System.out.println("RETRYING AT  " + retryCounter);
						retryCounter++;
						if (retryCounter >= retryLimit)
						{
							throw new ModbusIOException(ex.getMessage() + ", Executing transaction failed (tried %d times)", retryLimit);
						}
					}
					else
					{
						throw ex;
					}
				}
			}

			System.out.println("Actual No. Bytes Read " + bytesRead);
			StringBuilder sb = new StringBuilder();
			for (int i = 0; i < bytesRead; i++)
			{
				sb.append(" " + String.format("%02x", readBuffer[i]));
			}
			System.out.println("Actual Output Bufer " + Arrays.toString(readBuffer));
			System.out.println("Actual Output HEX " + sb.toString());
			// Fewer than 9 bytes leaves no function code or byte count to read, so indexes 7 and 8
			// are only read after this check.
			if (bytesRead < 9)
			{
				if (bytesRead == 0)
				{
					System.out.println("unexpected close of connection at remote end");
				}
				else
				{
					System.out.println("response was too short - " + bytesRead + " chars");
				}
				throw new IOException("Invalid response from device - " + bytesRead + " bytes");
			}
			// the response should not be a MODBUS exception response
			else if (((readBuffer[7] & Modbus.EXCEPTION_OFFSET) != 0))
			{
				System.out.println("MODBUS exception response - type " + readBuffer[8]);
				// The counter goes from 0 to 3 before each increment, so there are at most four
				// resends; the loop stops early at the first reply of at least 9 bytes without the
				// exception bit.
				int retryForModbusError = 0;
				int maxTriesForModbusError = 3;
				while (retryForModbusError <= maxTriesForModbusError)
				{
					retryForModbusError++;
					os.write(presetMultipleRegisterTCPRequest.getRequestRegisters(), 0, presetMultipleRegisterTCPRequest.getRequestRegisters().length);
					os.flush();
					// A new zeroed buffer stops bytes of the earlier exception reply from showing
					// through when the next reply is shorter.
					readBuffer = new byte[bytesToRead];
					bytesRead = readFrame(is, readBuffer);
					if (bytesRead >= 9 && 0 == (readBuffer[7] & Modbus.EXCEPTION_OFFSET))
					{
						break;
					}
				}
				// Throws when the last reply is still an exception or too short.
				if (bytesRead < 9 || (readBuffer[7] & Modbus.EXCEPTION_OFFSET) != 0)
				{
					throw new IOException("Exception occurred. Please check the Input parameters");
				}
			}
			// is the response the correct length?
			else if (bytesRead != bytesToRead)
			{
				System.out.println("incorrect response size is " + bytesRead + " expected" + bytesToRead);
			}
			presetMultipleRegisterTCPResponse = new PresetMultipleRegisterTCPResponse();
			// Copies indexes 9 through bytesToRead-1 inclusive, which is the register data; for 29
			// bytes that is indexes 9 to 28, 20 bytes, with zeros left where the reply fell short.
			presetMultipleRegisterTCPResponse.setDataRegisters(subArray(readBuffer, 9, bytesToRead - 1));
			System.out.println("Data Registers >> " + Arrays.toString(presetMultipleRegisterTCPResponse.getDataRegisters()));

			// Only indexes 6, 7 and 8 act here: the unit id, the function code and the byte count.
			for (int i = 6; i < bytesToRead; i++)
			{
				if (i == 6)
				{
					presetMultipleRegisterTCPResponse.setModbusAddress(readBuffer[i]);
				}
				if (i == 7)
				{
					presetMultipleRegisterTCPResponse.setFunctionCode(readBuffer[i]);
				}
				if (i == 8) //No Of Bytes
				{
					// Masking with 0xFF reads the count as unsigned, so a byte count of 0xC8 gives
					// 200/2 = 100 registers instead of a negative number.
					presetMultipleRegisterTCPResponse.setNoOfRegisters((readBuffer[i] & 0xFF) / 2);
					presetMultipleRegisterTCPResponse.setLogDownloadedBytes(readBuffer[i]);
				}
			}
			// Runs after the data, address, function code and count have been set on the response.
			presetMultipleRegisterTCPResponse.setTCPResponseRegisters();
		}
		else
		{
			throw new IOException("Invalid request or connection");
		}
	}

	/**
	 * Single-attempt variant: it writes straight to the socket's output stream with no buffering
	 * or flush and does not retry on timeouts, but it still resends on Modbus exception replies.
	 * It returns 0 on every path that returns. When the socket reports that it is not connected,
	 * it does nothing and leaves the response field as it was.
	 */
	public int executeTCPWithoutRetry() throws IOException
	{
		int returnCode = 0; // Default return code
		if (presetMultipleRegisterTCPRequest != null && socket != null)
		{
			if (socket.isConnected())
			{
				System.out.println("No of Requested Registers " + presetMultipleRegisterTCPRequest.getNoOfRegisters());
				int bytesToRead = (presetMultipleRegisterTCPRequest.getNoOfRegisters() * 2) + 9;
				System.out.println("Bytes to read " + bytesToRead);
				byte[] readBuffer = new byte[bytesToRead];
				OutputStream os = socket.getOutputStream();
				FilterInputStream is = new BufferedInputStream(socket.getInputStream());
				os.write(presetMultipleRegisterTCPRequest.getRequestRegisters(), 0, presetMultipleRegisterTCPRequest.getRequestRegisters().length); // Request
				int bytesRead = readFrame(is, readBuffer);
				System.out.println("Actual No. Bytes Read " + bytesRead);
				StringBuilder sb = new StringBuilder();
				for (int i = 0; i < bytesRead; i++)
				{
					sb.append(" " + String.format("%02x", readBuffer[i]));
				}
				System.out.println("Actual Output Bufer " + Arrays.toString(readBuffer));
				System.out.println("Actual Output HEX " + sb.toString());
				if (bytesRead < 9)
				{
					if (bytesRead == 0)
					{
						System.out.println("unexpected close of connection at remote end");
					}
					else
					{
						System.out.println("response was too short - " + bytesRead + " chars");
					}
					throw new IOException("Invalid response from device - " + bytesRead + " bytes");
				}
				// the response should not be a MODBUS exception response
				else if (((readBuffer[7] & Modbus.EXCEPTION_OFFSET) != 0))
				{
					System.out.println("MODBUS exception response - type " + readBuffer[8]);
					int retryForModbusError = 0;
					int maxTriesForModbusError = 3;
					while (retryForModbusError <= maxTriesForModbusError)
					{
						retryForModbusError++;
						os.write(presetMultipleRegisterTCPRequest.getRequestRegisters(), 0, presetMultipleRegisterTCPRequest.getRequestRegisters().length);
						readBuffer = new byte[bytesToRead];
						bytesRead = readFrame(is, readBuffer);
						if (bytesRead >= 9 && 0 == (readBuffer[7] & Modbus.EXCEPTION_OFFSET))
						{
							break;
						}
					}
					if (bytesRead < 9 || (readBuffer[7] & Modbus.EXCEPTION_OFFSET) != 0)
					{
						throw new IOException("Exception occurred. Please check the Input parameters");
					}
				}
				// is the response the correct length?
				else if ((bytesRead != bytesToRead))
				{
					System.out.println("incorrect response size is " + bytesRead + " expected" + bytesToRead);
				}
				presetMultipleRegisterTCPResponse = new PresetMultipleRegisterTCPResponse();
				presetMultipleRegisterTCPResponse.setDataRegisters(subArray(readBuffer, 9, bytesToRead - 1));
				System.out.println("Data Registers >> " + Arrays.toString(presetMultipleRegisterTCPResponse.getDataRegisters()));

				for (int i = 6; i < bytesToRead; i++)
				{
					if (i == 6)
					{
						presetMultipleRegisterTCPResponse.setModbusAddress(readBuffer[i]);
					}
					if (i == 7)
					{
						presetMultipleRegisterTCPResponse.setFunctionCode(readBuffer[i]);
					}
					if (i == 8) //No Of Bytes
					{
						presetMultipleRegisterTCPResponse.setNoOfRegisters((readBuffer[i] & 0xFF) / 2);
						presetMultipleRegisterTCPResponse.setLogDownloadedBytes(readBuffer[i]);
					}
				}
				presetMultipleRegisterTCPResponse.setTCPResponseRegisters();
			}
		}
		else
		{
			throw new IOException("Invalid request or connection");
		}
		return returnCode;
	}

	/**
	 * Reads one reply, which can arrive in several pieces, until the length its MBAP header gives
	 * (at most the buffer's length) or the end of the stream, and returns the count of bytes read.
	 */
	private static int readFrame(FilterInputStream is, byte[] buffer) throws IOException
	{
		int count = 0;
		int frameLength = buffer.length;
		while (count < frameLength)
		{
			int read = is.read(buffer, count, frameLength - count);
			// At end of stream it returns what has arrived so far, possibly 0, which the callers
			// report as a closed connection.
			if (read < 0)
			{
				break;
			}
			count += read;
			if (count >= 6)
			{
				// The length field counts the bytes after itself, so a value of 0x0017 = 23 gives
				// a 29-byte frame; a field larger than the buffer is capped at the buffer's
				// length.
				frameLength = Math.min(buffer.length, 6 + (((buffer[4] & 0xFF) << 8) | (buffer[5] & 0xFF)));
			}
		}
		return count;
	}

	/**
	 * The end index is inclusive, hence end + 1; an end past the array pads the copy with zeros,
	 * and a begin greater than end + 1 throws IllegalArgumentException.
	 */
	public static byte[] subArray(byte[] array, int begin, int end)
	{
		return Arrays.copyOfRange(array, begin, end + 1);
	}
}
