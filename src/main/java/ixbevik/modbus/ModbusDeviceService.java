/*
 * Polls one Modbus device on a JavaFX ScheduledService. Each run builds a Task that reads the
 * timeout from user preferences, opens a serial RTU or TCP connection, runs the query list that
 * matches the device's operation, closes the connection and returns a JsonObject. Reads go through
 * readSerial or readTCP. These turn register words into hex strings, decode them with
 * decodeReading into one flat readings list, and let mapData pick named values by position. Writes
 * go through writeSerial or writeTCP, which encode Int16 or Float32 values into holding-register
 * writes and report a status flag. Small helpers run one transaction each and return the typed
 * response or null.
 */
package ixbevik.modbus;

import com.fazecast.jSerialComm.SerialPort;
import com.ghgande.j2mod.modbus.ModbusException;
import com.ghgande.j2mod.modbus.ModbusSlaveException;
import com.ghgande.j2mod.modbus.io.ModbusSerialTransaction;
import com.ghgande.j2mod.modbus.io.ModbusTCPTransaction;
import com.ghgande.j2mod.modbus.msg.ModbusRequest;
import com.ghgande.j2mod.modbus.msg.ReadInputDiscretesRequest;
import com.ghgande.j2mod.modbus.msg.ReadInputDiscretesResponse;
import com.ghgande.j2mod.modbus.msg.ReadInputRegistersRequest;
import com.ghgande.j2mod.modbus.msg.ReadInputRegistersResponse;
import com.ghgande.j2mod.modbus.msg.ReadMultipleRegistersRequest;
import com.ghgande.j2mod.modbus.msg.ReadMultipleRegistersResponse;
import com.ghgande.j2mod.modbus.msg.WriteMultipleRegistersRequest;
import com.ghgande.j2mod.modbus.msg.WriteMultipleRegistersResponse;
import com.ghgande.j2mod.modbus.net.SerialConnection;
import com.ghgande.j2mod.modbus.net.TCPMasterConnection;
import com.ghgande.j2mod.modbus.procimg.Register;
import com.ghgande.j2mod.modbus.procimg.SimpleInputRegister;
import com.ghgande.j2mod.modbus.util.SerialParameters;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.math.BigInteger;
import java.net.InetAddress;
import java.util.ArrayList;
import java.util.List;
import java.util.prefs.Preferences;

import javafx.concurrent.ScheduledService;
import javafx.concurrent.Task;

import ixbevik.App;
import ixbevik.util.ModbusUtil;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class ModbusDeviceService extends ScheduledService<JsonObject> {

	private final Logger log = LogManager.getLogger(ModbusDeviceService.class);

	/**
	 * Device settings (transport, port or address, unit ID, operation and mappings) are read again
	 * on every task run, so changes to this object take effect from the next scheduled run.
	 */
	private final ModbusDevice device;

	public ModbusDeviceService(ModbusDevice device) {
		this.device = device;
	}

	@SuppressWarnings("restriction")
	@Override
	protected Task<JsonObject> createTask() {
		// ScheduledService calls createTask for every period, so each run gets a new Task and
		// opens and closes its own connection rather than holding one open between runs.
		return new Task<JsonObject>() {
			@Override
			protected JsonObject call() throws Exception {
				JsonObject data = null;
				Preferences prefs = App.getUserPreference();
				System.out.println(" timeout in text field ----" +prefs.get("time_out",null));
				// The timeout is looked up again on every run. If the "time_out" preference is
				// absent, prefs.get returns null, Integer.parseInt throws NumberFormatException
				// and the task fails before any connection is opened.
				int timeOut = Integer.parseInt(prefs.get("time_out", null));

				switch (device.getCommunicationType()) {
				case SERIAL:
					SerialParameters parameters = new SerialParameters();
					SerialPort port = SerialPort.getCommPort(device.getComPort());
					parameters.setPortName(port.getSystemPortName());
					parameters.setBaudRate(device.getBaudRate().value);
					// The parity passed to j2mod is the enum's value with its first two characters
					// removed; a value shorter than two characters would make substring throw.
					parameters.setParity(device.getParity().value.substring(2));
					parameters.setDatabits(device.getDataBits().value);
					parameters.setStopbits(device.getStopBits().value);
					parameters.setEncoding("rtu");
					parameters.setEcho(false);

					SerialConnection connection = new SerialConnection(parameters);
					System.out.println("timeout entered is ------->"+timeOut);
					// The timeout is applied before open so that it covers every transaction run
					// on this connection.
					connection.setTimeout(timeOut);
					connection.open();

					// INFO read from the meter
					try {
						JsonArray queries = new JsonArray();
						JsonObject parameterMapping = new JsonObject();
						// This switch has no default, so an operation other than these three
						// leaves data null, and null becomes the task's value.
						switch (device.getOperation()) {

						case READ:
							// READ takes its queries and parameter indices from the device
							// mapping. READ_SETTING and WRITE_SETTING both use the write parameter
							// mapping, so the same query list can be read back or written.
							queries = device.getDevice().getDeviceMapping().getAsJsonArray("queries");
							parameterMapping = device.getDevice().getDeviceMapping().getAsJsonObject("parameterIndexing");
							data = readSerial(connection, queries, parameterMapping);
							break;

						case READ_SETTING:
							queries = device.getDevice().getWriteParameterMapping().getAsJsonArray("queries");
							parameterMapping = device.getDevice().getWriteParameterMapping().getAsJsonObject("parameterIndexing");
							data = readSerial(connection, queries, parameterMapping);
							break;

						case WRITE_SETTING:
							queries = device.getDevice().getWriteParameterMapping().getAsJsonArray("queries");
							parameterMapping = device.getDevice().getWriteParameterMapping().getAsJsonObject("parameterIndexing");
							data = writeSerial(connection, queries, parameterMapping);
							break;
						}
					} catch (ModbusException e) {
						throw e;
					} finally {
						// close the connection

						log.info("closing serial connection");
						connection.close();
					}
					break;

				case TCP_IP:
					// The host name is resolved before the try block. A lookup or connect failure
					// therefore propagates straight out of the task, and the finally close below
					// is not reached.
					TCPMasterConnection tcp_connection = new TCPMasterConnection(InetAddress.getByName(device.getIp()));
					tcp_connection.setPort(device.getPort());
					System.out.println("timeout entered is ------->"+timeOut);
					tcp_connection.setTimeout(timeOut);
					tcp_connection.connect();

					try {
						JsonArray queries = new JsonArray();
						JsonObject parameterMapping = new JsonObject();
						switch (device.getOperation()) {
						case READ:
							queries = device.getDevice().getDeviceMapping().getAsJsonArray("queries");
							parameterMapping = device.getDevice().getDeviceMapping().getAsJsonObject("parameterIndexing");
							data = readTCP(tcp_connection, queries, parameterMapping);
							break;

						case READ_SETTING:
							queries = device.getDevice().getWriteParameterMapping().getAsJsonArray("queries");
							parameterMapping = device.getDevice().getWriteParameterMapping().getAsJsonObject("parameterIndexing");
							data = readTCP(tcp_connection, queries, parameterMapping);
							break;

						case WRITE_SETTING:
							queries = device.getDevice().getWriteParameterMapping().getAsJsonArray("queries");
							System.out.println("---- queries fot tcp are ----"+queries);
							System.out.println(" queries array size is ---"+queries.size());
							parameterMapping = device.getDevice().getWriteParameterMapping().getAsJsonObject("parameterIndexing");
							data = writeTCP(tcp_connection, queries, parameterMapping);
							System.out.println("---- response received from meter  ----"+data);
							break;
						}
					} catch (Exception e) {
						throw e;
					} finally {
						// close the connection
						tcp_connection.close();
					}
					break;
				}
				// This is null when the operation matched none of the handled cases.
				return data;
			}
		};
	}

	/**
	 * Runs the queries in order and appends every decoded value to one readings list shared by all
	 * queries. The positions used in parameterIndexing therefore count across queries: two queries
	 * of two Float32 values each fill positions 1 to 4. The finished list is then turned into
	 * named properties by mapData.
	 */
	private JsonObject readSerial(SerialConnection connection, JsonArray queries, JsonObject parameterMapping)
			throws ModbusSlaveException, ModbusException {

		List<Object> deviceReadingList = new ArrayList<Object>();

		int deviceNoResponseCount = 0;

		for (JsonElement entry : queries) {
			List<Object> hexReadingList = new ArrayList<Object>();

			JsonObject query = entry.getAsJsonObject();

			// Each query must carry registerType, startingAddress, length, wordCount and dataType.
			// If a key is missing, get returns null and the chained getAs call throws, which
			// aborts the whole read.
			String registerType = query.get("registerType").getAsString();
			int startAdd = query.get("startingAddress").getAsInt();
			int length = query.get("length").getAsInt();
			int wordCount = query.get("wordCount").getAsInt();
			String dataType = query.get("dataType").getAsString();
			log.debug("deviceid {}, query {}", device.getDeviceID(), query);

			// i and j mark the half-open window [i, j) of register indices in the response that
			// make up the current value.
			int i = 0;
			int j = 0;
			switch (registerType) {

			case "Input Register":
				ReadInputRegistersRequest request = new ReadInputRegistersRequest(startAdd, length);
				// The Modbus unit ID comes from the device ID string, so that string must parse as
				// an integer.
				request.setUnitID(Integer.parseInt(device.getDeviceID()));
				request.setHeadless();
				// The helper returns null when the reply is not a read-input-registers response;
				// this query then adds no readings, and later readings move to lower positions.
				ReadInputRegistersResponse response = readInputRegister(connection,request);
				if(response != null) {
				j = wordCount;
				// The number of values is the response's word count divided by wordCount, using
				// integer division, so leftover registers are ignored. For example, length 6 with
				// wordCount 2 gives three values, from registers 0–1, 2–3 and 4–5. A wordCount of
				// 0 throws ArithmeticException.
				for (int count = 0; count < response.getWordCount() / (wordCount); count++) {
					String hexMessage = "";
					for (int s_Register = i; s_Register < j; s_Register++) {
						int s_RegisterValue = response.getRegisterValue(s_Register);
	    				// Register values are 0 to 65535, so the hex string has 1 to 4 digits. The
	    				// padding below brings every register to exactly four digits, for example
	    				// 0x41 becomes "0041", so that joined words line up for decoding.
	    				String s_Word = Integer.toString(s_RegisterValue, 16);
	    				switch (s_Word.length()) {
	    					case 1:
	    						s_Word = "000" + s_Word;
	    						break;
	    					case 2:
	    						s_Word = "00" + s_Word;
	    						break;
	    					case 3:
	    						s_Word = "0" + s_Word;
	    						break;
	    				}
	    				// word-swapped types put later registers first
	    				if (dataType.startsWith("Swap")) {
	    					// For example, registers 0x4148 and 0x0000 give "41480000" for a plain
	    					// type but "00004148" for a Swap type, because each new word is put in
	    					// front of the words already collected.
	    					hexMessage = (s_Word + hexMessage);
	    				}
	    				else {
	    					hexMessage = (hexMessage + s_Word);
	    				}
					}
					hexReadingList.add(hexMessage);
					// decodeReading adds one value for a known dataType and nothing for an unknown
					// one, which would shift the position of every later reading.
					decodeReading(dataType, deviceReadingList, hexMessage);
					// The window moves forward by one value's width, so values never overlap.
					i = i + wordCount;
					j = j + wordCount;
    			}
				log.debug("response {}", hexReadingList);
			}
				break;

			// This uses the same decoding as the input-register branch, but with a
			// read-holding-registers request; the serial helper also sets a transaction delay.
			case "Holding Register":
				ReadMultipleRegistersRequest hRequest = new ReadMultipleRegistersRequest(startAdd, length);
				hRequest.setUnitID(Integer.parseInt(device.getDeviceID()));
				hRequest.setHeadless();
				ReadMultipleRegistersResponse hResponse = readMultipleRegister(connection,hRequest);
				if(hResponse !=null) {
				j = wordCount;
				for (int count = 0; count < hResponse.getWordCount() / (wordCount); count++) {
					String hexMessage = "";
					for (int s_Register = i; s_Register < j; s_Register++) {
						int s_RegisterValue = hResponse.getRegisterValue(s_Register);
	    				String s_Word = Integer.toString(s_RegisterValue, 16);
	    				switch (s_Word.length()) {
	    					case 1:
	    						s_Word = "000" + s_Word;
	    						break;
	    					case 2:
	    						s_Word = "00" + s_Word;
	    						break;
	    					case 3:
	    						s_Word = "0" + s_Word;
	    						break;
	    				}
	    				if (dataType.startsWith("Swap")) {
	    					hexMessage = (s_Word + hexMessage);
	    				}
	    				else {
	    					hexMessage = (hexMessage + s_Word);
	    				}
					}
					hexReadingList.add(hexMessage);
					decodeReading(dataType, deviceReadingList, hexMessage);
					i = i + wordCount;
					j = j + wordCount;
    			}
				log.debug("response {}", hexReadingList);
			}
				break;

			// Discrete inputs add one reading per returned bit, 1 for on and 0 for off, but only
			// when dataType is "Boolean". Any other dataType adds nothing for this query.
			case "Input Status":
				ReadInputDiscretesRequest inputStatusRequest = new ReadInputDiscretesRequest(startAdd, length);
    			inputStatusRequest.setUnitID(Integer.parseInt(device.getDeviceID()));
    			inputStatusRequest.setHeadless();
    			ReadInputDiscretesResponse inputStatusResponse = readInputStatusRegister(connection, inputStatusRequest);
    			if (inputStatusResponse != null) {
    				if(deviceNoResponseCount == 0) {
    				if(inputStatusResponse.getBitCount()!=0) {
    					for (int s_Count = 0; s_Count < inputStatusResponse.getBitCount(); s_Count++) {
    						switch (dataType) {
    							case "Boolean":
    								deviceReadingList.add(inputStatusResponse.getDiscreteStatus(s_Count) ? 1 : 0);
    								break;
    						}
    					}
    				}
    			  }
    		 }
				break;
				
			default:
				// An unknown register type ends the whole serial read with an exception, which
				// fails the task. readTCP instead logs the type and moves on to the next query.
				throw new RuntimeException("Unsupported register type \"" + registerType + "\"");
			}
		}
		// mapData turns the flat readings list into named properties using the 1-based positions
		// in parameterMapping.
		return mapData(deviceReadingList, parameterMapping);
	}

	/**
	 * Works the same way as readSerial, but sends each request as a TCP transaction. Decoded
	 * values from all queries are likewise gathered into one list, so the positions in
	 * parameterIndexing count across queries.
	 */
	private JsonObject readTCP(TCPMasterConnection connection, JsonArray queries, JsonObject parameterMapping) throws ModbusSlaveException, ModbusException {
		List<Object> deviceReadingList = new ArrayList<Object>();
		
		int deviceNoResponseCount = 0;
		
		for (JsonElement entry : queries) {
			List<Object> hexReadingList = new ArrayList<Object>();

			JsonObject query = entry.getAsJsonObject();

			String registerType = query.get("registerType").getAsString();
			int startAdd = query.get("startingAddress").getAsInt();
			int length = query.get("length").getAsInt();
			int wordCount = query.get("wordCount").getAsInt();
			String dataType = query.get("dataType").getAsString();
			log.debug("deviceid {}, query {}", device.getDeviceID(), query);

			int i = 0;
			int j = 0;
			switch (registerType) {
			case "Input Register":
				ReadInputRegistersRequest request = new ReadInputRegistersRequest(startAdd, length);
				request.setUnitID(Integer.parseInt(device.getDeviceID()));
				request.setHeadless();
				ReadInputRegistersResponse response = readInputRegister(connection, request);
				if (response != null) {
					j = wordCount;
					// wordCount must not be zero. The integer division means trailing registers
					// that do not fill a whole value are skipped.
					for (int count = 0; count < response.getWordCount() / (wordCount); count++) {
						String hexMessage = "";
						for (int s_Register = i; s_Register < j; s_Register++) {
							int s_RegisterValue = response.getRegisterValue(s_Register);
							// Each register is padded to four hex digits below, so a
							// multi-register value has a fixed-width hex string, for example two
							// registers give eight digits.
							String s_Word = Integer.toString(s_RegisterValue, 16);
							switch (s_Word.length()) {
							case 1:
								s_Word = "000" + s_Word;
								break;
							case 2:
								s_Word = "00" + s_Word;
								break;
							case 3:
								s_Word = "0" + s_Word;
								break;
							}
							// word-swapped types put later registers first
							if (dataType.startsWith("Swap")) {
								// Later registers go first here. A Swap Float32 made of registers
								// 0x0000 and 0x4148 therefore becomes "41480000" before decoding.
								hexMessage = (s_Word + hexMessage);
							} else {
								hexMessage = (hexMessage + s_Word);
							}
						}
						hexReadingList.add(hexMessage);
						// Readings from every query go to the same list, so their order follows
						// the order of queries and registers.
						decodeReading(dataType, deviceReadingList, hexMessage);
						i = i + wordCount;
						j = j + wordCount;
					}
					log.debug("response {}", hexReadingList);
				}
				break;

			case "Holding Register":
				ReadMultipleRegistersRequest hRequest = new ReadMultipleRegistersRequest(startAdd, length);
				hRequest.setUnitID(Integer.parseInt(device.getDeviceID()));
				hRequest.setHeadless();
				// A null response, meaning the reply is not a holding-register response, adds no
				// readings for this query.
				ReadMultipleRegistersResponse hResponse = readMultipleRegister(connection, hRequest);
				if (hResponse != null) {
					j = wordCount;
					for (int count = 0; count < hResponse.getWordCount() / (wordCount); count++) {
						String hexMessage = "";
						for (int s_Register = i; s_Register < j; s_Register++) {
							int s_RegisterValue = hResponse.getRegisterValue(s_Register);
							String s_Word = Integer.toString(s_RegisterValue, 16);
							switch (s_Word.length()) {
							case 1:
								s_Word = "000" + s_Word;
								break;
							case 2:
								s_Word = "00" + s_Word;
								break;
							case 3:
								s_Word = "0" + s_Word;
								break;
							}
							if (dataType.startsWith("Swap")) {
								hexMessage = (s_Word + hexMessage);
							} else {
								hexMessage = (hexMessage + s_Word);
							}
						}
						hexReadingList.add(hexMessage);
						decodeReading(dataType, deviceReadingList, hexMessage);
						i = i + wordCount;
						j = j + wordCount;
					}
					log.debug("response {}", hexReadingList);
				}
				break;
				
			case "Input Status":
				ReadInputDiscretesRequest inputStatusRequest = new ReadInputDiscretesRequest(startAdd, length);
    			inputStatusRequest.setUnitID(Integer.parseInt(device.getDeviceID()));
    			inputStatusRequest.setHeadless();
    			// One 0 or 1 is added per bit, and only for the "Boolean" dataType.
    			ReadInputDiscretesResponse inputStatusResponse = readInputStatusRegister(connection, inputStatusRequest);
    			if (inputStatusResponse != null) {
    				if(deviceNoResponseCount == 0) {
    				if(inputStatusResponse.getBitCount()!=0) {
    					for (int s_Count = 0; s_Count < inputStatusResponse.getBitCount(); s_Count++) {
    						switch (dataType) {
    							case "Boolean":
    								deviceReadingList.add(inputStatusResponse.getDiscreteStatus(s_Count) ? 1 : 0);
    								break;
    						}
    					}
    				}
    			  }
    		 }
				break;
			
			default:
				// Unlike readSerial, an unknown register type is logged and skipped, so the other
				// queries still produce readings.
				log.info("unsupported register type");
			}
		}
		return mapData(deviceReadingList, parameterMapping);
	}

	/**
	 * Sends one write per query to holding registers starting at startingAddress. The result holds
	 * "status": true once any write gets a matching response; each later success sets it again. An
	 * empty object means no write was confirmed. Each query needs registerType, startingAddress,
	 * dataType and valueToWrite.
	 */
	private JsonObject writeSerial(SerialConnection connection, JsonArray queries, JsonObject parameterMapping) throws ModbusException {
		
		JsonObject jsonObject = new JsonObject();
		
		for (JsonElement entry : queries) {
	        JsonObject query = entry.getAsJsonObject();
	        String registerType = query.get("registerType").getAsString();
	        int startAdd = query.get("startingAddress").getAsInt();
	        String dataType = query.get("dataType").getAsString();
	        String valueToWrite = query.get("valueToWrite").getAsString();

	        switch (registerType) {
	            case "Holding Register":
	                switch (dataType) {
	                    case "Int16":
	                        // Int16 writes a single register holding the parsed integer.
	                        // valueToWrite must be a decimal integer, or parseInt throws and ends
	                        // the task.
	                        WriteMultipleRegistersRequest request = new WriteMultipleRegistersRequest(
	                                startAdd,
	                                new Register[]{new SimpleInputRegister(Integer.parseInt(valueToWrite))}
	                        );
	                        request.setUnitID(Integer.parseInt(device.getDeviceID()));
	                        request.setHeadless();
	                        WriteMultipleRegistersResponse response = writeMultipleRegisters(connection, request);
	                        if (response != null) {
	                            log.info("value written to device {} ", response.getHexMessage());
	                            jsonObject.addProperty("status", true);
	                        }
	                        break;

	                    case "Float32":
	                    case "Swap Float32":
	                        Float floatValue = Float.valueOf(valueToWrite);
	                        // Float.floatToIntBits gives the IEEE 754 bit pattern. The substrings
	                        // below take characters 0–3 and 4–7, so they rely on toHex returning
	                        // eight hex digits. If toHex gives "3f800000" for 1.0, short1 is
	                        // 0x3F80 and short2 is 0.
	                        String hexString = ModbusUtil.toHex(Float.floatToIntBits(floatValue));
	                        System.out.println("Hex String " + hexString);
	                        // parseInt on four hex digits gives 0 to 65535. The short cast keeps
	                        // the same 16 bits, so values above 0x7FFF become negative shorts
	                        // without changing what is sent.
	                        short short1 = (short) Integer.parseInt(hexString.substring(0, 4), 16);
	                        short short2 = (short) Integer.parseInt(hexString.substring(4, 8), 16);

	                        // Swap Float32 sends the low word first, the mirror of the read side,
	                        // where Swap types put later registers in front.
	                        if (dataType.startsWith("Swap")) {
	                            request = new WriteMultipleRegistersRequest(startAdd,
	                                    new Register[]{new SimpleInputRegister(short2), new SimpleInputRegister(short1)});
	                        } else {
	                            request = new WriteMultipleRegistersRequest(startAdd,
	                                    new Register[]{new SimpleInputRegister(short1), new SimpleInputRegister(short2)});
	                        }
	                        request.setUnitID(Integer.parseInt(device.getDeviceID()));
	                        request.setHeadless();
	                        response = writeMultipleRegisters(connection, request);
	                        if (response != null) {
	                            log.info("value written to device {} ", response.getHexMessage());
	                            jsonObject.addProperty("status", true);
	                        }
	                        break;

	                    default:
	                        // An unsupported data type sends nothing and adds no status for this
	                        // query.
	                        log.info("unsupported data type \"{}\"", dataType);
	                        break;
	                }
	                break;

	            default:
	                log.info("unsupported register type \"{}\"", registerType);
	        }

	        log.debug("deviceid {}, query {}", device.getDeviceID(), query);
	    }

	    return jsonObject;
	}

	/**
	 * Works the same way as writeSerial, but over TCP. Each query sends one holding-register
	 * write, and "status" is set to true after any write gets a matching response; i only numbers
	 * iterations for console output.
	 */
	@SuppressWarnings("restriction")
	private JsonObject writeTCP(TCPMasterConnection connection, JsonArray queries, JsonObject parameterMapping) throws ModbusException {
		
		int i =0;
		
		JsonObject jsonObject = new JsonObject();
		for (JsonElement entry : queries) {
			
			System.out.println(" iteration number for queries --->"+ i++);
			System.out.println(" query element is ---->"+ entry);
	        JsonObject query = entry.getAsJsonObject();
	        String registerType = query.get("registerType").getAsString();
	        int startAdd = query.get("startingAddress").getAsInt();
	        String dataType = query.get("dataType").getAsString();
	        String valueToWrite = query.get("valueToWrite").getAsString();

	        switch (registerType) {
	            case "Holding Register":
	                switch (dataType) {
	                    case "Int16":
	                        WriteMultipleRegistersRequest request = new WriteMultipleRegistersRequest(
	                                startAdd,
	                                new Register[]{new SimpleInputRegister(Integer.parseInt(valueToWrite))}
	                        );
	                        request.setUnitID(Integer.parseInt(device.getDeviceID()));
	                        request.setHeadless();
	                        WriteMultipleRegistersResponse response = writeMultipleRegisters(connection, request);
	                        if (response != null) {
	                        	log.info("value written to device {} ", response.getHexMessage());
	                        	jsonObject.addProperty("status", true);
	                        }
	                        break;

	                    case "Float32":
	                    case "Swap Float32":
	                        // Float.valueOf throws NumberFormatException for text that is not a
	                        // number, which ends the write loop and the task.
	                        Float floatValue = Float.valueOf(valueToWrite);
	                        String hexString = ModbusUtil.toHex(Float.floatToIntBits(floatValue));
	                        System.out.println("Hex String " + hexString);
	                        short short1 = (short) Integer.parseInt(hexString.substring(0, 4), 16);
	                        short short2 = (short) Integer.parseInt(hexString.substring(4, 8), 16);

	                        // Swap order puts the low 16 bits at startAdd and the high 16 bits at
	                        // startAdd + 1.
	                        if (dataType.startsWith("Swap")) {
	                            request = new WriteMultipleRegistersRequest(startAdd,
	                                    new Register[]{new SimpleInputRegister(short2), new SimpleInputRegister(short1)});
	                        } else {
	                            request = new WriteMultipleRegistersRequest(startAdd,
	                                    new Register[]{new SimpleInputRegister(short1), new SimpleInputRegister(short2)});
	                        }
	                        request.setUnitID(Integer.parseInt(device.getDeviceID()));
	                        request.setHeadless();
	                        response = writeMultipleRegisters(connection, request);
	                        if (response != null) {
	                            System.out.println(" write multiple registers ---->"+response.getHexMessage());
	                            log.info("value written to device {} ", response.getHexMessage());
	                            jsonObject.addProperty("status", true);
	                        }
	                        break;

	                    default:
	                        log.info("unsupported data type \"{}\"", dataType);
	                        break;
	                }
	                break;

	            default:
	                // An unsupported register type sends nothing for this query, and the loop goes
	                // on to the next one.
	                log.info("unsupported register type \"{}\"", registerType);
	        }

	        log.debug("deviceid {}, query {}", device.getDeviceID(), query);
	    }
		return jsonObject;
	}

	/**
	 * Turns one hex string into a Java number according to dataType and appends it. An
	 * unrecognised type appends nothing. Swap types decode the same way as their plain versions,
	 * because the word order was already reversed while the hex string was built.
	 */
	private void decodeReading (String dataType, List<Object> deviceReadingList, String hexMessage) {
		switch (dataType) {
			case "Int16":
				// parseInt gives the unsigned value and the short cast makes it signed, so "FFFF"
				// is 65535 and then -1.
				deviceReadingList.add((short)Integer.parseInt(hexMessage,16));
				break;
			case "Int32":
				// parseLong gives the unsigned 32-bit value and the int cast makes it signed, so
				// "FFFFFFFE" becomes -2.
				deviceReadingList.add((int)Long.parseLong(hexMessage,16));
				break;
			case "Int64":
				// longValue keeps the low 64 bits as two's complement, so sixteen F digits become
				// -1.
				deviceReadingList.add(new BigInteger(hexMessage, 16).longValue());
				break;
			case "UInt16":
				// Four hex digits give 0 to 65535 as an Integer with no sign change.
				deviceReadingList.add(Integer.parseUnsignedInt(hexMessage,16));
				break;
			case "Int24":
				deviceReadingList.add(ModbusUtil.hexToSigned24Int(hexMessage));
				break;
			case "UInt24":
				deviceReadingList.add(ModbusUtil.hexToUnSigned24Int(hexMessage));
				break;
			case "Swap Int24":
				deviceReadingList.add(ModbusUtil.hexToSigned24Int(hexMessage));
				break;
			case "Swap UInt24":
				deviceReadingList.add(ModbusUtil.hexToUnSigned24Int(hexMessage));
				break;
			case "UInt32":
				// The unsigned 32-bit value is returned as a Long, so "FFFFFFFF" stays 4294967295.
				deviceReadingList.add(Long.parseUnsignedLong(hexMessage,16));
				break;
			case "UInt64":
				// The value is kept as a BigInteger, because unsigned 64-bit values can go beyond
				// Long.MAX_VALUE.
				deviceReadingList.add(new BigInteger(hexMessage, 16));
				break;
			case "Float32":
				deviceReadingList.add(ModbusUtil.hexToFloat32(hexMessage));
				break;
			case "Float64":
				deviceReadingList.add(ModbusUtil.hexToFloat64(hexMessage));
				break;
			case "Swap Float32":
				deviceReadingList.add(ModbusUtil.hexToFloat32(hexMessage));
				break;
			case "Swap Float64":
				deviceReadingList.add(ModbusUtil.hexToFloat64(hexMessage));
				break;
			case "Swap Int32":
				deviceReadingList.add((int)Long.parseLong(hexMessage,16));
				break;
			case "Swap Int64":
				deviceReadingList.add(new BigInteger(hexMessage, 16).longValue());
				break;
			case "Swap UInt32":
				deviceReadingList.add(Long.parseUnsignedLong(hexMessage,16));
				break;
			case "Swap UInt64":
				deviceReadingList.add(new BigInteger(hexMessage, 16));
				break;
		}
	}

	private JsonObject mapData(List<Object> deviceReading, JsonObject parameterMapping) {
		// Each entry maps a property name to a 1-based position in the readings list, and the
		// value is stored as its toString text. For example, {"f": 3} with readings [230.1, 5,
		// 49.9] gives "f": "49.9". A position of 0 or one past the list's end throws
		// IndexOutOfBoundsException.
		JsonObject jsonObject = new JsonObject();

		// parameter indices are 1-based positions in the readings list
		parameterMapping.entrySet()
				.forEach(entry -> jsonObject.addProperty(entry.getKey(), deviceReading.get(entry.getValue().getAsInt() - 1).toString()));
		return jsonObject;
	}
	
	/**
	 * Runs one transaction over the serial connection. It returns null when the reply is not a
	 * read-input-registers response, so callers must check for null. Transport errors reach the
	 * caller as ModbusException.
	 */
	private ReadInputRegistersResponse readInputRegister(SerialConnection serialConnection, ModbusRequest modbusRequest) throws ModbusException, ModbusSlaveException {
		ModbusSerialTransaction transaction = new ModbusSerialTransaction(serialConnection);
		transaction.setRequest(modbusRequest);
		transaction.execute();
		if (transaction.getResponse() instanceof ReadInputRegistersResponse) {
			return (ReadInputRegistersResponse) transaction.getResponse();
		}
		else {
			return null;
		}
	}
	
	/**
	 * This is the TCP version of the input-register read. A reply of any other type gives null,
	 * and the caller skips decoding.
	 */
	private ReadInputRegistersResponse readInputRegister(TCPMasterConnection tcpConnection,ModbusRequest modbusRequest) throws ModbusException, ModbusSlaveException {
		ModbusTCPTransaction transaction = new ModbusTCPTransaction(tcpConnection);
		transaction.setRequest(modbusRequest);
		transaction.execute();
		if (transaction.getResponse() instanceof ReadInputRegistersResponse) {
			return (ReadInputRegistersResponse) transaction.getResponse();
		}
		else {
			return null;
		}
	}
	
	private ReadMultipleRegistersResponse readMultipleRegister(SerialConnection serialConnection, ModbusRequest modbusRequest) throws ModbusException, ModbusSlaveException {
		ModbusSerialTransaction transaction = new ModbusSerialTransaction(serialConnection);
		transaction.setRequest(modbusRequest);
		// In this file, only the serial holding-register and input-status reads set this 10 ms
		// transaction delay.
		transaction.setTransDelayMS(10);
		transaction.execute();
		if (transaction.getResponse() instanceof ReadMultipleRegistersResponse) {
			return (ReadMultipleRegistersResponse) transaction.getResponse();
		}
		else {
			return null;
		}
	}
	
	private ReadMultipleRegistersResponse readMultipleRegister(TCPMasterConnection tcpConnection,ModbusRequest modbusRequest) throws ModbusException, ModbusSlaveException {
		ModbusTCPTransaction transaction = new ModbusTCPTransaction(tcpConnection);
		transaction.setRequest(modbusRequest);
		transaction.execute();
		if (transaction.getResponse() instanceof ReadMultipleRegistersResponse) {
			return (ReadMultipleRegistersResponse) transaction.getResponse();
		}
		else {
			return null;
		}
	}
	
	/**
	 * Serial discrete-input read with the same 10 ms delay. It returns null unless the reply is a
	 * read-input-discretes response.
	 */
	private ReadInputDiscretesResponse readInputStatusRegister(SerialConnection serialConnection, ModbusRequest modbusRequest) throws ModbusException, ModbusSlaveException {
		ModbusSerialTransaction modbusSerialTransaction = new ModbusSerialTransaction(serialConnection);
		modbusSerialTransaction.setRequest(modbusRequest);
		modbusSerialTransaction.setTransDelayMS(10);
		modbusSerialTransaction.execute();
		if (modbusSerialTransaction.getResponse() instanceof ReadInputDiscretesResponse) {
			return (ReadInputDiscretesResponse) modbusSerialTransaction.getResponse();
		}
		else {
			return null;
		}
	}
	
	private ReadInputDiscretesResponse readInputStatusRegister(TCPMasterConnection tcpConnection,ModbusRequest modbusRequest) throws ModbusException, ModbusSlaveException {
		ModbusTCPTransaction tcpTransaction = new ModbusTCPTransaction(tcpConnection);
		tcpTransaction.setRequest(modbusRequest);
		tcpTransaction.execute();
		if (tcpTransaction.getResponse() instanceof ReadInputDiscretesResponse) {
			return (ReadInputDiscretesResponse) tcpTransaction.getResponse();
		}
		else {
			return null;
		}
	}
	
	/**
	 * Returns the typed write response, or null when the reply is of another type. Callers set
	 * "status" only when the result is not null.
	 */
	private WriteMultipleRegistersResponse writeMultipleRegisters(SerialConnection serialConnection,ModbusRequest modbusRequest) throws ModbusException {
		ModbusSerialTransaction modbusSerialTransaction = new ModbusSerialTransaction(serialConnection);
		modbusSerialTransaction.setRequest(modbusRequest);
		modbusSerialTransaction.execute();
		if (modbusSerialTransaction.getResponse() instanceof WriteMultipleRegistersResponse) {
			return (WriteMultipleRegistersResponse) modbusSerialTransaction.getResponse();
		}
		else {
			return null;
		}
	}
	
	/**
	 * TCP version of the register write. A null result leaves "status" unset for this query.
	 */
	private WriteMultipleRegistersResponse writeMultipleRegisters(TCPMasterConnection tcpConnection,ModbusRequest modbusRequest) throws ModbusException {
		ModbusTCPTransaction transaction = new ModbusTCPTransaction(tcpConnection);
		transaction.setRequest(modbusRequest);
		transaction.execute();
		if (transaction.getResponse() instanceof WriteMultipleRegistersResponse) {
			return (WriteMultipleRegistersResponse) transaction.getResponse();
		}
		else {
			return null;
		}
	}
}
